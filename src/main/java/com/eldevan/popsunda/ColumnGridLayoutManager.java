/*
 * In portrait orientation, resizes the span count of a grid so that columns come close to the
 * width they would have in landscape with the requested count. On attach, the manager keeps a weak
 * reference to the RecyclerView and recalculates. If the view has not been measured yet, it
 * registers a one-shot global-layout listener that recalculates after layout. setSpanCount is
 * overridden to record the count that later recalculations start from.
 */
package com.eldevan.popsunda;

import android.content.Context;
import android.os.Build;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Aims to maintain a specified number of columns,
     * by computing spans based on screen width.
     */
    protected int spanCount;
    protected WeakReference<RecyclerView> recyclerViewRef =
            new WeakReference<>(null);

    /**
     * GridLayoutManager's constructor calls the overridden setSpanCount, which records spanCount;
     * the value survives because that field has no initializer, while recyclerViewRef is assigned
     * only after super returns.
     */
    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * Returns the input unchanged when there is no view, the width is still 0, or the device is in
     * landscape; itemSpanCount must be positive, since it is used as a divisor. Example: with a
     * landscape width of 1920 and a request of 4, the target is 480; for a 1080 px wide view the
     * loop gives a diff of 600 at span 1 and 60 at span 2, then 120 at span 3, which is worse, so
     * it returns 2.
     */
    protected final int calculateSpanCount(int itemSpanCount) {
        final RecyclerView recyclerView = recyclerViewRef.get();
        int adjustedSpanCount = itemSpanCount;
        if (recyclerView == null) {
            return itemSpanCount;
        }
        // Width 0 means the view has not been laid out; the listener recalculates later, and the
        // current count is returned for now.
        if (recyclerView.getWidth() == 0) {
            // capture and apply the width after layout happens
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new GlobalLayoutSpanUpdater(recyclerView));
        } else {
            Context context = recyclerView.getContext();
            if (ScreenUtils.isPortrait(context)) {
                final int recWidth = recyclerView.getWidth();
                final int colWidth = ScreenUtils.getLandscapeWidth(context) / itemSpanCount;
                int bestDiff = Integer.MAX_VALUE;
                int prevDiff = Integer.MAX_VALUE;
                // try increasing span counts until the column width moves away from the target
                for (int i = 0; i < 9; i++) {
                    int spanCount = i + 1;
                    int newColWidth = recWidth / spanCount;
                    int diff = Math.abs(newColWidth - colWidth);
                    if (diff < bestDiff) {
                        adjustedSpanCount = spanCount;
                        bestDiff = diff;
                    } else if (diff > prevDiff) break;
                    prevDiff = diff;
                }
            }
        }
        return adjustedSpanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        // Held weakly so that the manager does not keep a view alive after it is gone.
        recyclerViewRef = new WeakReference<>(view);
        setSpanCount(calculateSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view,
                                     RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // Clearing the reference makes later calculations return their input unchanged.
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    protected final class GlobalLayoutSpanUpdater implements
            ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public GlobalLayoutSpanUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // The listener removes itself before calling setSpanCount, so the layout that follows
            // cannot trigger it again; the older remove method is used below API 16, where the
            // newer one does not exist.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ((GridLayoutManager) recyclerView.getLayoutManager())
                    .setSpanCount(calculateSpanCount(spanCount));
        }
    }
}
