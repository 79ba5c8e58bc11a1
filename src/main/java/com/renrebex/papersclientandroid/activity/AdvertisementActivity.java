/*
 * Plays a start-up advertisement and lets the user claim goods from a device once a countdown
 * ends. onCreate chooses what to show from Advertisement.getPlayAdv(): a default picture when
 * there is no ad, a video only if its file is already stored locally, a fallback picture
 * otherwise, or a remote image. TimeButtonHelper counts down on mBtnTime, and its finish listener
 * replaces the timer with the claim panel. Claiming posts a GetGoodsOperation for the device code,
 * and the result comes back through Succeed or didFail, which both close the waiting dialog.
 */
package com.renrebex.papersclientandroid.activity;

import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renrebex.papersclientandroid.R;
import com.renrebex.papersclientandroid.enums.AdvertisementType;
import com.renrebex.papersclientandroid.modle.Advertisement;
import com.renrebex.papersclientandroid.operation.BaseOperation;
import com.renrebex.papersclientandroid.operation.GetGoodsOperation;
import com.renrebex.papersclientandroid.tools.AdvVideoManager;
import com.renrebex.papersclientandroid.tools.TimeButtonHelper;
import com.renrebex.papersclientandroid.tools.GetGoodsHintDialog;
import com.renrebex.papersclientandroid.tools.ImageUtils;
import com.renrebex.papersclientandroid.tools.MyVideoView;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

/**
 * 广告页
 */
public class AdvertisementActivity extends BaseActivity
{
    @ViewInject(R.id.tv_point)
    private TextView mTvPoint;

    @ViewInject(R.id.btn_time)
    private Button mBtnTime;

    @ViewInject(R.id.btn_get_goods)
    private Button mBtnGetGoods;

    @ViewInject(R.id.btn_get_succeed)
    private Button mBtnGetSucceed;

    @ViewInject(R.id.surface)
    private MyVideoView mVideo;

    @ViewInject(R.id.rl_add_goods)
    private RelativeLayout mRlGetGoods;

    @ViewInject(R.id.img_adv)
    private ImageView mImgAdv;

    private TimeButtonHelper mButHelper;

    private int mVisibleTime = 3;

    /**
     * Device code from the "code" extra. It is null when the launcher gave none, and then claiming
     * is refused. The same value is passed to the rule page and to the failure dialog.
     */
    private String mDeviceId;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.advertisement);
        ViewUtils.inject(this);

        Advertisement adv = Advertisement.getPlayAdv();
        if (adv == null)
        {
            mImgAdv.setBackgroundResource(R.drawable.pick_default);
            mImgAdv.setVisibility(View.VISIBLE);
            mVideo.setVisibility(View.GONE);
        }
        else
        {
            mVisibleTime = adv.getWaitTime();
            if (adv.getType().equals(AdvertisementType.Video.getValue()))
            {
                String url = adv.getSdUrl();
                // The local file name is the text after the last slash, so "media/ads/clip.mp4"
                // gives "clip.mp4". A URL with no slash yields the whole string, because
                // lastIndexOf returns -1 and the substring starts at 0.
                String name = url.substring(url.lastIndexOf("/") + 1);
                if (AdvVideoManager.fileIsExists(name))
                {
                    settingVideo(url);
                }
                else
                {
                    // The video is not stored yet, so the static start image is shown and no
                    // playback begins.
                    mImgAdv.setBackgroundResource(R.drawable.start);
                    mImgAdv.setVisibility(View.VISIBLE);
                    mVideo.setVisibility(View.GONE);
                }
            }
            else if (adv.getType().equals(AdvertisementType.Image.getValue()))
            {
                ImageUtils.imgLoader(this).displayImage(adv.getUrl(),
                        mImgAdv, ImageUtils.options2);
                mImgAdv.setVisibility(View.VISIBLE);
                mVideo.setVisibility(View.GONE);
            }
        }

        mDeviceId = getIntent().getStringExtra("code");

        // The countdown starts for every branch above, so the claim panel appears after
        // mVisibleTime seconds even when only an image is shown. mVisibleTime stays 3 when there
        // is no ad.
        mButHelper = new TimeButtonHelper(mBtnTime, "", mVisibleTime, 1);
        mButHelper.setOnFinishListener(new TimeButtonHelper.OnFinishListener()
        {

            @Override
            public void finish()
            {
                mBtnTime.setVisibility(View.GONE);
                mRlGetGoods.setVisibility(View.VISIBLE);
                // 显示 取商品吧~
            }
        });
        mButHelper.start();

    }

    @SuppressWarnings("deprecation")
    private void settingVideo(String url)
    {
        // The screen size in pixels goes into MyVideoView's static WIDTH and HEIGHT before
        // playback starts. Because they are static, every MyVideoView in the process shares these
        // values.
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        // 手机屏幕分辨率
        MyVideoView.WIDTH = dm.widthPixels;
        MyVideoView.HEIGHT = dm.heightPixels;

        mVideo.setVideoURI(Uri.parse(url));
        mVideo.setDrawingCacheEnabled(true);
        mVideo.start();
    }

    @OnClick(R.id.btn_get_goods)
    public void getGoods(View v)
    {
        // Playback stops on every tap, including when claiming is refused or the user is sent to
        // log in.
        mVideo.stopPlayback();
        if (mDeviceId == null)
        {
            showShortToast(R.string.error_code);
        }
        else
        {
            // A logged-in user claims at once, and the waiting dialog opened here is closed in
            // Succeed or didFail. Other users go to LoginActivity with this intent's "phone"
            // extra.
            if (getCurrentUser() != null)
            {
                waittingDialog();
                GetGoodsOperation getGoods = new GetGoodsOperation(mDeviceId);
                getGoods.startPostRequest(this);
            }
            else
            {
                String phone = getIntent().getStringExtra("phone");
                LoginActivity.openActivity(this, phone);
            }
        }
    }

    @OnClick(R.id.btn_get_succeed)
    public void getSucceed(View v)
    {
        finish();
    }

    @OnClick(R.id.tv_rule)
    public void lookRule(View v)
    {
        Bundle bundle = new Bundle();
        bundle.putString("deviceId", mDeviceId);
        openActivity(RuleWebActivity.class, bundle);
    }

    @Override
    public void Succeed(String key, Object object)
    {
        stopCusDialog();
        // Operations report under their class's toString(), that is "class " plus the fully
        // qualified name, so the key is matched the same way. On success the claim button gives
        // way to the succeed button, whose tap finishes the activity.
        if (key.equals(GetGoodsOperation.class.toString()))
        {
            mBtnGetGoods.setVisibility(View.GONE);
            mBtnGetSucceed.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void didFail(BaseOperation baseOper, int code, String errorMsg)
    {
        stopCusDialog();
        // Only a failed claim shows GetGoodsHintDialog with the server's message and the device
        // code. Other failures only close the waiting dialog.
        if (baseOper.getClass().equals(GetGoodsOperation.class))
        {
            GetGoodsHintDialog getGoodsHint = new GetGoodsHintDialog(this,
                    errorMsg, mDeviceId);
            getGoodsHint.show();

        }
    }

}
