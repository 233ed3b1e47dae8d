/*
 * List wrapper with pull-to-refresh and load-more. Touches are inspected in dispatchTouchEvent
 * before the list sees them. A downward drag that starts while the header row is at the top
 * exposes the header by half the finger distance. Releasing past the header's height calls
 * onRefresh and blocks pulling until RefreshComplete. Footer clicks and scrolling near the end
 * call onMore through fetchMore, which is blocked by mFetchingMore until notifyDidMore. The
 * listener must be set before the user can pull or reach the footer.
 */
package com.solo.pulldown;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.rt.main.R;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 下拉刷新、上拉加载更多的列表。ListView在代码中创建，始终带一行头部(pull_down_head)，
 * 隐藏头部时只收起其内容，所以列表项的position总是比数据下标大一；尾部(pulldown_footer)
 * 不参与列表项点击，点击它(或自动滚到底)加载更多，直到notifyDidMore才允许下一次。
 */
public class PullDownView extends LinearLayout implements AbsListView.OnScrollListener {

	public interface OnPullDownListener {
		void onRefresh();

		void onMore();
	}

	private ListView mListView;
	private LinearLayout mHeader;
	private View mHeadContent;
	private View mHeadArrow;
	private View mHeadProgress;
	private TextView mHeadTips;
	private TextView mHeadLastUpdated;
	private TextView mFooterText;
	private View mFooterLoading;
	private OnPullDownListener mListener;
	private Handler mHandler = new Handler(Looper.getMainLooper());

	/**
	 * Natural height of the header, measured once in the constructor. setPull hides the header
	 * with a top padding of minus this value.
	 */
	private int mHeadHeight;
	private boolean mShowHeader = true;
	private boolean mRefreshing;
	private float mStartY = -1; // 下拉开始处，-1表示没有在下拉
	/**
	 * Currently exposed distance in pixels; values above mHeadHeight mean a release will refresh.
	 */
	private int mPull;
	private boolean mAutoFetchMore;
	/**
	 * How many rows from the end, footer included, must come into view to trigger the automatic
	 * fetch in onScroll.
	 */
	private int mFetchIndex = 1;
	private boolean mFetchingMore;
	/**
	 * Tracked so that onScroll ignores callbacks caused by layout or data changes while the list
	 * is idle.
	 */
	private int mScrollState = SCROLL_STATE_IDLE;

	public PullDownView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mListView = new ListView(context);
		addView(mListView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		LayoutInflater inflater = LayoutInflater.from(context);

		// 头部包在一个LinearLayout里，收起内容后这一行高度为0但仍占一个position
		mHeader = new LinearLayout(context);
		mHeader.addView(inflater.inflate(R.layout.pull_down_head, mHeader, false));
		mHeadContent = mHeader.findViewById(R.id.head_contentLayout);
		mHeadArrow = mHeader.findViewById(R.id.head_arrowImageView);
		mHeadProgress = mHeader.findViewById(R.id.head_progressBar);
		mHeadTips = (TextView) mHeader.findViewById(R.id.head_tipsTextView);
		mHeadLastUpdated = (TextView) mHeader.findViewById(R.id.head_lastUpdatedTextView);
		// Measuring with unspecified specs gives the header's natural height before it is laid
		// out.
		mHeader.measure(0, 0);
		mHeadHeight = mHeader.getMeasuredHeight();
		// Starts collapsed, because setPull(0) sets a top padding of -mHeadHeight.
		resetHeader();
		// Not selectable, so taps on the header row do not reach the item click listener.
		mListView.addHeaderView(mHeader, null, false);

		View footer = inflater.inflate(R.layout.pulldown_footer, mListView, false);
		mFooterText = (TextView) footer.findViewById(R.id.pulldown_footer_text);
		mFooterLoading = footer.findViewById(R.id.pulldown_footer_loading);
		// Both footer parts start hidden. setShowFooter reveals the text, and the loading
		// indicator appears only while a fetch is running.
		mFooterText.setVisibility(GONE);
		mFooterLoading.setVisibility(GONE);
		footer.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				fetchMore();
			}
		});
		mListView.addFooterView(footer, null, false);
		mListView.setOnScrollListener(this);
	}

	public void setOnPullDownListener(OnPullDownListener listener) {
		mListener = listener;
	}

	public ListView getListView() {
		return mListView;
	}

	/** index：最后index行(含尾部)出现时自动加载更多 */
	public void enableAutoFetchMore(boolean enable, int index) {
		mAutoFetchMore = enable;
		mFetchIndex = index;
	}

	public void setShowFooter() {
		mFooterText.setVisibility(VISIBLE);
	}

	public void setShowHeader() {
		mShowHeader = true;
		mHeadContent.setVisibility(VISIBLE);
	}

	/**
	 * Hiding the header also disables pulling, because dispatchTouchEvent checks mShowHeader.
	 */
	public void setHideHeader() {
		mShowHeader = false;
		mHeadContent.setVisibility(GONE);
	}

	/** 加载更多结束：显示text，允许下一次加载；可在任意线程调用 */
	public void notifyDidMore(final String text) {
		// Posted to the main looper because views may only be changed on the main thread, for
		// example when this is called from a network thread.
		mHandler.post(new Runnable() {
			public void run() {
				mFetchingMore = false;
				mFooterText.setText(text);
				mFooterLoading.setVisibility(GONE);
			}
		});
	}

	/** 下拉刷新结束：收起头部 */
	public void RefreshComplete() {
		// Unlike notifyDidMore, this changes views directly, so call it on the main thread.
		resetHeader();
		mHeadLastUpdated.setText("最近更新：" + new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
	}

	private void resetHeader() {
		mRefreshing = false;
		mHeadArrow.setVisibility(VISIBLE);
		mHeadProgress.setVisibility(GONE);
		setPull(0);
	}

	/** 头部露出pull像素，超过头部高度时松开即刷新 */
	private void setPull(int pull) {
		mPull = pull;
		// With mHeadHeight 80, for example: pull 0 gives padding -80 (hidden), pull 40 shows half,
		// and pull 100 gives padding 20 in the release state. Negative pulls clamp to hidden.
		mHeader.setPadding(0, Math.max(pull, 0) - mHeadHeight, 0, 0);
		boolean release = pull > mHeadHeight;
		mHeadTips.setText(release ? "松开即可刷新" : "下拉可以刷新");
		// The arrow flips to signal that releasing now will refresh.
		mHeadArrow.setRotation(release ? 180 : 0);
	}

	private void refresh() {
		mRefreshing = true;
		// Zero padding holds the header fully open. Touches are not tracked until resetHeader
		// clears mRefreshing.
		mHeader.setPadding(0, 0, 0, 0);
		mHeadArrow.setVisibility(GONE);
		mHeadProgress.setVisibility(VISIBLE);
		mHeadTips.setText("正在刷新...");
		mListener.onRefresh();
	}

	private void fetchMore() {
		// Prevents duplicate requests from repeated clicks or scroll callbacks while a fetch is
		// running.
		if (!mFetchingMore) {
			mFetchingMore = true;
			mFooterText.setText("正在加载...");
			mFooterLoading.setVisibility(VISIBLE);
			mListener.onMore();
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (mShowHeader && !mRefreshing) {
			switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_MOVE:
				// A drag starts only on a move while position 0, the header row, is the first
				// visible row. A drag that begins mid-list therefore starts pulling once the list
				// reaches its top.
				if (mStartY < 0 && mListView.getFirstVisiblePosition() == 0) {
					mStartY = ev.getY();
				}
				if (mStartY >= 0) {
					// Half the finger distance; the float difference is cast to int before
					// halving. For example, a 201.6-pixel drag gives 201 / 2 = 100.
					setPull((int) (ev.getY() - mStartY) / 2);
					if (mPull < 0) { // 往回推过了起点，交还给列表滚动
						mStartY = -1;
					}
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// Only a drag in progress decides on release. With mHeadHeight 80, a release at
				// pull 81 refreshes and one at 80 collapses.
				if (mStartY >= 0) {
					mStartY = -1;
					if (mPull > mHeadHeight) {
						refresh();
					} else {
						setPull(0);
					}
				}
				break;
			}
		}
		// Events are always passed on, so the list still receives every touch and can scroll.
		return super.dispatchTouchEvent(ev);
	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {
		mScrollState = scrollState;
	}

	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// 只在用户滚动时触发；头部和尾部之外至少有一行数据
		if (mAutoFetchMore && mScrollState != SCROLL_STATE_IDLE && totalItemCount > 2
				&& firstVisibleItem + visibleItemCount > totalItemCount - mFetchIndex) {
			// For example, a header, 10 data rows and a footer give totalItemCount 12. With
			// mFetchIndex 1, this fires once first plus visible exceeds 11, that is, when the
			// footer is on screen.
			fetchMore();
		}
	}
}
