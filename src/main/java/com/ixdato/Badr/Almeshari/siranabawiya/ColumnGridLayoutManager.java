/*
 * Chooses a RecyclerView grid's span count from the column count given at construction and, on
 * large screens, from the view's actual width. The span is computed when the manager is attached
 * to a window. If the view has no width yet, a one-shot global layout listener recomputes it after
 * layout. The attached view is held only through a weak reference, cleared on detach, so
 * computeSpanCount falls back to the requested column count whenever no view is attached.
 */
package com.ixdato.Badr.Almeshari.siranabawiya;

import android.content.Context;
import android.os.Build;
import android.support.annotation.CallSuper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/** A GridLayoutManager that can adapt the number of columns to the available width.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * A weak reference, so the manager does not keep the view reachable; it starts empty until
     * onAttachedToWindow.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);
    protected int columnCount;

    public ColumnGridLayoutManager(Context context, int columnCount) {
        super(context, columnCount);
        this.columnCount = columnCount;
    }

    /**
     * On large screens the target column width is the screen width divided by columnCount. Spans
     * from columnCount to columnCount+8 are tried, and the one whose share of the view width is
     * closest to the target wins. With columnCount 2, screen 1200 and view 1800 the target is 600:
     * span 2 gives 900 (delta 300), span 3 gives 600 (delta 0) and span 4 gives 450 (delta 150).
     * That delta rose, so the loop stops and returns 3.
     */
    protected final int computeSpanCount(int columnCount) {
        final int maxOffset = 9;
        RecyclerView view = recyclerViewRef.get();
        int spanCount = 0;
        if (view == null) {
            spanCount = columnCount;
        } else {
            if (view.getWidth() == 0) {
                // The width is not available yet. Install a LayoutListener to get notified
                // when it will.
                ViewTreeObserver observer = view.getViewTreeObserver();
                observer.addOnGlobalLayoutListener(new SpanUpdateListener(view));
                spanCount = columnCount;
            } else {
                Context context = view.getContext();
                if (ScreenUtils.isLargeScreen(context)) {
                    int parentWidth = view.getWidth(); // FIXME Exclude decorations!
                    int colWidth = ScreenUtils.getScreenWidth(context) / columnCount;
                    int best = columnCount;
                    int bestDelta = Integer.MAX_VALUE;
                    int oldDelta = bestDelta;
                    for (int i=0 ; i<maxOffset ; i++) {
                        int span = columnCount + i;
                        int effColWidth = parentWidth / span;
                        int delta = Math.abs(effColWidth - colWidth);
                        if (delta < bestDelta) {
                            best = span;
                            bestDelta = delta;
                        } else if (delta > oldDelta) {
                            // We found a local minimum, no need to continue
                            break;
                        }
                        oldDelta = delta;
                    }
                    spanCount = best;
                } else {
                    spanCount = columnCount;
                }
            }
        }
        return spanCount;
    }

    @CallSuper
    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        // Stored before computeSpanCount, which reads this reference to find the view.
        recyclerViewRef = new WeakReference<RecyclerView>(view);
        int spanCount = computeSpanCount(columnCount);
        setSpanCount(spanCount);
    }

    @CallSuper
    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view,recycler);
        // With the reference cleared, any later computeSpanCount returns columnCount unchanged.
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // columnCount keeps the count asked for, so each recomputation starts from it and not from
        // the span chosen last.
    }

    protected final class SpanUpdateListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanUpdateListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            // The listener removes itself first, so it reacts to one layout pass only; the older
            // method name is used below Jelly Bean, where the newer one does not exist.
            View view = recyclerView;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            GridLayoutManager manager = (GridLayoutManager) recyclerView.getLayoutManager();
            manager.setSpanCount(computeSpanCount(columnCount));
        }
    }
}
