/*
 * Extends ListView with a header whose height follows the finger's pull and a footer whose tap or
 * reach starts loading more, and reports both to an IXListViewListener. onTouchEvent tracks the
 * last raw y and grows or shrinks the header while the list is at its top. On release it starts a
 * refresh if the header stands taller than its text's declared height, and the caller ends the
 * refresh with stopRefresh. Load-more runs only when it is enabled and is neither already loading
 * nor marked as having no more, and the caller ends it with stopLoadMore.
 */
package com.quasarix.mm.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.quasarix.mm.R;

/**
 * A ListView with a pull-down header (pulled past its height and let go, it refreshes) and a
 * load-more footer (a tap on it, or scrolling to it, loads more, until showNoMore; stopLoadMore
 * allows it again).
 */
public class XListView extends ListView implements AbsListView.OnScrollListener {
	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}

	/** The pull moves the header by the finger's distance divided by this. */
	private static final float PULL_RATIO = 1.8f;

	private IXListViewListener mListener;
	private View mHeaderWrap;
	private TextView mHeaderTxt;
	/**
	 * The declared height of the header text, read once: a pull past it arms the refresh, and a
	 * running refresh holds the header at this height.
	 */
	private int mHeaderHeight;
	private TextView mFooterTxt;
	/**
	 * A value of -1 means no gesture is being tracked.
	 */
	private float mLastY = -1;
	/**
	 * Kept from onScrollStateChanged so onScroll can tell a scroll by the user from a layout pass.
	 */
	private int mScrollState = SCROLL_STATE_IDLE;
	private boolean isPullRefreshing = false;
	private boolean isPullLoadEnable = false;
	private boolean isPullLoading = false;
	private boolean isNoMore = false;

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = LayoutInflater.from(context);

		View header = inflater.inflate(R.layout.xlistview_header, this, false);
		mHeaderWrap = header.findViewById(R.id.xlistview_header_wrap);
		mHeaderTxt = (TextView) header.findViewById(R.id.xlistview_header_txt);
		mHeaderHeight = mHeaderTxt.getLayoutParams().height;
		addHeaderView(header);

		View footer = inflater.inflate(R.layout.xlistview_footer, this, false);
		mFooterTxt = (TextView) footer.findViewById(R.id.xlistview_footer_txt);
		mFooterTxt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		addFooterView(footer);
		// The footer starts hidden, with load-more off, until a caller enables it.
		setPullLoadEnable(false);

		setOnScrollListener(this);
	}

	public void setXListViewListener(IXListViewListener listener) {
		mListener = listener;
	}

	public void setPullLoadEnable(boolean enable) {
		isPullLoadEnable = enable;
		mFooterTxt.setVisibility(enable ? View.VISIBLE : View.GONE);
		mFooterTxt.setText(R.string.xlistview_footer_hint_normal);
	}

	public void stopRefresh() {
		isPullRefreshing = false;
		mHeaderTxt.setText(R.string.xlistview_header_hint_normal);
		setHeaderHeight(0);
	}

	public void stopLoadMore() {
		isPullLoading = false;
		isNoMore = false;
		mFooterTxt.setText(R.string.xlistview_footer_hint_normal);
	}

	public void showNoMore() {
		isNoMore = true;
		mFooterTxt.setText(R.string.tip_load_data_nomore);
	}

	private int getHeaderHeight() {
		return mHeaderWrap.getLayoutParams().height;
	}

	private void setHeaderHeight(int height) {
		ViewGroup.LayoutParams lp = mHeaderWrap.getLayoutParams();
		// Clamped at zero so a fast upward drag cannot give a negative height.
		lp.height = Math.max(height, 0);
		mHeaderWrap.setLayoutParams(lp);
	}

	private void startLoadMore() {
		if (!isPullLoadEnable || isPullLoading || isNoMore) {
			return;
		}
		isPullLoading = true;
		mFooterTxt.setText(R.string.tip_loading);
		if (mListener != null) {
			mListener.onLoadMore();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// The list may have handed the down event to a row, so the first event seen starts the pull.
		if (mLastY == -1) {
			mLastY = ev.getRawY();
		}
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				mLastY = ev.getRawY();
				break;
			case MotionEvent.ACTION_MOVE:
				float deltaY = ev.getRawY() - mLastY;
				mLastY = ev.getRawY();
				// Once the header shows, upward moves count as well, so a pull can be taken back
				// before release.
				if (getFirstVisiblePosition() == 0 && (getHeaderHeight() > 0 || deltaY > 0)) {
					// For example, a finger moving 90 px down grows the header by 50 px.
					setHeaderHeight(getHeaderHeight() + (int) (deltaY / PULL_RATIO));
					if (!isPullRefreshing) {
						mHeaderTxt.setText(getHeaderHeight() > mHeaderHeight
								? R.string.xlistview_header_hint_ready : R.string.xlistview_header_hint_normal);
					}
					// Keeps the list pinned at the top, so the growing header pushes the rows down
					// instead of scrolling them.
					setSelection(0);
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				mLastY = -1;
				if (getFirstVisiblePosition() == 0) {
					// A refresh that is already running is not started again, but the header still
					// returns to its held height.
					if (!isPullRefreshing && getHeaderHeight() > mHeaderHeight) {
						isPullRefreshing = true;
						mHeaderTxt.setText(R.string.tip_loading);
						if (mListener != null) {
							mListener.onRefresh();
						}
					}
					// With no refresh running, the header collapses fully.
					setHeaderHeight(isPullRefreshing ? mHeaderHeight : 0);
				}
				break;
		}
		return super.onTouchEvent(ev);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		mScrollState = scrollState;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Only a scroll by the user loads more, not the layout after new rows arrive.
		if (mScrollState != SCROLL_STATE_IDLE && firstVisibleItem + visibleItemCount >= totalItemCount) {
			startLoadMore();
		}
	}
}
