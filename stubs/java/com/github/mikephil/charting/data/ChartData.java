/*
 * Stand-in for MPAndroidChart's ChartData (com.github.mikephil.charting.data), which no registry
 * serves: the data sets one chart shows.
 */
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.formatter.IValueFormatter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class ChartData<T extends DataSet<?>> {
    private final List<T> dataSets = new ArrayList<>();

    @SafeVarargs
    public ChartData(T... dataSets) {
        this.dataSets.addAll(Arrays.asList(dataSets));
    }

    public void addDataSet(T dataSet) {
        dataSets.add(dataSet);
    }

    public boolean removeDataSet(T dataSet) {
        return dataSets.remove(dataSet);
    }

    public boolean contains(T dataSet) {
        return dataSets.contains(dataSet);
    }

    public List<T> getDataSets() {
        return dataSets;
    }

    public int getDataSetCount() {
        return dataSets.size();
    }

    /**
     * Sets the value text size of every data set held now.
     */
    public void setValueTextSize(float size) {
        for (T dataSet : dataSets) dataSet.setValueTextSize(size);
    }

    /**
     * Sets the value formatter of every data set held now.
     */
    public void setValueFormatter(IValueFormatter formatter) {
        for (T dataSet : dataSets) dataSet.setValueFormatter(formatter);
    }
}
