/*
 * Stand-in for MPAndroidChart's AxisBase (com.github.mikephil.charting.components), which no
 * registry serves: how a chart axis labels its positions.
 */
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.IAxisValueFormatter;

public abstract class AxisBase {
    private float granularity = 1f;
    private IAxisValueFormatter valueFormatter;
    private float textSize = 10f;
    private boolean drawLabels = true;

    /**
     * The smallest step between two labels.
     */
    public void setGranularity(float granularity) {
        this.granularity = granularity;
    }

    public float getGranularity() {
        return granularity;
    }

    public void setValueFormatter(IAxisValueFormatter valueFormatter) {
        this.valueFormatter = valueFormatter;
    }

    /**
     * The label of a position: the formatter's text, or the number itself without one.
     */
    public String getFormattedLabel(float value) {
        if (valueFormatter == null) return String.valueOf(Math.round(value));
        return valueFormatter.getFormattedValue(value, this);
    }

    /**
     * In dp, as the charts are drawn.
     */
    public void setTextSize(float textSize) {
        this.textSize = textSize;
    }

    public float getTextSize() {
        return textSize;
    }

    public void setDrawLabels(boolean drawLabels) {
        this.drawLabels = drawLabels;
    }

    public boolean isDrawLabelsEnabled() {
        return drawLabels;
    }
}
