/*
 * Opens the current user's points page in a WebView, with the username filled into the URL by
 * MessageFormat. The waiting dialog stays up until the page finishes loading, and taps on links
 * inside the page do nothing.
 */
package com.renrebex.papersclientandroid.activity;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.renrebex.papersclientandroid.R;
import com.renrebex.papersclientandroid.modle.User;
import com.renrebex.papersclientandroid.operation.BaseOperation;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.text.MessageFormat;

/**
 * 我的积分: the points page of the current user.
 */
public class MyBonusActivity extends BaseActivity {

	@ViewInject(R.id.web_common)
	private WebView mWbBonus;

	/**
	 * {0} is the slot that MessageFormat fills with the username.
	 */
	private String mUrl = BaseOperation.ROOT_URL + "user/myBonus&username={0}";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.common_web);
		super.initBaseView();
		ViewUtils.inject(this);
		mTvTitle.setText("我的积分");
		mWbBonus.setWebViewClient(new WebViewClient() {
			// 拦截页面内跳转
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true without loading keeps the page where it is.
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				stopCusDialog();
			}
		});
		waittingDialog();
		// Needs a signed-in user, as the result of getCurrentUser is used directly.
		mWbBonus.loadUrl(MessageFormat.format(mUrl, User.getCurrentUser().getUsername()));
	}
}
