/*
 * Shared base of the app's screens. Each screen registers itself with AppManager in onCreate and
 * leaves it in onDestroy, after its waiting dialog is closed. Subclasses call initBaseView after
 * setContentView so the title-bar fields exist. They override Succeed, didFail and onBuilderExcute
 * to take the replies of requests and confirm dialogs. The failure paths close the waiting dialog
 * and, if setPullList was called, end the pull-to-refresh list's refresh or load.
 */
package com.renrebex.papersclientandroid.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.renrebex.papersclientandroid.R;
import com.renrebex.papersclientandroid.application.AppManager;
import com.renrebex.papersclientandroid.modle.User;
import com.renrebex.papersclientandroid.operation.BaseOperation;
import com.renrebex.papersclientandroid.pullableview.PullToRefreshLayout;
import com.renrebex.papersclientandroid.tools.ImageUtils;

/**
 * Base of every screen: the shared title bar, the waiting dialog, the confirm dialog and the
 * replies of operations and model calls (Succeed / didFail).
 */
public class BaseActivity extends Activity implements View.OnClickListener {

	protected Button mBtnBack;// 返回
	protected TextView mTvTitle;// 标题
	protected Button mBtnRightOper;// 右侧按钮

	/**
	 * Points to this same activity and is set in onCreate.
	 */
	public BaseActivity mActivity;

	private Dialog mWaitDialog;// 等待框
	private PullToRefreshLayout mPullList;// 下拉刷新列表

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = this;
		AppManager.getAppManager().addActivity(this);
	}

	@Override
	protected void onDestroy() {
		// The dialog is dismissed first so it does not outlive its activity's window.
		stopCusDialog();
		AppManager.getAppManager().removeActivity(this);
		super.onDestroy();
	}

	/** 初始化标题栏 */
	protected void initBaseView() {
		// The layout must have the ids ibtn_back, tv_title and btn_right_operation. Only the back
		// button gets a listener, and a layout without it throws a NullPointerException here.
		mBtnBack = (Button) findViewById(R.id.ibtn_back);
		mTvTitle = (TextView) findViewById(R.id.tv_title);
		mBtnRightOper = (Button) findViewById(R.id.btn_right_operation);
		mBtnBack.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Only the back button is handled; other clicks do nothing unless a subclass overrides
		// this.
		if (v.getId() == R.id.ibtn_back) {
			finish();
		}
	}

	public void openActivity(Class<?> cls) {
		openActivity(cls, null);
	}

	public void openActivity(Class<?> cls, Bundle bundle) {
		Intent intent = new Intent(this, cls);
		// A null bundle starts the activity with no extras.
		if (bundle != null) {
			intent.putExtras(bundle);
		}
		startActivity(intent);
	}

	/** 请求成功, 子类按 key 处理 */
	public void Succeed(String key, Object obj) {
	}

	public void Succeed(String key, Bundle bundle) {
	}

	/** 请求失败或没有更多数据 */
	public void didFail() {
		stopCusDialog();
		// The list is only touched after setPullList has given one.
		if (mPullList != null) {
			mPullList.refreshHeadOrFinish();
		}
	}

	public void didFail(String msg) {
		stopCusDialog();
		if (mPullList != null) {
			// Both the refresh and the load-more are ended as FAIL, whichever of them was running.
			mPullList.refreshFinish(PullToRefreshLayout.FAIL);
			mPullList.loadmoreFinish(PullToRefreshLayout.FAIL);
		}
		// A null or empty message closes the dialog silently, with no toast.
		if (msg != null && !"".equals(msg)) {
			showShortToast(msg);
		}
	}

	public void didFail(BaseOperation baseOper, int code, String msg) {
		// Operation failures drop the operation and code and go through the message-only path.
		didFail(msg);
	}

	protected void setPullList(PullToRefreshLayout pullList) {
		mPullList = pullList;
	}

	/** 确认框, 点击确定时执行 onBuilderExcute() */
	public void setBuilder(String title, String msg, Activity activity) {
		// The dialog is built on the given activity, but a tap on 确定 calls this activity's
		// onBuilderExcute; 取消 just closes it.
		new AlertDialog.Builder(activity).setTitle(title).setMessage(msg)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						onBuilderExcute();
					}
				}).setNegativeButton("取消", null).show();
	}

	protected void onBuilderExcute() {
	}

	public void waittingDialog() {
		// The dialog is built once and reused, and a call while it is showing does nothing.
		if (mWaitDialog == null) {
			mWaitDialog = new Dialog(this, R.style.CustomDialog);
			mWaitDialog.setContentView(R.layout.dialog_layout);
		}
		if (!mWaitDialog.isShowing()) {
			mWaitDialog.show();
		}
	}

	public void stopCusDialog() {
		// May be called when no dialog was ever built or it is already closed.
		if (mWaitDialog != null && mWaitDialog.isShowing()) {
			mWaitDialog.dismiss();
		}
	}

	public void showShortToast(int resId) {
		Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
	}

	public void showShortToast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	public void setImage(String url, ImageView imageView) {
		ImageUtils.imgLoader(this).displayImage(url, imageView);
	}

	public User getCurrentUser() {
		return User.getCurrentUser();
	}
}
