/*
 * Shows the points shop web page from the url extra, with the title bar coloured from the navColor
 * and titleColor extras. Links carrying dbshare or dblogin go to the static creditsListener when
 * one is set, and are not loaded. All other links load inside the WebView.
 */
package com.renrebex.papersclientandroid.activity;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.renrebex.papersclientandroid.R;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

/**
 * 积分商城页面. Share and login links of the shop page go to creditsListener; other links stay in
 * the page.
 */
@SuppressLint("SetJavaScriptEnabled")
public class CreditActivity extends BaseActivity {

	/**
	 * Static, so a listener set before the screen opens is used by every instance. While it is
	 * null, share and login links load like any other link.
	 */
	public static CreditsListener creditsListener;

	@ViewInject(R.id.web_common)
	private WebView mWebView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.common_web);
		super.initBaseView();
		ViewUtils.inject(this);
		mTvTitle.setText("积分商城");
		// 标题栏颜色
		((View) mTvTitle.getParent()).setBackgroundColor(Color.parseColor(getIntent().getStringExtra("navColor")));
		mTvTitle.setTextColor(Color.parseColor(getIntent().getStringExtra("titleColor")));

		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Uri uri = Uri.parse(url);
				// dbshare is checked before dblogin, so a link with both counts as a share.
				if (creditsListener != null && uri.getQueryParameter("dbshare") != null) {
					creditsListener.onShareClick(view, uri.getQueryParameter("shareUrl"),
							uri.getQueryParameter("shareThumbnail"), uri.getQueryParameter("shareTitle"),
							uri.getQueryParameter("shareSubtitle"));
					return true;
				}
				if (creditsListener != null && uri.getQueryParameter("dblogin") != null) {
					creditsListener.onLoginClick(view, url);
					return true;
				}
				// Returning false lets the WebView load the link itself.
				return false;
			}
		});
		mWebView.loadUrl(getIntent().getStringExtra("url"));
	}

	public interface CreditsListener {
		void onShareClick(WebView webView, String url, String image, String title, String subtitle);

		void onLoginClick(WebView webView, String url);
	}
}
