/*
 * Row layout that implements Checkable by passing isChecked, setChecked and toggle to the first
 * CheckBox among its direct children. This lets code that works with Checkable views check the
 * whole row.
 */
package ru.mirelor.calories.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.LinearLayout;

public class CheckBoxLinearLayout extends LinearLayout implements Checkable {

    /**
     * Первый checkbox среди дочерних элементов макета
     */
    private CheckBox checkBox;

    public CheckBoxLinearLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public CheckBoxLinearLayout(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
    }

    public CheckBoxLinearLayout(Context context) {
        super(context);
    }

    @Override
    public boolean isChecked() {
        if (checkBox != null) {
            return checkBox.isChecked();
        }
        return false;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Children never take focus, so focus stays on the row and not on the checkbox.
        setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        int childCount = getChildCount();
        // Only direct children are searched, and only after XML inflation. A layout built in code,
        // or one with no CheckBox, keeps checkBox null, so isChecked returns false and the setters
        // do nothing.
        for (int i = 0; i < childCount; i++) {
            View v = getChildAt(i);
            if (v instanceof CheckBox) {
                checkBox = (CheckBox) v;
                break; // Если их > 1
            }
        }
    }

    /**
     * Lets the checkbox be hidden while the row stays Checkable through it.
     */
    public void setCheckBoxVisibility(int visibility) {
        if (checkBox != null) {
            checkBox.setVisibility(visibility);
        }
    }

    @Override
    public void setChecked(boolean checked) {
        if (checkBox != null) {
            checkBox.setChecked(checked);
        }
    }

    @Override
    public void toggle() {
        if (checkBox != null) {
            checkBox.toggle();
        }
    }
}
