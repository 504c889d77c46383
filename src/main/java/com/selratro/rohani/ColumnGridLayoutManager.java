package com.selratro.rohani;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A RecyclerView custom layout manager.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

	/**
	 * A weak reference keeps the view collectable. It holds null while the manager is detached.
	 */
	protected WeakReference<RecyclerView> recyclerRef = new WeakReference<>(null);

	public ColumnGridLayoutManager(Context context, int columns) {
		super(context, columns);
	}

	/**
	 * When user rotate the device to landscape mode, he expects more items per row horizontally
	 * Here we want to determine number of items per row on each orientation, independently, so
	 * that the items would be displayed evenly across horizontal space.
	 * @param spanCount initial number of items per row
	 * @return The number of items per row, depending on orientation
	 */
	protected final int computeSpanCount(int spanCount) {
		final RecyclerView recyclerView = recyclerRef.get();
		if (recyclerView == null) {
			return spanCount;
		} else if (recyclerView.getWidth() == 0) {
			// The width is 0 before the first layout, so the count is recomputed once layout has
			// happened.
			recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ColumnLayoutListener(recyclerView));
			return spanCount;
		}
		Context context = recyclerView.getContext();
		int recyclerWidth = recyclerView.getWidth();
		int deltaMin = Integer.MAX_VALUE;
		int deltaPrev = Integer.MAX_VALUE;
		// Until the change in diff is growing, we try different target span counts
		int bestRes = spanCount;
		int tries = 9; // number of span counts tried, starting at the initial one
		if(DisplayUtils.isLandscape(context)) {
			// The window's width in portrait is its height in landscape.
			int windowWidth = DisplayUtils.getWindowHeight(context);
			// For example, a 2000 x 1000 window and spanCount 4 give targetWidth 250. With
			// recyclerWidth 1800, n=7 gives 257 (diff 7) and n=8 gives 225 (diff 25 > 7), so the
			// loop stops and 7 is kept.
			int targetWidth = windowWidth / spanCount; // item width the initial span count gives across the portrait window
			for (int i = 0; i < tries; i++) {
				int candidateCount = i + spanCount;
				int itemWidth = recyclerWidth / candidateCount;
				int diff = Math.abs(itemWidth - targetWidth);
				if (diff < deltaMin) {
					deltaMin = diff;
					bestRes = candidateCount;
				} else if (diff > deltaPrev) {
					break;
				}
				// else we continue until it begins to grow
				deltaPrev = diff;
			}
		}
		// In portrait, bestRes stays at the passed count.
		return bestRes;
	}

	@Override
	public void onAttachedToWindow(RecyclerView view) {
		super.onAttachedToWindow(view);
		this.recyclerRef = new WeakReference<>(view);
		this.setSpanCount(computeSpanCount(spanCount));
	}

	@Override
	public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
		super.onDetachedFromWindow(view, recycler);
		this.recyclerRef = new WeakReference<>(null);
	}

	@Override
	public void setSpanCount(int count) {
		super.setSpanCount(count);
		// The field mirrors the last applied count, and computeSpanCount starts from it.
		this.spanCount = count;
	}

	protected int spanCount;

	protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

		private RecyclerView recyclerView;

		public ColumnLayoutListener(RecyclerView recyclerView) {
			this.recyclerView = recyclerView;
		}

		@Override
		public final void onGlobalLayout() {
			// removeOnGlobalLayoutListener exists only from API 16. Older versions have
			// removeGlobalOnLayoutListener.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			} else {
				// The listener removes itself first, so it runs once even though setSpanCount
				// triggers another layout.
				recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
			((GridLayoutManager) this.recyclerView.getLayoutManager()).setSpanCount(computeSpanCount(spanCount));
		}

	}
}
