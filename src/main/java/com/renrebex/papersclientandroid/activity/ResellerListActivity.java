/*
 * Shows one distributor level's list as a server web page. The "level" intent extra picks the
 * title and, together with the logged-in username or an empty string, fills the URL template
 * before the WebView loads it. A waiting dialog is shown before loading and closed when the page
 * finishes or fails.
 */
package com.renrebex.papersclientandroid.activity;

import android.os.Bundle;
import android.util.Log;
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
 * 经销商列表
 */
public class ResellerListActivity extends BaseActivity {
    @ViewInject(R.id.web_common)
    private WebView mWbRule;
    /**
     * {0} takes the level text and {1} the username; initWeb() overwrites this field with the
     * filled-in URL.
     */
    private String mUrl = BaseOperation.ROOT_URL + "user/resellerList&level={0}&username={1}";
    private String mLevel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_web);
        super.initBaseView();
        ViewUtils.inject(this);
        initTitle();
        initWeb();
    }

    private void initTitle() {
        String title = "";
        mLevel = this.getIntent().getStringExtra("level");
        // The "level" extra must be a decimal number string, because a missing or non-numeric
        // value throws here. Levels 1 to 3 get a numeral; any other number leaves it empty, so the
        // title reads just "级分销商".
        switch (Integer.parseInt(mLevel)) {
            case 1:// 一级分销商
                title = "一";
                break;
            case 2:// 二级分销商
                title = "二";
                break;
            case 3:// 三级分销商
                title = "三";
                break;
            default:
                break;
        }
        mTvTitle.setText(title + "级分销商");

    }

    /**
     * 加载网页
     */
    private void initWeb() {
        WebSettings web = mWbRule.getSettings();
        web.setBuiltInZoomControls(true);
        web.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        web.setUseWideViewPort(true);
        web.setLoadWithOverviewMode(true);
        web.setDefaultTextEncodingName("utf-8");
        web.setSavePassword(true);
        web.setSaveFormData(true);
        web.setJavaScriptEnabled(true);

        mWbRule.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true stops the WebView from loading any navigation started inside the
                // page, so links tapped in the list are not followed.
                return true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
                // The waiting dialog is closed on load errors too, so it does not stay up.
                stopCusDialog();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                stopCusDialog();
            }
        });

        // With nobody logged in, the username placeholder becomes an empty string.
        String username = "";
        if (User.getCurrentUser() != null) {
            username = User.getCurrentUser().getUsername();
        }
        // Example: level "2" and username "abc" give ROOT_URL followed by
        // "user/resellerList&level=2&username=abc".
        mUrl = MessageFormat.format(mUrl, mLevel, username);
        Log.e("QrUrl", mUrl);
        waittingDialog();
        mWbRule.loadUrl(mUrl);
    }

}
