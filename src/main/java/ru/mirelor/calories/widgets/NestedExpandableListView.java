/*
 * ExpandableListView that, when its height isn't fixed, measures itself as tall as its rows
 * instead of relying on its own scrolling. maximumListItemsViewable caps how many rows count
 * toward that height. The view registers itself as its own touch and scroll listener. The touch
 * listener records the last action and, when there are more rows than the cap, moves the list one
 * pixel down on each move, while the scroll callback moves it one pixel back up. Setting other
 * listeners on the view replaces this behaviour.
 */
package ru.mirelor.calories.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;

public class NestedExpandableListView extends ExpandableListView implements View.OnTouchListener, AbsListView.OnScrollListener {

    /**
     * Row cap for measuring and for the one-pixel scrolls. It defaults to Integer.MAX_VALUE, so
     * the scrolls stay off until a smaller cap is set.
     */
    private int maximumListItemsViewable;
    /**
     * Last MotionEvent action seen by onTouch, or -1 before the first touch.
     */
    private int listViewTouchAction = -1;

    public NestedExpandableListView(Context context) {
        super(context);
        this.maximumListItemsViewable = Integer.MAX_VALUE;
        setOnScrollListener(this);
        setOnTouchListener(this);
    }

    public NestedExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.maximumListItemsViewable = Integer.MAX_VALUE;
        setOnScrollListener(this);
        setOnTouchListener(this);
    }

    public NestedExpandableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOnScrollListener(this);
        setOnTouchListener(this);
        this.maximumListItemsViewable = Integer.MAX_VALUE;
    }

    public int getMaximumListItemsViewable() {
        return maximumListItemsViewable;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int totalHeight = MeasureSpec.getSize(heightMeasureSpec);
        int modeHeight = MeasureSpec.getMode(heightMeasureSpec);
        // Rows are measured only when the height isn't EXACTLY. getAdapter returns the flat
        // adapter over groups and currently expanded children, so expanding or collapsing a group
        // changes the count used here.
        if (modeHeight != MeasureSpec.EXACTLY) {
            final ListAdapter adapter = getAdapter();
            int listHeight = 0;
            if (adapter != null && !adapter.isEmpty()) {
                final boolean largerThanAvailableSpace = adapter.getCount() > this.maximumListItemsViewable;
                final int loopSize;
                if (largerThanAvailableSpace) {
                    loopSize = this.maximumListItemsViewable;
                } else {
                    loopSize = adapter.getCount();
                }
                for (int i = 0; i < loopSize; i++) {
                    // Each row is built fresh with no convert view and measured with this view's
                    // own specs, so every layout pass inflates up to loopSize rows.
                    View v = adapter.getView(i, null, this);
                    if (v instanceof ViewGroup) {
                        v.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
                    }
                    v.measure(widthMeasureSpec, heightMeasureSpec);
                    listHeight += v.getMeasuredHeight();
                }
                // One divider is added per measured row. For example, three rows of 48 px with a 2
                // px divider give 144 + 6 = 150 px.
                listHeight = listHeight + (getDividerHeight() * loopSize);
            }
            // При AT_MOST высота списка не превышает доступную
            if (modeHeight != MeasureSpec.AT_MOST || listHeight <= totalHeight) {
                // With UNSPECIFIED, the full 150 px is used. With AT_MOST 100, the height stays
                // 100, the available size.
                totalHeight = listHeight;
            }
        } else {
            // With EXACTLY, the list keeps the height super.onMeasure already set.
            totalHeight = getMeasuredHeight();
        }

        setMeasuredDimension(getMeasuredWidth(), totalHeight);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisible, int visibleCount, int totalItemCount) {
        // Runs on every scroll callback. It scrolls one pixel up only while the last touch was a
        // move and the row count exceeds the cap, which offsets the pixel down applied in onTouch.
        ListAdapter adapter = getAdapter();
        if (adapter != null) {
            int count = adapter.getCount();
            if (count > this.maximumListItemsViewable) {
                if (this.listViewTouchAction == MotionEvent.ACTION_MOVE) {
                    scrollBy(0, -1);
                }
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    public void setMaximumListItemsViewable(int maximumListItemsViewable) {
        this.maximumListItemsViewable = maximumListItemsViewable;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        this.listViewTouchAction = event.getAction();
        ListAdapter adapter = getAdapter();
        if (adapter != null) {
            int count = adapter.getCount();
            // Same condition as in onScroll: more rows than the cap and a move action.
            if (count > this.maximumListItemsViewable) {
                if (this.listViewTouchAction == MotionEvent.ACTION_MOVE) {
                    // на 1 вниз.
                    scrollBy(0, 1);
                }
            }
        }
        // Событие не поглощается
        return false;
    }


}
