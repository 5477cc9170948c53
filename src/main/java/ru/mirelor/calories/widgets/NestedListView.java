/*
 * ListView that, when its height isn't fixed, sizes itself to the summed height of its rows, up to
 * maximumListItemsViewable rows, instead of relying on its own scrolling. It listens to its own
 * touches and scrolls. When the adapter holds more rows than the cap and a move is in progress,
 * each touch moves the list one pixel down and each scroll callback moves it one pixel back up.
 * Setting another touch or scroll listener on the view replaces both parts.
 */
package ru.mirelor.calories.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

public class NestedListView extends ListView implements View.OnTouchListener, AbsListView.OnScrollListener {

    /**
     * Defaults to Integer.MAX_VALUE, which keeps the one-pixel scrolls off and measures every row
     * until a smaller cap is set.
     */
    private int maximumListItemsViewable;
    /**
     * Holds the raw action of the latest touch, or -1 before any touch.
     */
    private int listViewTouchAction = -1;

    public NestedListView(Context context) {
        super(context);
        this.maximumListItemsViewable = Integer.MAX_VALUE;
        setOnScrollListener(this);
        setOnTouchListener(this);
    }

    public NestedListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.maximumListItemsViewable = Integer.MAX_VALUE;
        setOnScrollListener(this);
        setOnTouchListener(this);
    }

    public NestedListView(Context context, AttributeSet attrs, int defStyle) {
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
        // EXACTLY needs no measuring of rows. For AT_MOST and UNSPECIFIED, the height comes from
        // the adapter, whose count includes header and footer rows when any are added.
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
                    // A new row view is inflated for each index with no convert view and measured
                    // against this list's specs, so large caps make each layout pass costly.
                    View v = adapter.getView(i, null, this);
                    if (v instanceof ViewGroup) {
                        v.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
                    }
                    v.measure(widthMeasureSpec, heightMeasureSpec);
                    listHeight += v.getMeasuredHeight();
                }
                // The divider height is added once per row. With 4 rows of 40 px and a 1 px
                // divider, listHeight = 160 + 4 = 164.
                listHeight = listHeight + (getDividerHeight() * loopSize);
            }
            // При AT_MOST высота списка не превышает доступную
            if (modeHeight != MeasureSpec.AT_MOST || listHeight <= totalHeight) {
                // UNSPECIFIED always takes listHeight. AT_MOST takes it only when it fits, so 164
                // under an AT_MOST of 120 leaves the height at 120.
                totalHeight = listHeight;
            }
        } else {
            // The height super.onMeasure set from the exact spec is kept.
            totalHeight = getMeasuredHeight();
        }

        setMeasuredDimension(getMeasuredWidth(), totalHeight);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisible, int visibleCount, int totalItemCount) {
        // The one-pixel upward scroll happens only while the last touch action was a move and the
        // adapter exceeds the cap.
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
        // Saved before the checks so onScroll can tell whether a move is under way.
        this.listViewTouchAction = event.getAction();
        ListAdapter adapter = getAdapter();
        if (adapter != null) {
            int count = adapter.getCount();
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
