/*
 * Shows a product detail page in a WebView under the title "商品详情", loading the address passed in
 * the "url" extra. A waiting dialog opens just before loading and closes when the page finishes or
 * a load error is reported, so both callbacks must keep calling stopCusDialog.
 */
package com.renrebex.papersclientandroid.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.renrebex.papersclientandroid.R;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

public class AdvertisementDetailWebActivity extends BaseActivity
{
    @ViewInject(R.id.web_common)
    private WebView mWbRule;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_web);
        super.initBaseView();
        ViewUtils.inject(this);
        mTvTitle.setText("商品详情");
        initWeb();
    }

    @SuppressLint("JavascriptInterface")
    private void initWeb()
    {

        WebSettings web = mWbRule.getSettings();

        web.setBuiltInZoomControls(true);
        web.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        web.setUseWideViewPort(true);
        web.setLoadWithOverviewMode(true);
        web.setDefaultTextEncodingName("utf-8");
        web.setSavePassword(true);
        web.setSaveFormData(true);
        // JavaScript is enabled so scripted detail pages run. Unlike AdvertisementWebActivity, no
        // bridge object is registered here.
        web.setJavaScriptEnabled(true);
        mWbRule.setWebViewClient(new WebViewClient()
        {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view,
                    String url)
            {
                // Returning false keeps every followed link inside this WebView instead of handing
                // it to another app.
                return false;
            }

            @Override
            public void onReceivedError(WebView view,
                    int errorCode, String description, String failingUrl)
            {
                stopCusDialog();
            }

            @Override
            public void onPageFinished(WebView view, String url)
            {
                super.onPageFinished(view, url);

                stopCusDialog();
            }
        });
        waittingDialog();
        mWbRule.loadUrl(getIntent().getStringExtra("url"));
    }

}
