/*
 * Text view that shows value/max right-aligned, fills a clip layer of its background in proportion
 * to the value, and draws an optional caption on the left. The background must be a LayerDrawable
 * whose layer at index 1 is a ClipDrawable, or setValue fails on the casts. The caption and the
 * bar refresh independently: setCaption invalidates, while setValue updates the text and the
 * level.
 */
package ru.mirelor.calories.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;

public class ValueProgressView extends AppCompatTextView {

    private int maxValue = 100;
    private int minValue = 0;
    private int value = 0;
    private String caption;

    public ValueProgressView(Context context) {
        super(context);
        initialize();
    }

    public ValueProgressView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initialize();
    }

    public ValueProgressView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        initialize();
    }

    private ClipDrawable getValueBar() {
        return (ClipDrawable) ((LayerDrawable) getBackground()).getDrawable(1);
    }

    private void initialize() {
        setGravity(Gravity.RIGHT);
    }

    public String getCaption() {
        return caption;
    }

    public int getMaxValue() {
        return maxValue;
    }

    public int getMinValue() {
        return minValue;
    }

    public int getValue() {
        return value;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The caption is drawn by hand at the left padding on top of the normal text. y centres it
        // vertically from the ascent: height 40 and ascent -12 give (40 + 12) / 2 - 2 = 24.
        if (caption != null && !caption.isEmpty()) {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setTextSize(getTextSize());
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(getCurrentTextColor());
            int padding = getPaddingLeft();
            float y = (getHeight() + Math.abs(paint.getFontMetrics().ascent)) / 2 - 2;
            canvas.drawText(caption, padding, y, paint);
        }
    }

    public void setCaption(String caption) {
        this.caption = caption;
        invalidate();
    }

    /**
     * Changing the max doesn't refresh the text or the bar until the next setValue.
     */
    public void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
    }

    public void setMinValue(int minValue) {
        this.minValue = minValue;
    }

    public void setValue(int value) {
        this.value = value;
        String text = String.valueOf(value) + "/" + String.valueOf(this.maxValue);
        setText(text);
        // ClipDrawable levels run from 0 to 10000, so 450 of 2000 gives 2250, a bar 22.5% full. A
        // max of 0 divides by 1 instead of failing. value * 10000 is int arithmetic and overflows
        // for values above 214748.
        int level = value * 10000 / (this.maxValue == 0 ? 1 : this.maxValue);
        getValueBar().setLevel(level);
        drawableStateChanged();
    }
}
