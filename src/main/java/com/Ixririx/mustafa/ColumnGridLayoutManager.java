package com.Ixririx.mustafa;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/** A grid layout manager that calculates its column count from the width of its RecyclerView. */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Mirrors the span count last set, so a recalculation starts from the current value.
     */
    protected int spanCount;

    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

    public ColumnGridLayoutManager(Context context, final int minSpanCount) {
        super(context, minSpanCount);
    }

    /** Calculate the span count whose column width is closest to the ideal column width
     * (the display width divided by the minimum span count). */
    protected final int computeSpanCount(final int minSpanCount) {
        final RecyclerView recyclerView = recyclerViewRef.get();
        int spanCount = minSpanCount;
        // Without an attached RecyclerView the requested count is kept unchanged.
        if (recyclerView == null) return minSpanCount;
        
        // The recycler view has not been laid out yet, so wait until it has dimensions.
        if (recyclerView.getWidth() == 0) {
            // The listener recalculates the span count once the layout has been done.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ColumnLayoutListener(recyclerView));
            // Until layout the width is 0; the listener calls this method again once a width is
            // known.
            return minSpanCount;
        }

        final Context context = recyclerView.getContext();

        if (DisplayUtils.isLandscape(context)) {
            int width = recyclerView.getWidth();
            // The ideal width uses the screen width and the starting count, while candidates
            // divide the view width; on a full-width view the first candidate matches exactly.
            int idealColumnWidth = DisplayUtils.getScreenWidth(context) / spanCount;
            int lastDifference = Integer.MAX_VALUE;
            int minDifference = Integer.MAX_VALUE;
            // At most nine counts are tried, from minSpanCount to minSpanCount + 8.
            final int maxSpanCount = minSpanCount + 9;
            // Go through until you find the gap between the width divided by the span count matches the ideal width.
            for (int currentSpanCount = minSpanCount; currentSpanCount < maxSpanCount; currentSpanCount++) {
                // For example a width of 1000 with counts 3, 4 and 5 gives columns of 333, 250 and
                // 200.
                int columnWidth = width / currentSpanCount;
                int currentDifference = Math.abs(columnWidth - idealColumnWidth);
                if (currentDifference < minDifference) {
                    // If the current column width is closer to the ideal column width, use this span count.
                    minDifference = currentDifference;
                    spanCount = currentSpanCount;
                } else if (currentDifference > lastDifference) {
                    // If the current difference is greater than the last difference, the best match was before this index.
                    return spanCount;
                }
                lastDifference = currentDifference;
            }
        }
        return spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<>(view);
        // Recalculation starts from the last count set, so each attach can only keep or raise it.
        setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // The reference is dropped on detach so computeSpanCount returns early instead of
        // measuring a detached view.
        recyclerViewRef = new WeakReference<>(null);
    }

    /**
     * Sets the number of spans to be laid out and remembers it for later recalculation.
     *
     * @param spanCount The number of spans to layout.
     */
    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Keeping the count here lets later recalculations, including from the layout listener,
        // start from it.
        this.spanCount = spanCount;
    }

    protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public ColumnLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // Remove the listener to make sure it runs only once.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // removeOnGlobalLayoutListener exists only from API 16; older versions need the
                // deprecated name.
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // Recalculate the span count now that the width is known.
            final GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            // The count is set through the view's layout manager, which is this instance when the
            // listener was added by it.
            layoutManager.setSpanCount(computeSpanCount(spanCount));
        }
    }
}
