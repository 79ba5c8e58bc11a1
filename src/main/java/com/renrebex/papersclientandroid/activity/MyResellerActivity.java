/*
 * Shows a web page for the current user in a WebView and lets the page's script open the reseller
 * list. initWeb configures the view, fills the username into the URL template, shows a waiting
 * dialog and loads the page. The page finishing or failing closes the dialog. The script calls
 * showReseller on the object registered as "Reseller" to pass a level to ResellerListActivity.
 */
package com.renrebex.papersclientandroid.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.renrebex.papersclientandroid.R;
import com.renrebex.papersclientandroid.modle.User;
import com.renrebex.papersclientandroid.operation.BaseOperation;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.text.MessageFormat;

/**
 * 我的人气<br>
 * <br>
 * 类名称：MyResellerActivity<br>
 */
public class MyResellerActivity extends BaseActivity {

    /** 页面web */
    @ViewInject(R.id.web_common)
    private WebView mWbRule;

    /** 用户页面URL */
    private String mUrl = BaseOperation.ROOT_URL + "user/myFame&username={0}";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.common_web);
	super.initBaseView();
	// Injection runs after initBaseView here; mWbRule is first used in initWeb, after injection.
	ViewUtils.inject(this);
	mTvTitle.setText("我的人气");

	initWeb();
    }

    /***
     * 初始化web
     */
    @SuppressLint("JavascriptInterface")
    private void initWeb() {

	WebSettings web = mWbRule.getSettings();
	// 内置放大缩小控件
	web.setBuiltInZoomControls(true);
	web.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
	web.setUseWideViewPort(true);
	web.setLoadWithOverviewMode(true);
	web.setDefaultTextEncodingName("utf-8");
	web.setSavePassword(true);
	web.setSaveFormData(true);
	// 支持js
	web.setJavaScriptEnabled(true);

	// Page JavaScript reaches this object under the name "Reseller".
	mWbRule.addJavascriptInterface(new JSInvokeClass(), "Reseller");

	mWbRule.setWebViewClient(new WebViewClient() {
	    // Returning true keeps link clicks inside the page from navigating, so only the URL loaded
	    // below is shown.
	    @Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// 拦截页面内跳转
		return true;
	    }

	    @Override
	    public void onReceivedError(WebView view, int errorCode,
		    String description, String failingUrl) {
		// Both error and finish close the waiting dialog opened before loadUrl, so it does not
		// stay open when loading fails.
		stopCusDialog();
	    }

	    @Override
	    public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		stopCusDialog();
	    }
	});

	String username = "";

	if (User.getCurrentUser() != null) {
	    username = User.getCurrentUser().getUsername();
	}
	// {0} is replaced by the username, or by an empty string when no one is logged in, giving a
	// URL ending "username="; mUrl keeps the result, so no placeholder is left afterwards.
	mUrl = MessageFormat.format(mUrl, username);
	Log.e("QrUrl", mUrl);
	waittingDialog();
	mWbRule.loadUrl(mUrl);
    }

    class JSInvokeClass {

	public void JSInvokeClass() {
	}

	/**
	 * Called by page JavaScript on the WebView's bridge thread, not the UI thread; the level
	 * string is passed on as the "level" extra.
	 */
	@JavascriptInterface
	public void showReseller(String level) {

	    Log.d("JS", level);

	    Bundle bundle = new Bundle();
	    bundle.putString("level", level);
	    openActivity(ResellerListActivity.class, bundle);
	}
    }
}
