/*
 * Stand-in for MPAndroidChart's Legend (com.github.mikephil.charting.components), which no registry
 * serves: the row of labels under a chart. Without custom entries the chart lists its data sets.
 */
package com.github.mikephil.charting.components;

public class Legend {

    /**
     * The shape of an entry's mark; DEFAULT is a square.
     */
    public enum LegendForm {
        DEFAULT
    }

    private boolean enabled = true;
    private float textSize = 10f;
    private LegendEntry[] custom;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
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

    /**
     * These entries are shown instead of the data sets' labels.
     */
    public void setCustom(LegendEntry[] entries) {
        this.custom = entries;
    }

    public LegendEntry[] getCustom() {
        return custom;
    }
}
