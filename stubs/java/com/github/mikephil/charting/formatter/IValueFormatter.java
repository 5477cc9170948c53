/*
 * Stand-in for MPAndroidChart's IValueFormatter (com.github.mikephil.charting.formatter), which no
 * registry serves: turns a drawn value into the text shown beside it.
 */
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.utils.ViewPortHandler;

public interface IValueFormatter {
    String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler);
}
