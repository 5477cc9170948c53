/*
 * Coordinator behavior for a floating action button. It fades the button to 35% opacity while
 * content scrolls down and restores full opacity when content scrolls up. It accepts every
 * vertical nested scroll so that onNestedScroll is reached. On each measure, it resets opacity to
 * full when the eatings layout fits inside its scroll view, so the button isn't left faded once
 * there is nothing to scroll.
 */
package ru.mirelor.calories.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;
import androidx.core.widget.NestedScrollView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import ru.mirelor.calories.R;

public class ScrollAwareFABBehavior extends FloatingActionButton.Behavior {

    /**
     * Both views are looked up by id in the coordinator on first measure and cached. The parent
     * must contain eatingsScrollView and eatingsLinearLayout, or the height comparison below
     * throws.
     */
    NestedScrollView scrollView;
    LinearLayout linearLayout;

    public ScrollAwareFABBehavior() {
        super();
    }

    public ScrollAwareFABBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onMeasureChild(CoordinatorLayout parent, FloatingActionButton child, int parentWidthMeasureSpec, int widthUsed,
            int parentHeightMeasureSpec, int heightUsed) {
        if (scrollView == null) {
            scrollView = parent.findViewById(R.id.eatingsScrollView);
        }
        if (linearLayout == null) {
            linearLayout = parent.findViewById(R.id.eatingsLinearLayout);
        }
        if (linearLayout.getMeasuredHeight() <= scrollView.getMeasuredHeight()) {
            //Содержимое помещается без прокрутки - кнопка полностью непрозрачна
            child.setAlpha(1.0f);
        }
        return super.onMeasureChild(parent, child, parentWidthMeasureSpec, widthUsed, parentHeightMeasureSpec, heightUsed);
    }

    @Override
    public void onNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton child, View target, int dxConsumed, int dyConsumed,
            int dxUnconsumed, int dyUnconsumed) {
        super.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);
        // child is the FAB, dyConsumed > 0 means scrolling down
        if (dyConsumed > 0) {
            child.setAlpha(0.35f);
        } else if (dyConsumed < 0) {
            child.setAlpha(1.0f);
        }
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout parent, FloatingActionButton child, View directTargetChild, View target, int nestedScrollAxes) {
        // Returning true for vertical scrolls is what makes the coordinator deliver onNestedScroll
        // to this behavior.
        return nestedScrollAxes == ViewCompat.SCROLL_AXIS_VERTICAL
                || super.onStartNestedScroll(parent, child, directTargetChild, target, nestedScrollAxes);
    }
}
