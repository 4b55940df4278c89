/*
 * Everything hangs on handleTop: during a drag it is the finger's dragTop, otherwise openTop or
 * closedTop by the opened flag, and both onMeasure and onLayout read it, so each change to
 * dragTop, opened or topOffset is followed by requestLayout. Touches go through drag from both
 * onInterceptTouchEvent and onTouchEvent, so a drag that starts over a child button still moves
 * the drawer. open and close set visibility and relayout on every call but notify their listener
 * only when opened flips.
 */
package com.ralvono.view.chat;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * Drawer at the bottom of the chat screen. Its handle (android:handle, the chat bar) rests on the
 * bottom edge while closed; opened, the handle sits at topOffset and the content (android:content,
 * the sticker, attach and voice panels) fills the space below it, where the keyboard was. Dragging
 * the handle moves it; on release it opens or closes, whichever end is nearer.
 */
public class CusKeyboardWidget extends ViewGroup {
	public boolean opened = false;
	/**
	 * When false the opened handle goes to the very top, 0, and topOffset is ignored.
	 */
	public boolean useTopOffset = false;

	private int topOffset;
	private int handleId, contentId;
	private View handle, content;
	private OnDrawerOpenListener openListener;
	private OnDrawerCloseListener closeListener;
	private OnDrawerScrollListener scrollListener;

	/**
	 * Pixels the finger must move past before a press on the handle turns into a drag; shorter
	 * moves stay taps for the handle's children.
	 */
	private final int touchSlop;
	private boolean tracking;
	private int downY, downTop;
	/** Handle top while the user drags it; -1 otherwise. */
	private int dragTop = -1;

	public CusKeyboardWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.handle, android.R.attr.content });
		handleId = a.getResourceId(0, 0);
		contentId = a.getResourceId(1, 0);
		a.recycle();
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		handle = findViewById(handleId);
		content = findViewById(contentId);
		// opened starts false, so the content begins hidden and takes no room.
		content.setVisibility(opened ? View.VISIBLE : View.GONE);
	}

	public void setTopOffset(int topOffset) {
		this.topOffset = topOffset;
		requestLayout();
	}

	public void open() {
		content.setVisibility(View.VISIBLE);
		requestLayout();
		if (!opened) {
			opened = true;
			if (openListener != null) openListener.onDrawerOpened();
		}
	}

	public void close() {
		content.setVisibility(View.GONE);
		requestLayout();
		if (opened) {
			opened = false;
			if (closeListener != null) closeListener.onDrawerClosed();
		}
	}

	public void setOnDrawerOpenListener(OnDrawerOpenListener listener) {
		openListener = listener;
	}

	public void setOnDrawerCloseListener(OnDrawerCloseListener listener) {
		closeListener = listener;
	}

	public void setOnDrawerScrollListener(OnDrawerScrollListener listener) {
		scrollListener = listener;
	}

	private int closedTop() {
		// Handle bottom on the widget's bottom edge: height 1000 with a 120 px handle gives 880.
		return getMeasuredHeight() - handle.getMeasuredHeight();
	}

	private int openTop() {
		// Kept within 0 to closedTop: topOffset 1200 against closedTop 880 gives 880, a negative
		// offset gives 0.
		return Math.max(0, Math.min(useTopOffset ? topOffset : 0, closedTop()));
	}

	private int handleTop() {
		if (dragTop >= 0) return dragTop;
		return opened ? openTop() : closedTop();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(width, height);
		// The handle is measured first because the content height below depends on it.
		measureChild(handle, widthMeasureSpec, heightMeasureSpec);
		// Content takes what is left under the handle: height 1000, handle 120, top 300 gives 580;
		// closed gives 0.
		int contentHeight = Math.max(0, height - handleTop() - handle.getMeasuredHeight());
		content.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.EXACTLY));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int top = handleTop();
		handle.layout(0, top, handle.getMeasuredWidth(), top + handle.getMeasuredHeight());
		content.layout(0, handle.getBottom(), content.getMeasuredWidth(), handle.getBottom() + content.getMeasuredHeight());
	}

	/** Returns true while the handle is being dragged. */
	private boolean drag(MotionEvent ev) {
		int y = (int) ev.getY();
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				// Only a press within the handle's rows can start a drag; y is in this view's
				// coordinates.
				tracking = y >= handle.getTop() && y < handle.getBottom();
				downY = y;
				downTop = handle.getTop();
				break;
			case MotionEvent.ACTION_MOVE:
				// Runs once per drag, as dragTop is then non-negative; the content is shown so it
				// appears while being dragged.
				if (tracking && dragTop < 0 && Math.abs(y - downY) > touchSlop) {
					dragTop = downTop;
					content.setVisibility(View.VISIBLE);
					if (scrollListener != null) scrollListener.onDrawerScrolled();
				}
				if (dragTop >= 0) {
					// Follows the finger relative to where the handle started, clamped between the
					// open and closed positions.
					dragTop = Math.max(openTop(), Math.min(closedTop(), downTop + y - downY));
					requestLayout();
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				tracking = false;
				if (dragTop >= 0) {
					// Midpoint rule: openTop 300 and closedTop 880 give 590, so releasing at 500
					// opens.
					boolean open = dragTop < (openTop() + closedTop()) / 2;
					// Cleared before open or close so the layout they request uses the opened
					// flag, not the finger.
					dragTop = -1;
					if (open) open(); else close();
					return true;
				}
				break;
		}
		return dragTop >= 0;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return drag(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Returning true while tracking keeps the MOVE events coming after a press on the handle
		// that no child took.
		return drag(ev) || tracking;
	}

	public interface OnDrawerOpenListener {
		void onDrawerOpened();
	}

	public interface OnDrawerCloseListener {
		void onDrawerClosed();
	}

	public interface OnDrawerScrollListener {
		void onDrawerScrolled();
	}
}
