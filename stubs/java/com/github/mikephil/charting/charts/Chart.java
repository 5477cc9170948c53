/*
 * Stand-in for MPAndroidChart's Chart (com.github.mikephil.charting.charts), which no registry
 * serves: a View that keeps the data it is given with its description and legend, and draws them
 * plainly. Subclasses draw the data itself.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LegendEntry;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.ArrayList;
import java.util.List;

public abstract class Chart<T extends ChartData<?>> extends View {
    protected T data;
    private final Description description = new Description();
    private final Legend legend = new Legend();
    protected float extraTopOffset;
    protected final ViewPortHandler viewPortHandler = new ViewPortHandler();
    protected final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public Chart(Context context) {
        this(context, null);
    }

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMinimumHeight((int) dp(200));
    }

    public void setData(T data) {
        this.data = data;
        invalidate();
    }

    public T getData() {
        return data;
    }

    /**
     * Drops the data; the chart then shows that it has none.
     */
    public void clear() {
        data = null;
        invalidate();
    }

    public Description getDescription() {
        return description;
    }

    public Legend getLegend() {
        return legend;
    }

    /**
     * Room above the data, in dp.
     */
    public void setExtraTopOffset(float offset) {
        this.extraTopOffset = offset;
    }

    protected float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    /**
     * The legend's entries: the custom ones, or one for each data set that has a label.
     */
    protected List<LegendEntry> legendEntries() {
        List<LegendEntry> entries = new ArrayList<>();
        if (legend.getCustom() != null) {
            for (LegendEntry entry : legend.getCustom()) if (entry != null) entries.add(entry);
        } else if (data != null) {
            // Each data set gives at most one entry, in its single colour. MPAndroidChart's legend
            // instead lists each slice of a pie data set, and each colour of a data set with many
            // colours.
            for (DataSet<?> set : data.getDataSets()) {
                if (set.getLabel() != null && !set.getLabel().isEmpty())
                    entries.add(new LegendEntry(set.getLabel(), Legend.LegendForm.DEFAULT, Float.NaN, Float.NaN, null, set.getColor()));
            }
        }
        return entries;
    }

    /**
     * Height the legend takes at the bottom, 0 when it is off or empty.
     */
    protected float legendHeight() {
        if (!legend.isEnabled() || legendEntries().isEmpty()) return 0;
        return dp(legend.getTextSize()) * 1.6f;
    }

    protected float descriptionHeight() {
        if (!description.isEnabled() || description.getText().isEmpty()) return 0;
        return dp(description.getTextSize() + description.getYOffset()) * 1.2f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null) {
            textPaint.setColor(Color.rgb(247, 189, 51));
            textPaint.setTextSize(dp(12));
            textPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText("No chart data available.", getWidth() / 2f, getHeight() / 2f, textPaint);
            textPaint.setTextAlign(Paint.Align.LEFT);
        } else {
            viewPortHandler.contentRect.set(0, descriptionHeight() + dp(extraTopOffset), getWidth(), getHeight() - legendHeight());
            drawData(canvas);
            drawLegend(canvas);
        }
        // The description is drawn at the top left, with its offsets counted from that corner, and
        // the data is moved down beneath it. MPAndroidChart draws the description at the bottom
        // right, with its offsets counted from that corner.
        if (description.isEnabled() && !description.getText().isEmpty()) {
            textPaint.setColor(Color.BLACK);
            textPaint.setTextSize(dp(description.getTextSize()));
            canvas.drawText(description.getText(), dp(description.getXOffset()),
                    dp(description.getYOffset()) + dp(description.getTextSize()), textPaint);
        }
    }

    protected abstract void drawData(Canvas canvas);

    private void drawLegend(Canvas canvas) {
        float height = legendHeight();
        if (height == 0) return;
        float size = dp(legend.getTextSize());
        float x = dp(5);
        float y = getHeight() - height / 2f;
        textPaint.setTextSize(size);
        textPaint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.FILL);
        for (LegendEntry entry : legendEntries()) {
            paint.setColor(entry.formColor);
            canvas.drawRect(x, y - size / 2f, x + size * 0.8f, y + size * 0.3f, paint);
            x += size;
            canvas.drawText(entry.label, x, y + size * 0.3f, textPaint);
            x += textPaint.measureText(entry.label) + size;
        }
    }
}
