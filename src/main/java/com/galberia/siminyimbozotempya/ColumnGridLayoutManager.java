package com.galberia.siminyimbozotempya;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Custom GridLayoutManager that, on large screens, picks the number of columns whose cell width is closest
 * to the screen width divided by the requested span count
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Weak, so the layout manager does not keep a detached RecyclerView alive; reset to empty on
     * detach.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);
    protected int spanCount;

    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;


        public SpanCountUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        /**
         * The listener removes itself before recalculating, so it runs once per deferral. Versions
         * before Jelly Bean only have the deprecated method name.
         */
        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            ColumnGridLayoutManager.super.setSpanCount(calculateSpanCount(spanCount));
        }
    }

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    protected final int calculateSpanCount(int span) {
        RecyclerView recyclerView = recyclerViewRef.get();

        // Not attached: the requested count is used unchanged.
        if (recyclerView == null) {
            return span;
        }

        // Recalculate once the view has been laid out
        if (recyclerView.getWidth() == 0) {
            // Width is 0 before the first layout, so the count is recalculated once a real width
            // is known.
            ViewTreeObserver observer = recyclerView.getViewTreeObserver();
            observer.addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
            return span;
        }

        // Compare the resulting cell widths with the desired width and pick the closest span
        Context context = recyclerView.getContext();
        if (ScreenUtils.isLargeScreen(context)) {

            // Only counts from span upward are tried, so the result is never below span. Example:
            // screen 1200, span 2, desired 600; view 1500: 2→750 (diff 150), 3→500 (100), 4→375
            // (225, rising), so 3 is chosen.
            int desiredWidth = ScreenUtils.getScreenWidth(context) / span;
            int numSpans = span;
            int minDiff = Integer.MAX_VALUE;
            int index, oldDiff, diff, smallestDiffSpanCount = span;

            // Try up to 9 span counts starting at span, stopping once the difference grows again
            index = 0;
            oldDiff = Integer.MAX_VALUE;
            // At most 9 candidates: span to span + 8.
            while (index < 9) {
                numSpans = span + index;
                diff = Math.abs((recyclerView.getWidth() / numSpans) - desiredWidth);
                if (diff < minDiff) {
                    minDiff = diff;
                    smallestDiffSpanCount = numSpans;
                } else if (diff > oldDiff) {
                    break;
                }
                oldDiff = diff;
                index++;
            }
            span = smallestDiffSpanCount;
        }
        return span;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<RecyclerView>(view);

        // Starts from the requested count; if the width is still 0, the result comes later from
        // SpanCountUpdater.
        super.setSpanCount(calculateSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Stores the requested count; computed counts go to super.setSpanCount only, so each
        // calculation starts from the requested one.
        this.spanCount = spanCount;
    }
}
