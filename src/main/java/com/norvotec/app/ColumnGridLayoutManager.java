package com.norvotec.app;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A grid layout that, on tablets, raises the column count so each column's width comes close to
 * screen width divided by the initial count.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

	/**
	 * Held weakly so this layout manager does not keep a detached RecyclerView alive.
	 */
	protected WeakReference<RecyclerView> viewRef;

	/**
	 * Currently set span count
	 */
	protected int spanCount;

	/**
	 * Span count given to the constructor, the base of every recalculation
	 */
	protected int initialSpanCount;

	/**
	 * Constructor
	 *
	 * @param context   Current context, will be used to access resources.
	 * @param spanCount The initial span count, also the minimum used when recalculating.
	 */
	public ColumnGridLayoutManager(Context context, int spanCount) {
		// GridLayoutManager's constructor calls the overridden setSpanCount, which fills the
		// field. The field has no initializer, so that value is kept.
		super(context, spanCount);

		initialSpanCount = spanCount;

		viewRef = new WeakReference<>(null);

	}

	/**
	 * Set the span count and remember it for later recalculation.
	 *
	 * @param newSpanCount New span count to use
	 */
	@Override
	public void setSpanCount(int newSpanCount) {

		super.setSpanCount(newSpanCount);

		this.spanCount = newSpanCount;

	}

	/**
	 * Saves the RecyclerView, so we can measure it's width in {@link #calculateSpanCount(int)}
	 *
	 * @param view RecyclerView being measured
	 */
	@Override
	public void onAttachedToWindow(RecyclerView view) {

		super.onAttachedToWindow(view);

		viewRef = new WeakReference<>(view);

		// The initial count is the minimum and divisor here, so attaching again gives the same count.
		setSpanCount(calculateSpanCount(initialSpanCount));

	}

	/**
	 * Drops the RecyclerView reference
	 *
	 * @param view     RecyclerView associated with this LayoutManager.
	 * @param recycler Recycler to use for fetching potentially cached views for a
	 *                 position
	 */
	@Override
	public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {

		super.onDetachedFromWindow(view, recycler);

		viewRef = new WeakReference<>(null);

	}

	/**
	 * Determine span count based on RecyclerView's width and the screen width.
	 *
	 * @param minSpanCount Minimum span count acceptable.
	 * @return Span count.
	 */
	protected final int calculateSpanCount(int minSpanCount) {

		int spanCount = minSpanCount;

		// Get the RecyclerView.

		RecyclerView recyclerView = viewRef.get();

		if( recyclerView == null ) {

			return spanCount;

		} else if( recyclerView.getWidth() == 0 ) {

			// Width not known yet: keep the current span count and recalculate it
			// in the onGlobalLayout method of a global layout listener.

			recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountLayoutListener(recyclerView));

			return spanCount;

		}

		// Only adapt the span count on tablets.

		Context context = recyclerView.getContext();

		if( ScreenUtils.isTablet(context) ) {

			int recyclerViewWidth = recyclerView.getWidth();
			// Example: screen 1200, 3 columns, view 2000 wide gives a target column width of 400.
			// Trying 3, 4, 5 and 6 columns gives widths 666, 500, 400 and 333, so the result is 5.
			int idealColumnWidth = ScreenUtils.getScreenWidth(context) / spanCount;
			int bestSpanCount = spanCount;
			int lastDiff = Integer.MAX_VALUE;
			int bestDiff = Integer.MAX_VALUE;

			// At most nine counts are tried, from spanCount to spanCount + 8.
			for( int count = 0; count < 9; count++ ) {

				int thisSpanCount = spanCount + count;
				int thisDiff = Math.abs(( recyclerViewWidth / thisSpanCount ) - idealColumnWidth);

				if( thisDiff < bestDiff ) {

					bestDiff = thisDiff;
					bestSpanCount = thisSpanCount;

				} else if( thisDiff > lastDiff  ) {

					// Difference is growing again, no need to continue.

					return bestSpanCount;

				}

				lastDiff = thisDiff;

			}

			spanCount = bestSpanCount;

		}

		return spanCount;

	}

	protected final class SpanCountLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

		private RecyclerView recyclerView;

		public SpanCountLayoutListener(RecyclerView recyclerView) {

			this.recyclerView = recyclerView;

		}

		@SuppressWarnings("deprecation")
		@Override
		public final void onGlobalLayout() {

			// Remove this observer (use replacement of deprecated method for API level 16 onwards).

			if( Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ) {

				recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);

			} else {

				recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

			}

			// Determine the layout's span count now that at least it's width is fixed.

			GridLayoutManager layoutManager = (GridLayoutManager) this.recyclerView.getLayoutManager();

			// Uses the outer viewRef and assumes the RecyclerView's layout manager is a
			// GridLayoutManager. If the width is still zero, another listener is added.
			layoutManager.setSpanCount(calculateSpanCount(initialSpanCount));

		}

	}

}
