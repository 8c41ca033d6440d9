/*
 * Keeps the requested span count and, once the RecyclerView is attached and has a width, replaces
 * the span count in effect with a count derived from it. onAttachedToWindow stores a weak
 * reference to the view and applies computeSpanCount. If the view is not laid out yet, a one-shot
 * global layout listener repeats the calculation after layout. Computed counts go straight to the
 * superclass setter, so requestedSpanCount always keeps the last value callers asked for.
 */
package com.mivorio.dev542436.app514676;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * GridLayoutManager that fits the span count to the RecyclerView's width on tablets.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * A weak reference, so the manager does not keep a detached view alive. While it is empty,
     * computeSpanCount returns the requested count unchanged.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);
    protected int requestedSpanCount;

    /**
     * requestedSpanCount is filled through the setSpanCount override when the initial count is applied.
     */
    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * Removes itself on the first layout pass, so the count is recomputed once and not after every
     * later layout.
     */
    protected final class SpanUpdateListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanUpdateListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            RecyclerView recyclerView = this.recyclerView;
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // Calls the superclass setter directly, so the computed count does not overwrite
            // requestedSpanCount.
            ColumnGridLayoutManager.super
                    .setSpanCount(ColumnGridLayoutManager.this.computeSpanCount(requestedSpanCount));
        }
    }

    /**
     * Finds the column count whose width best matches a column of the full screen split into
     * spanCount columns. For example, spanCount 2, a screen width of 1200 and a view width of 1800
     * give a target of 600. Span 2 gives 900 (difference 300), span 3 gives 600 (difference 0,
     * best) and span 4 gives 450 (difference 150, larger than before), so it returns 3.
     */
    protected final int computeSpanCount(int spanCount) {
        final RecyclerView recyclerView = this.recyclerViewRef.get();

        if (recyclerView == null) {
            return spanCount;
        }

        if (recyclerView.getWidth() == 0) {
            // Not laid out yet; recompute once the layout pass is done
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ColumnGridLayoutManager.SpanUpdateListener(recyclerView));
            return spanCount;
        }

        Context context = recyclerView.getContext();
        if (ThemeUtils.isTablet(context)) {
            int bestSpan = spanCount;
            int width = recyclerView.getWidth();
            int gridColumnWidth = ThemeUtils.getScreenWidth(context) / spanCount;
            int bestGridColumnWidthDifference = Integer.MAX_VALUE;
            int previousDifference = Integer.MAX_VALUE;

            // Try up to 9 larger span counts, stopping once the column width drifts away again
            for (int i=0; i<9; i++) {
                int proposedSpan = spanCount + i;
                int proposedColumnWidth = width/proposedSpan;
                int columnDifference = Math.abs(proposedColumnWidth - gridColumnWidth);
                // The strict comparison keeps the smaller span when two spans tie.
                if (columnDifference < bestGridColumnWidthDifference) {
                    bestSpan = proposedSpan;
                    bestGridColumnWidthDifference = columnDifference;
                } else if (columnDifference > previousDifference) {
                    return bestSpan;
                }
                previousDifference = columnDifference;
            }

            return bestSpan;
        } else {
            // On phones the span count is left unchanged
            return spanCount;
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        this.recyclerViewRef = new WeakReference<RecyclerView>(view);
        // Recomputes from the stored request now that the view is known. This uses the superclass
        // setter for the same reason as the listener.
        super.setSpanCount(computeSpanCount(requestedSpanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        this.recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Storing the count means later recomputes start from the span count set by callers.
        requestedSpanCount = spanCount;
    }
}
