/*
 * Stand-in for MPAndroidChart's XAxis (com.github.mikephil.charting.components), which no registry
 * serves: the chart's horizontal axis, drawn under the data.
 */
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {
}
