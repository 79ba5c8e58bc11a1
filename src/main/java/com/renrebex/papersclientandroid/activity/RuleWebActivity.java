/*
 * Loads the rules page for the device given by the deviceId extra, keeping the waiting dialog up
 * until the page finishes. Links inside the page load normally.
 */
package com.renrebex.papersclientandroid.activity;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.renrebex.papersclientandroid.R;
import com.renrebex.papersclientandroid.operation.BaseOperation;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

/**
 * 取纸规则 of the machine given as the deviceId extra.
 */
public class RuleWebActivity extends BaseActivity {

	@ViewInject(R.id.web_common)
	private WebView mWbRule;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.common_web);
		super.initBaseView();
		ViewUtils.inject(this);
		mTvTitle.setText("取纸规则");
		mWbRule.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				stopCusDialog();
			}
		});
		waittingDialog();
		// A missing extra is appended as the text null.
		mWbRule.loadUrl(BaseOperation.ROOT_URL + "rule/detail&deviceId="
				+ getIntent().getStringExtra("deviceId"));
	}
}
