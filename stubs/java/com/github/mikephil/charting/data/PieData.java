/*
 * Stand-in for MPAndroidChart's PieData (com.github.mikephil.charting.data), which no registry
 * serves: the one data set a PieChart shows.
 */
package com.github.mikephil.charting.data;

public class PieData extends ChartData<PieDataSet> {

    public PieData(PieDataSet dataSet) {
        super(dataSet);
    }
}
