/*
 * Opens the server's ad page for a device inside a WebView and lets that page call back into the
 * app. The URL template is filled once in initWeb from four values: the device alias from the
 * "code" extra, the current user's id (or an empty string), the platform name and the app version.
 * Links to ROOT_URL's host over http or https stay in the WebView, and all other links go to the
 * system. Page script reaches the app through the object registered as "Paper".
 */
package com.renrebex.papersclientandroid.activity;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.renrebex.papersclientandroid.R;
import com.renrebex.papersclientandroid.modle.User;
import com.renrebex.papersclientandroid.operation.BaseOperation;
import com.renrebex.papersclientandroid.tools.OftenUseTools;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.text.MessageFormat;

@SuppressLint("SetJavaScriptEnabled")
public class AdvertisementWebActivity extends BaseActivity
{
    @ViewInject(R.id.web_common)
    private WebView mWbRule;

    /**
     * MessageFormat template with placeholders {0} to {3}. initWeb overwrites it with the
     * formatted result, so the placeholders are gone afterwards.
     */
    private String mUrl = BaseOperation.ROOT_URL
            + "dispatch/fromWeb&alias={0}&userId={1}&platform={2}&appVersion={3}";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_web);
        super.initBaseView();
        ViewUtils.inject(this);
        mTvTitle.setText("纸趣-滑动到最底部领纸");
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
        web.setJavaScriptEnabled(true);
        mWbRule.addJavascriptInterface(new JSInvokeClass(), "Paper");
        mWbRule.setWebChromeClient(new WebChromeClient());
        mWbRule.setWebViewClient(new WebViewClient()
        {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view,
                    String url)
            {
                // Returning false lets the WebView load an app page itself. Any other link is
                // tried as an ACTION_VIEW intent; if no app handles it, the exception is only
                // logged. True is returned either way, so the WebView never loads that link.
                if (isAppPage(url))
                {
                    return false;
                }
                try
                {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                }
                catch (ActivityNotFoundException e)
                {
                    e.printStackTrace();
                }
                return true;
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
        String deviceAlias = getIntent().getStringExtra("code");
        String userId = "";
        // Without a logged-in user, userId stays "" and the URL carries "userId=" with no value
        // after it.
        if (User.getCurrentUser() != null)
        {
            userId = User.getCurrentUser().getObjectId();
        }
        mUrl = MessageFormat.format(mUrl, deviceAlias, userId, "android",
                OftenUseTools.getAppVersion(this));

        mWbRule.loadUrl(mUrl);
    }

    private static boolean isAppPage(String url)
    {
        if (url == null)
        {
            return false;
        }
        Uri target = Uri.parse(url);
        Uri root = Uri.parse(BaseOperation.ROOT_URL);
        String scheme = target.getScheme();
        // Hosts compare case-insensitively, and the scheme must be http or https. A same-host link
        // on another scheme fails the match, and so does a link with no host, such as tel:,
        // because getHost returns null.
        return root.getHost() != null
                && root.getHost().equalsIgnoreCase(target.getHost())
                && ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme));
    }

    class JSInvokeClass
    {   
        public void JSInvokeClass()
        {

        }
        
        @JavascriptInterface
        public void getPaper()
        {
        }

        /**
         * Page script calls this as Paper.showDetail(url). The url is passed in the "url" extra,
         * which is the one AdvertisementDetailWebActivity loads.
         */
        @JavascriptInterface
        public void showDetail(String url)
        {
            Bundle bundle = new Bundle();
            bundle.putString("url", url);
            openActivity(AdvertisementDetailWebActivity.class,
                    bundle);
        }
       
    }
}
