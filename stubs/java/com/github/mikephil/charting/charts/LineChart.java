/*
 * Stand-in for MPAndroidChart's LineChart (com.github.mikephil.charting.charts), which no registry
 * serves: draws each data set as a line over the x axis, with the axis labels its formatter gives
 * and the values the data sets' formatters give.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

/**
 * Draws no grid lines, and labels the y axis only at its padded minimum and maximum, rounded.
 * MPAndroidChart draws grid lines and evenly spaced y labels by default. There is no getAxisLeft,
 * so the left axis always keeps its labels.
 */
public class LineChart extends Chart<LineData> {
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    @Override
    protected void drawData(Canvas canvas) {
        float xMin = Float.MAX_VALUE, xMax = -Float.MAX_VALUE, yMin = Float.MAX_VALUE, yMax = -Float.MAX_VALUE;
        for (LineDataSet set : data.getDataSets()) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                xMin = Math.min(xMin, e.getX());
                xMax = Math.max(xMax, e.getX());
                yMin = Math.min(yMin, e.getY());
                yMax = Math.max(yMax, e.getY());
            }
        }
        if (xMin > xMax) return;
        if (xMax == xMin) { xMin -= 1; xMax += 1; }
        float spread = yMax == yMin ? Math.max(1f, Math.abs(yMax) * 0.1f) : (yMax - yMin) * 0.1f;
        yMin -= spread;
        yMax += spread;

        float labelSize = dp(xAxis.getTextSize());
        textPaint.setTextSize(labelSize);
        String minLabel = String.valueOf(Math.round(yMin)), maxLabel = String.valueOf(Math.round(yMax));
        float left = axisLeft.isDrawLabelsEnabled() ? Math.max(textPaint.measureText(minLabel), textPaint.measureText(maxLabel)) + dp(6) : dp(6);
        float right = axisRight.isDrawLabelsEnabled() ? left : dp(6);
        RectF area = new RectF(viewPortHandler.contentRect);
        area.left += left;
        area.right -= right;
        area.top += dp(4);
        area.bottom -= labelSize * 1.5f;
        if (area.width() <= 0 || area.height() <= 0) return;

        // axes and their labels
        paint.setStyle(Paint.Style.STROKE);
        paint.setPathEffect(null);
        paint.setStrokeWidth(dp(1));
        paint.setColor(Color.GRAY);
        canvas.drawLine(area.left, area.bottom, area.right, area.bottom, paint);
        canvas.drawLine(area.left, area.top, area.left, area.bottom, paint);
        textPaint.setColor(Color.DKGRAY);
        if (axisLeft.isDrawLabelsEnabled()) {
            canvas.drawText(maxLabel, dp(2), area.top + labelSize, textPaint);
            canvas.drawText(minLabel, dp(2), area.bottom, textPaint);
        }
        if (axisRight.isDrawLabelsEnabled()) {
            canvas.drawText(maxLabel, area.right + dp(2), area.top + labelSize, textPaint);
            canvas.drawText(minLabel, area.right + dp(2), area.bottom, textPaint);
        }
        float step = Math.max(xAxis.getGranularity(), 1e-3f);
        int maxLabels = Math.max(1, (int) (area.width() / (labelSize * 3)));
        while ((xMax - xMin) / step > maxLabels) step += Math.max(xAxis.getGranularity(), 1e-3f);
        textPaint.setTextAlign(Paint.Align.CENTER);
        for (float x = (float) Math.ceil(xMin); x <= xMax; x += step) {
            canvas.drawText(xAxis.getFormattedLabel(x), px(x, xMin, xMax, area), area.bottom + labelSize * 1.2f, textPaint);
        }

        // the lines, their fills and their values
        for (int s = 0; s < data.getDataSetCount(); s++) {
            LineDataSet set = data.getDataSets().get(s);
            if (set.getEntryCount() == 0) continue;
            Path path = new Path();
            float prevX = 0, prevY = 0;
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                float x = px(e.getX(), xMin, xMax, area), y = py(e.getY(), yMin, yMax, area);
                if (i == 0) path.moveTo(x, y);
                else if (set.getMode() == LineDataSet.Mode.HORIZONTAL_BEZIER) {
                    float mid = (prevX + x) / 2f;
                    path.cubicTo(mid, prevY, mid, y, x, y);
                } else path.lineTo(x, y);
                prevX = x;
                prevY = y;
            }
            if (set.isDrawFilledEnabled()) {
                Path fill = new Path(path);
                fill.lineTo(prevX, area.bottom);
                fill.lineTo(px(set.getEntryForIndex(0).getX(), xMin, xMax, area), area.bottom);
                fill.close();
                paint.setStyle(Paint.Style.FILL);
                paint.setPathEffect(null);
                paint.setColor(set.getFillColor());
                paint.setAlpha(85);
                canvas.drawPath(fill, paint);
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(set.getColor());
            paint.setStrokeWidth(dp(set.getLineWidth()));
            float[] dash = set.getDashIntervals();
            paint.setPathEffect(dash == null ? null : new DashPathEffect(new float[]{dp(dash[0]), dp(dash[1])}, dp(set.getDashPhase())));
            canvas.drawPath(path, paint);
            paint.setPathEffect(null);
            paint.setStyle(Paint.Style.FILL);
            textPaint.setColor(set.getValueTextColor());
            textPaint.setTextSize(dp(set.getValueTextSize()));
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                float x = px(e.getX(), xMin, xMax, area), y = py(e.getY(), yMin, yMax, area);
                // Circles are 3 dp filled dots in the line's colour. MPAndroidChart draws larger
                // circles with a hole, in circle colours of their own.
                if (set.isDrawCirclesEnabled()) canvas.drawCircle(x, y, dp(3), paint);
                if (set.isDrawValuesEnabled()) {
                    // Without a formatter the raw float is printed, so 3 shows as 3.0;
                    // MPAndroidChart falls back to its default value formatter instead.
                    String text = set.getValueFormatter() == null ? String.valueOf(e.getY())
                            : set.getValueFormatter().getFormattedValue(e.getY(), e, s, viewPortHandler);
                    canvas.drawText(text, x, y - dp(4), textPaint);
                }
            }
        }
        textPaint.setTextAlign(Paint.Align.LEFT);
    }

    private static float px(float x, float xMin, float xMax, RectF area) {
        return area.left + (x - xMin) / (xMax - xMin) * area.width();
    }

    private static float py(float y, float yMin, float yMax, RectF area) {
        return area.bottom - (y - yMin) / (yMax - yMin) * area.height();
    }
}
