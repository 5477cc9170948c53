/*
 * Stand-in for MPAndroidChart's PieChart (com.github.mikephil.charting.charts), which no registry
 * serves: draws the entries of its data set as slices of a disc with a hole, each labelled with
 * its name and its value (or its percent of the whole), and turns when dragged.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;

public class PieChart extends Chart<PieData> {
    private float holeRadius = 50f;
    private float transparentCircleRadius = 55f;
    private boolean rotationEnabled = true;
    private int entryLabelColor = Color.WHITE;
    private float entryLabelTextSize = 13f;
    private boolean usePercentValues;
    private float rotationAngle = 270f;
    private float touchAngle;

    public PieChart(Context context) {
        super(context);
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * In percent of the pie's radius.
     */
    public void setHoleRadius(float percent) {
        this.holeRadius = percent;
    }

    /**
     * In percent of the pie's radius: a half-transparent ring drawn around the hole.
     */
    public void setTransparentCircleRadius(float percent) {
        this.transparentCircleRadius = percent;
    }

    public void setRotationEnabled(boolean enabled) {
        this.rotationEnabled = enabled;
    }

    public void setEntryLabelColor(int color) {
        this.entryLabelColor = color;
    }

    /**
     * In dp, as the charts are drawn.
     */
    public void setEntryLabelTextSize(float size) {
        this.entryLabelTextSize = size;
    }

    /**
     * With this on, each slice's value is its percent of the whole, not the entry's value.
     */
    public void setUsePercentValues(boolean enabled) {
        this.usePercentValues = enabled;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Dragging turns the pie only while the finger moves. There is no fling after release and
        // no slice is highlighted on a tap, though MPAndroidChart does both by default.
        if (!rotationEnabled || data == null) return super.onTouchEvent(event);
        float angle = (float) Math.toDegrees(Math.atan2(event.getY() - getHeight() / 2f, event.getX() - getWidth() / 2f));
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            rotationAngle += angle - touchAngle;
            invalidate();
        }
        touchAngle = angle;
        return true;
    }

    @Override
    protected void drawData(Canvas canvas) {
        PieDataSet set = data.getDataSets().isEmpty() ? null : data.getDataSets().get(0);
        if (set == null) return;
        float total = 0;
        for (int i = 0; i < set.getEntryCount(); i++) total += Math.abs(set.getEntryForIndex(i).getValue());
        RectF area = viewPortHandler.contentRect;
        float radius = Math.min(area.width(), area.height()) / 2f - dp(4);
        if (radius <= 0) return;
        float cx = area.centerX(), cy = area.centerY();
        RectF oval = new RectF(cx - radius, cy - radius, cx + radius, cy + radius);
        paint.setStyle(Paint.Style.FILL);
        paint.setPathEffect(null);
        float start = rotationAngle;
        for (int i = 0; i < set.getEntryCount() && total > 0; i++) {
            float sweep = Math.abs(set.getEntryForIndex(i).getValue()) / total * 360f;
            paint.setColor(set.getColor(i));
            canvas.drawArc(oval, start, sweep, true, paint);
            start += sweep;
        }
        paint.setColor(Color.WHITE);
        paint.setAlpha(100);
        canvas.drawCircle(cx, cy, radius * transparentCircleRadius / 100f, paint);
        paint.setAlpha(255);
        canvas.drawCircle(cx, cy, radius * holeRadius / 100f, paint);

        textPaint.setTextAlign(Paint.Align.CENTER);
        start = rotationAngle;
        for (int i = 0; i < set.getEntryCount() && total > 0; i++) {
            PieEntry entry = set.getEntryForIndex(i);
            float sweep = Math.abs(entry.getValue()) / total * 360f;
            double middle = Math.toRadians(start + sweep / 2f);
            float lx = cx + (float) Math.cos(middle) * radius * 0.65f;
            float ly = cy + (float) Math.sin(middle) * radius * 0.65f;
            float value = usePercentValues ? entry.getValue() / total * 100f : entry.getValue();
            if (set.isDrawValuesEnabled()) {
                // Without a formatter the raw float is printed; MPAndroidChart falls back to its
                // default value formatter instead.
                String text = set.getValueFormatter() == null ? String.valueOf(value)
                        : set.getValueFormatter().getFormattedValue(value, entry, 0, viewPortHandler);
                textPaint.setColor(set.getValueTextColor());
                textPaint.setTextSize(dp(set.getValueTextSize()));
                canvas.drawText(text, lx, ly, textPaint);
            }
            if (entry.getLabel() != null) {
                textPaint.setColor(entryLabelColor);
                textPaint.setTextSize(dp(entryLabelTextSize));
                canvas.drawText(entry.getLabel(), lx, ly + dp(entryLabelTextSize) * 1.1f, textPaint);
            }
            start += sweep;
        }
        textPaint.setTextAlign(Paint.Align.LEFT);
    }
}
