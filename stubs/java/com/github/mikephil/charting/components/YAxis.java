/*
 * Stand-in for MPAndroidChart's YAxis (com.github.mikephil.charting.components), which no registry
 * serves: a vertical axis of the chart, on its left or right side.
 */
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
}
