package com.mivorio.dev205396.app218525;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

/**
 * Wraps a scrolling view whose top holds a PullToRefreshHeader. Pulling down while the view is
 * scrolled to its top uncovers the header; released far enough, it shows the refreshing state and
 * the listener is called, until onRefreshComplete hides the header again.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {
	public interface OnRefreshListener {
		void onRefresh();
	}

	private static final int PULL_TO_REFRESH = 0;
	private static final int RELEASE_TO_REFRESH = 1;
	private static final int REFRESHING = 2;

	private final PullToRefreshHeader header;
	/** Holds the header; its top padding uncovers as much of the header as is pulled. */
	final LinearLayout headerLayout;
	private final T refreshableView;
	private final int touchSlop;
	private final int headerHeight;
	private int state = PULL_TO_REFRESH;
	private float downY;
	private boolean dragging = false;
	private OnRefreshListener onRefreshListener;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		header = new PullToRefreshHeader(context, 1, context.getString(R.string.pull_to_refresh_release_label),
				context.getString(R.string.pull_to_refresh_pull_label),
				context.getString(R.string.pull_to_refresh_refreshing_label));
		header.showPullState();
		header.measure(0, 0);
		headerHeight = header.getMeasuredHeight();
		headerLayout = new LinearLayout(context);
		headerLayout.addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		setHeaderTop(-headerHeight);
		refreshableView = createRefreshableView(context, attrs);
		addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/** Creates the scrolling view and places the header at its top. */
	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/** True when the view shows its very top, where a pull starts. */
	protected abstract boolean isReadyForPull();

	public final T getRefreshableView() {
		return refreshableView;
	}

	public final void setOnRefreshListener(OnRefreshListener listener) {
		onRefreshListener = listener;
	}

	/** Shows the refreshing header without calling the listener. */
	public final void setRefreshing() {
		state = REFRESHING;
		header.showRefreshingState();
		setHeaderTop(0);
	}

	public final void onRefreshComplete() {
		state = PULL_TO_REFRESH;
		header.showPullState();
		setHeaderTop(-headerHeight);
	}

	private void setHeaderTop(int top) {
		headerLayout.setPadding(0, top, 0, 0);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (state == REFRESHING) {
			return false;
		}
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			downY = event.getY();
			dragging = false;
		} else if (event.getAction() == MotionEvent.ACTION_MOVE && event.getY() - downY > touchSlop && isReadyForPull()) {
			dragging = true;
		}
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				downY = event.getY();
				return state != REFRESHING && isReadyForPull();
			case MotionEvent.ACTION_MOVE:
				if (state == REFRESHING) {
					return false;
				}
				dragging = true;
				int pulled = (int) Math.max(0, event.getY() - downY) / 2;
				setHeaderTop(pulled - headerHeight);
				if (state == PULL_TO_REFRESH && pulled > headerHeight) {
					state = RELEASE_TO_REFRESH;
					header.showReleaseState();
				} else if (state == RELEASE_TO_REFRESH && pulled <= headerHeight) {
					state = PULL_TO_REFRESH;
					header.flipBackToPull();
				}
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (!dragging) {
					return false;
				}
				dragging = false;
				if (state == RELEASE_TO_REFRESH) {
					setRefreshing();
					if (onRefreshListener != null) {
						onRefreshListener.onRefresh();
					}
				} else if (state == PULL_TO_REFRESH) {
					setHeaderTop(-headerHeight);
				}
				return true;
			default:
				return false;
		}
	}
}
