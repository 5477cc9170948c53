/*
 * Grid cell that implements Checkable by passing isChecked, setChecked and toggle to the first
 * RadioButton among its direct children, so the whole cell can be checked as one item.
 */
package ru.mirelor.calories.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.GridLayout;
import android.widget.RadioButton;

public class RadioButtonGridLayout extends GridLayout implements Checkable {

    /**
     * Первый радиобаттон среди дочерних элементов макета
     */
    private RadioButton radioButton;

    public RadioButtonGridLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public RadioButtonGridLayout(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
    }

    public RadioButtonGridLayout(Context context) {
        super(context);
    }

    @Override
    public boolean isChecked() {
        if (radioButton != null) {
            return radioButton.isChecked();
        }
        return false;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Descendants can't take focus, so the cell keeps focus rather than its radio button.
        setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        int childCount = getChildCount();
        // Only direct children are scanned, once, after XML inflation. Without a RadioButton,
        // isChecked returns false and setChecked and toggle do nothing.
        for (int i = 0; i < childCount; i++) {
            View v = getChildAt(i);
            if (v instanceof RadioButton) {
                radioButton = (RadioButton) v;
                break; // Если их > 1
            }
        }
    }


    @Override
    public void setChecked(boolean checked) {
        if (radioButton != null) {
            radioButton.setChecked(checked);
        }
    }

    @Override
    public void toggle() {
        if (radioButton != null) {
            radioButton.toggle();
        }
    }
}
