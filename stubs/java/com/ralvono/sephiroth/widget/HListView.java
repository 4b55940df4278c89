package com.ralvono.sephiroth.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

/**
 * Stand-in for a horizontal list view that no registry serves. Only what the project calls:
 * a row of the adapter's views, rebuilt when its data changes, and scrolling to an item.
 * It makes one view per item (no recycling); the lists shown in it are short.
 */
public class HListView extends HorizontalScrollView {
	private final LinearLayout row;
	private ListAdapter adapter;
	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			fill();
		}

		@Override
		public void onInvalidated() {
			fill();
		}
	};

	public HListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		row = new LinearLayout(context);
		row.setOrientation(LinearLayout.HORIZONTAL);
		addView(row);
	}

	public void setAdapter(ListAdapter adapter) {
		if (this.adapter != null) this.adapter.unregisterDataSetObserver(observer);
		this.adapter = adapter;
		if (adapter != null) adapter.registerDataSetObserver(observer);
		fill();
	}

	private void fill() {
		row.removeAllViews();
		for (int i = 0; i < getCount(); i++) {
			row.addView(adapter.getView(i, null, row));
		}
	}

	public int getCount() {
		return adapter == null ? 0 : adapter.getCount();
	}

	/** Runs after the next layout, so an item just added has its place. */
	public void smoothScrollToPosition(final int position) {
		post(new Runnable() {
			@Override
			public void run() {
				if (position >= 0 && position < row.getChildCount()) {
					smoothScrollTo(row.getChildAt(position).getLeft(), 0);
				}
			}
		});
	}
}
