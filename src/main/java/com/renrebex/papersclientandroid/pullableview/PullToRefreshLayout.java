/*
 * Moves its three children together by one offset: dragging the content down past the head's
 * height, or up past the foot's height, arms a refresh or a load, and releasing starts it and
 * calls the listener. dispatchTouchEvent changes offset and state while a finger is down, onLayout
 * places the children from the offset, and the mBack runnable animates the offset back on the main
 * thread after release. The caller ends the work with refreshFinish or loadmoreFinish.
 */
package com.renrebex.papersclientandroid.pullableview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renrebex.papersclientandroid.R;

/**
 * 下拉刷新、上拉加载的布局. Children in XML: the head (refresh_head) first, then the content (a
 * view implementing Pullable), then the foot (load_more). The head sits above the content and the
 * foot below it; pulling moves all three by mOffset (> 0 pulled down, < 0 pulled up).
 */
public class PullToRefreshLayout extends RelativeLayout {
	/**
	 * Any result other than SUCCEED is shown as a failure.
	 */
	public static final int SUCCEED = 0;
	public static final int FAIL = 1;

	// 状态: 初始, 释放刷新, 正在刷新, 释放加载, 正在加载, 显示结果
	private static final int INIT = 0, RELEASE_TO_REFRESH = 1, REFRESHING = 2, RELEASE_TO_LOAD = 3,
			LOADING = 4, DONE = 5;
	/** How long the result (succeed / fail) stays shown before the layout returns to rest. */
	private static final int RESULT_SHOW_MS = 500;

	private int mState = INIT;
	private OnRefreshListener mListener;
	private float mOffset = 0;
	private float mLastY;
	/**
	 * mTouching pauses mBack while a finger is down; mSkipMove drops the next move after a pointer
	 * change; mChildCancelled makes children get only one cancel per gesture.
	 */
	private boolean mTouching, mSkipMove, mChildCancelled;
	/**
	 * Uptime in milliseconds until which the DONE result stays in place before the views move.
	 */
	private long mDoneUntil;

	private View mHeadView, mContentView, mFootView;
	private View mPullView, mRefreshingView, mPullUpView, mLoadingView;
	private TextView mStateText, mLoadStateText;
	private ImageView mStateImage, mLoadStateImage;
	private Animation mReverseAnim, mRotatingAnim;

	private final Handler mHandler = new Handler(Looper.getMainLooper());

	/** Moves the views step by step back to where the state wants them. */
	private final Runnable mBack = new Runnable() {
		@Override
		public void run() {
			// No repost here: releasing the finger calls back() again.
			if (mTouching) {
				return;
			}
			long wait = mDoneUntil - SystemClock.uptimeMillis();
			// In DONE the offset stays put until mDoneUntil, then this same runnable moves it.
			if (mState == DONE && wait > 0) {
				mHandler.postDelayed(this, wait);
				return;
			}
			// Refreshing and loading keep the head or foot in view; every other state rests at 0.
			float target = mState == REFRESHING ? mHeadView.getMeasuredHeight()
					: mState == LOADING ? -mFootView.getMeasuredHeight() : 0;
			float diff = target - mOffset;
			if (Math.abs(diff) <= 2) {
				mOffset = target;
				if (mState == DONE) {
					changeState(INIT);
				}
			} else {
				// Each 10 ms step covers a quarter of the gap, at least 2 px: from 200 toward 0
				// the offset goes 150, 112.5, 84.4 and so on until within 2 px, where it snaps.
				mOffset += Math.signum(diff) * Math.max(2, Math.abs(diff) / 4);
				mHandler.postDelayed(this, 10);
			}
			requestLayout();
		}
	};

	public interface OnRefreshListener {
		void onRefresh(PullToRefreshLayout pullToRefreshLayout);
		void onLoadMore(PullToRefreshLayout pullToRefreshLayout);
	}

	public PullToRefreshLayout(Context context) {
		this(context, null);
	}

	public PullToRefreshLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PullToRefreshLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mReverseAnim = AnimationUtils.loadAnimation(context, R.anim.reverse_anim);
		mRotatingAnim = AnimationUtils.loadAnimation(context, R.anim.rotating);
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		mListener = listener;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Children are taken by index, so the XML order head, content, foot is required; the
		// content is cast to Pullable on each move.
		mHeadView = getChildAt(0);
		mContentView = getChildAt(1);
		mFootView = getChildAt(2);
		mPullView = mHeadView.findViewById(R.id.pull_icon);
		mRefreshingView = mHeadView.findViewById(R.id.refreshing_icon);
		mStateText = (TextView) mHeadView.findViewById(R.id.state_tv);
		mStateImage = (ImageView) mHeadView.findViewById(R.id.state_iv);
		mPullUpView = mFootView.findViewById(R.id.pullup_icon);
		mLoadingView = mFootView.findViewById(R.id.loading_icon);
		mLoadStateText = (TextView) mFootView.findViewById(R.id.loadstate_tv);
		mLoadStateImage = (ImageView) mFootView.findViewById(R.id.loadstate_iv);
	}

	private void changeState(int to) {
		// Returning early on an unchanged state keeps each move event from restarting the arrow
		// animation.
		if (mState == to) {
			return;
		}
		mState = to;
		switch (to) {
		case INIT:
			mStateImage.setVisibility(View.GONE);
			mStateText.setText(R.string.pull_to_refresh);
			mPullView.clearAnimation();
			mPullView.setVisibility(View.VISIBLE);
			mLoadStateImage.setVisibility(View.GONE);
			mLoadStateText.setText(R.string.pullup_to_load);
			mPullUpView.clearAnimation();
			mPullUpView.setVisibility(View.VISIBLE);
			break;
		case RELEASE_TO_REFRESH:
			mStateText.setText(R.string.release_to_refresh);
			mPullView.startAnimation(mReverseAnim);
			break;
		case REFRESHING:
			mPullView.clearAnimation();
			mPullView.setVisibility(View.INVISIBLE);
			mRefreshingView.setVisibility(View.VISIBLE);
			mRefreshingView.startAnimation(mRotatingAnim);
			mStateText.setText(R.string.refreshing);
			break;
		case RELEASE_TO_LOAD:
			mLoadStateText.setText(R.string.release_to_load);
			mPullUpView.startAnimation(mReverseAnim);
			break;
		case LOADING:
			mPullUpView.clearAnimation();
			mPullUpView.setVisibility(View.INVISIBLE);
			mLoadingView.setVisibility(View.VISIBLE);
			mLoadingView.startAnimation(mRotatingAnim);
			mLoadStateText.setText(R.string.loading);
			break;
		}
	}

	/** Ends a refresh in progress (no-op otherwise), shows the result, then returns to rest. */
	public void refreshFinish(int result) {
		if (mState == REFRESHING) {
			finish(mRefreshingView, mStateImage, mStateText, result == SUCCEED,
					R.drawable.refresh_succeed, R.drawable.refresh_failed, R.string.refresh_succeed, R.string.refresh_fail);
		}
	}

	/** Ends a load in progress (no-op otherwise), shows the result, then returns to rest. */
	public void loadmoreFinish(int result) {
		if (mState == LOADING) {
			finish(mLoadingView, mLoadStateImage, mLoadStateText, result == SUCCEED,
					R.drawable.load_succeed, R.drawable.load_failed, R.string.load_succeed, R.string.load_fail);
		}
	}

	/** Ends whichever of refresh and load more is in progress as succeeded. */
	public void refreshHeadOrFinish() {
		// Only one of the two can match the single state; after refreshFinish sets DONE the load
		// call does nothing.
		refreshFinish(SUCCEED);
		loadmoreFinish(SUCCEED);
	}

	private void finish(View spinner, ImageView stateImage, TextView stateText, boolean ok,
			int okImage, int failImage, int okText, int failText) {
		spinner.clearAnimation();
		spinner.setVisibility(View.GONE);
		stateImage.setVisibility(View.VISIBLE);
		stateImage.setImageResource(ok ? okImage : failImage);
		stateText.setText(ok ? okText : failText);
		// DONE is set directly because changeState has no DONE case; the result text and image
		// stay until mBack returns to INIT.
		mState = DONE;
		mDoneUntil = SystemClock.uptimeMillis() + RESULT_SHOW_MS;
		back();
	}

	private void back() {
		// Removing first keeps two copies of the runnable from stepping the offset at once.
		mHandler.removeCallbacks(mBack);
		mHandler.post(mBack);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getY();
			mTouching = true;
			mChildCancelled = false;
			// Stopping the animation lets the finger catch the views where they are.
			mHandler.removeCallbacks(mBack);
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
		case MotionEvent.ACTION_POINTER_UP:
			// 多指时下一次移动只重新记录位置，避免跳动
			mSkipMove = true;
			break;
		case MotionEvent.ACTION_MOVE:
			float dy = (ev.getY() - mLastY) / 2; // 拉动阻力
			// The position is updated even on a skipped move, so the next delta starts from the
			// new finger.
			mLastY = ev.getY();
			if (mSkipMove) {
				mSkipMove = false;
				break;
			}
			Pullable pullable = (Pullable) mContentView;
			// A pull starts only at offset 0 and only in INIT or the matching busy state; once the
			// offset is nonzero, every move stays in that side's branch.
			if (mOffset > 0 || (mOffset == 0 && dy > 0 && (mState == INIT || mState == REFRESHING)
					&& pullable.canPullDown())) {
				// Clamped to 0..layout height, so a pull down never crosses to the pull-up side.
				mOffset = Math.max(0, Math.min(getMeasuredHeight(), mOffset + dy));
				if (mState == INIT || mState == RELEASE_TO_REFRESH) {
					// With a 100 px head, an offset of 120 arms a refresh and moving back to 80
					// disarms it; other states are left as they are.
					changeState(mOffset >= mHeadView.getMeasuredHeight() ? RELEASE_TO_REFRESH : INIT);
				}
			} else if (mOffset < 0 || (mOffset == 0 && dy < 0 && (mState == INIT || mState == LOADING)
					&& pullable.canPullUp())) {
				mOffset = Math.min(0, Math.max(-getMeasuredHeight(), mOffset + dy));
				if (mState == INIT || mState == RELEASE_TO_LOAD) {
					changeState(-mOffset >= mFootView.getMeasuredHeight() ? RELEASE_TO_LOAD : INIT);
				}
			} else {
				// Neither side applies, so the move goes on to the content, which scrolls
				// normally.
				break;
			}
			requestLayout();
			// 拉动时内容不再处理这次触摸（不滚动、不点击）
			if (!mChildCancelled) {
				mChildCancelled = true;
				MotionEvent cancel = MotionEvent.obtain(ev);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				super.dispatchTouchEvent(cancel);
				cancel.recycle();
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mTouching = false;
			if (mState == RELEASE_TO_REFRESH) {
				changeState(REFRESHING);
				if (mListener != null) {
					mListener.onRefresh(this);
				}
			} else if (mState == RELEASE_TO_LOAD) {
				changeState(LOADING);
				if (mListener != null) {
					mListener.onLoadMore(this);
				}
			}
			back();
			break;
		}
		// Down and up always reach the children, so a tap without a pull still clicks them.
		super.dispatchTouchEvent(ev);
		return true;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Positions ignore the RelativeLayout rules: at offset 0 the head sits just above the top,
		// out of view; at offset -60 the content starts at -60 and the foot begins 60 px above the
		// content's usual bottom.
		int y = (int) mOffset;
		int contentHeight = mContentView.getMeasuredHeight();
		mHeadView.layout(0, y - mHeadView.getMeasuredHeight(), mHeadView.getMeasuredWidth(), y);
		mContentView.layout(0, y, mContentView.getMeasuredWidth(), y + contentHeight);
		mFootView.layout(0, y + contentHeight, mFootView.getMeasuredWidth(),
				y + contentHeight + mFootView.getMeasuredHeight());
	}
}
