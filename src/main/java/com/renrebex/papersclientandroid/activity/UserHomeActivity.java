/*
 * Personal center: shows the logged-in user's name, follower count, points, avatar and device
 * count, or a login prompt when nobody is logged in, and routes row taps to other screens.
 * Asynchronous answers arrive in Succeed() by key: "isupdate" and "newVersion" drive the update
 * check and its dialog, and "DeviceCount" updates the device row. At start the count is also read
 * from the ACache "deviceCount" entry, which logout removes. A Refresh event on the EventBus and
 * pull-to-refresh redraw the profile through setViewData(), while a finished avatar upload sets
 * the new image directly.
 */
package com.renrebex.papersclientandroid.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.RefreshCallback;
import com.avos.avoscloud.SaveCallback;
import com.renrebex.papersclientandroid.R;
import com.renrebex.papersclientandroid.application.AppManager;
import com.renrebex.papersclientandroid.enums.OperationType;
import com.renrebex.papersclientandroid.modle.AppVersion;
import com.renrebex.papersclientandroid.modle.Device;
import com.renrebex.papersclientandroid.modle.User;
import com.renrebex.papersclientandroid.tools.ACache;
import com.renrebex.papersclientandroid.tools.NewVersionDialog;
import com.renrebex.papersclientandroid.tools.OftenUseTools;
import com.renrebex.papersclientandroid.tools.RoundImageView;
import com.renrebex.papersclientandroid.tools.UploadPhotoDialog;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import de.greenrobot.event.EventBus;

/**
 * 个人中心
 */
public class UserHomeActivity extends BaseActivity implements
        UploadPhotoDialog.DialogClick, NewVersionDialog.VersionDialogClick,
        SwipeRefreshLayout.OnRefreshListener {

    @ViewInject(R.id.tv_nickname)
    private TextView mTvName;// user名称
    @ViewInject(R.id.tv_my_fans)
    private TextView mTvFans;// fans
    @ViewInject(R.id.rl_user_detail)
    private RelativeLayout mRlUserDetail;// user info
    @ViewInject(R.id.rl_fans)
    private RelativeLayout mRlFans;// fans
    @ViewInject(R.id.rl_point)
    private RelativeLayout mRlPoint;// 积分
    @ViewInject(R.id.tv_point)
    private TextView mTvPoint;// textview 积分

    @ViewInject(R.id.rl_device)
    private RelativeLayout mRlDevice;// 设备管理
    @ViewInject(R.id.tv_device_count)
    private TextView mTvDeviceCount;// 设备数量

    @ViewInject(R.id.rl_password)
    private RelativeLayout mRlModifPw;// 修改密码
    @ViewInject(R.id.rl_loginout)
    private RelativeLayout mRlLoginOut;// 退出登录
    @ViewInject(R.id.rl_versions)
    private RelativeLayout mRlVersions;// 检查软件更新
    @ViewInject(R.id.img_head)
    private RoundImageView mRigUserHead;// 头像
    @ViewInject(R.id.tv_version)
    private TextView mTvVersion;// 版本号
    @ViewInject(R.id.id_swipe_ly)
    private SwipeRefreshLayout mSwipeLayout;// 下拉刷新

    private NewVersionDialog mNewVersion;
    private UploadPhotoDialog mUploadImgDialog;// 上传头像

    /**
     * Copied from each "isupdate" result; when true, the new-version dialog's back key needs a
     * double press and then exits the whole app.
     */
    private boolean isForce = false;// 是否强制更新
    /**
     * onCreate() checks for updates while this is true, so only the flags are recorded.
     * checkVersion() sets it to false, so the next "isupdate" result goes on to fetch version
     * details and show the dialog; nothing sets it back to true.
     */
    private boolean mIsOpenEvent = true;// 为false时表示主动点击检查更新，需展示更新提示框

    private AppVersion appVersion; // 新版本详情

    /**
     * Loaded from the "deviceCount" cache entry at start, replaced by each "DeviceCount" result
     * and zeroed on logout.
     */
    private int mDeviceCount = 0;// 设备数量

    /**
     * 监听双击返回键退出程序
     */
    private long mLastTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_home);
        // Injection runs before initView(), which uses the injected views.
        ViewUtils.inject(this);
        super.initBaseView();
        mTvTitle.setText(getResources().getString(R.string.my_home));
        initView();
        EventBus.getDefault().register(this);
        mUploadImgDialog = new UploadPhotoDialog(this);
        mUploadImgDialog.setDialogClick(this);
        // Silent update check at start; its result arrives in Succeed() under "isupdate".
        AppVersion.getIsUpdate(this);
        // 输出 设备数量
        try {
            // Any failure here, such as a non-numeric cached value, is swallowed and leaves the
            // count at 0.
            String count = ACache.get(this).getAsString("deviceCount");
            if (count != null && !count.equals(""))
                mDeviceCount = Integer.valueOf(count);
            // With no user or no devices, settingDeviceStatus() is not called, so the device row
            // keeps the visibility from the layout.
            if (getCurrentUser() != null && mDeviceCount > 0)
                settingDeviceStatus();
        } catch (Exception ex) {

        }
    }

    /**
     * Example: a count of 3 shows the row with "3台"; a count of 0 or less hides the row and clears
     * the text.
     */
    private void settingDeviceStatus() {
        if (mDeviceCount > 0) {
            mRlDevice.setVisibility(View.VISIBLE);
            mTvDeviceCount.setText(mDeviceCount + "台");
        } else {
            mRlDevice.setVisibility(View.GONE);
            mTvDeviceCount.setText("");
        }
    }

    private void initView() {
        // Each row registered here goes through onClick(), which sends a logged-out user to login
        // first.
        mRlUserDetail.setOnClickListener(this);
        mRlFans.setOnClickListener(this);
        mRlPoint.setOnClickListener(this);
        mRlModifPw.setOnClickListener(this);
        mRigUserHead.setOnClickListener(this);// 点击头像事件
        mRlDevice.setOnClickListener(this);
        setViewData();
        mSwipeLayout.setOnRefreshListener(this);
        mSwipeLayout.setColorScheme(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
    }

    /**
     * eventBus
     */
    public void onEventMainThread(String operationType) {
        // Other string events are ignored. A Refresh event redraws the profile and requests a new
        // device count, whose answer comes back as "DeviceCount".
        if (operationType.equals(OperationType.Refresh.getValue())) {
            setViewData();
            Device.getDeviceCount(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with register() in onCreate(); without it the bus would keep a reference to this
        // destroyed activity and go on delivering events to it.
        EventBus.getDefault().unregister(this);
    }

    /**
     * 展示个人资料
     */
    private void setViewData() {
        // The version label is set whether or not a user is logged in.
        mTvVersion.setText(OftenUseTools.getAppVersion(this));

        // When logged out, the password and logout rows are hidden and the name row invites login.
        if (getCurrentUser() == null) {
            mRlLoginOut.setVisibility(View.GONE);
            mRlModifPw.setVisibility(View.GONE);
            mTvPoint.setText("");
            mTvFans.setText("");
            mTvName.setText(getResources().getString(R.string.click_login));
            mRigUserHead.setBackgroundResource(R.drawable.icon_avator);
        } else {

            mTvName.setText(User.getCurrentUser().getString("nickname"));
            mTvFans.setText(getCurrentUser().getInt("followerCount") + "人");
            mTvPoint.setText(getCurrentUser().getInt("bonus") + " 积分");
            mRlLoginOut.setVisibility(View.VISIBLE);
            mRlModifPw.setVisibility(View.VISIBLE);

            String photoUrl = getCurrentUser().getString("profileUrl");
            // A missing or empty profileUrl falls back to the bundled avatar.
            if (photoUrl == null || photoUrl.equals(""))
                mRigUserHead.setBackgroundResource(R.drawable.icon_avator);
            else
                setImage(photoUrl, mRigUserHead);
        }
    }

    @Override
    public void onClick(View v) {
        // Any click while logged out opens login and finishes this screen, whichever view was
        // tapped.
        if (getCurrentUser() == null) {
            LoginActivity.openActivity(this);
            finish();
        } else {
            super.onClick(v);
            switch (v.getId()) {
                case R.id.img_head:
                    mUploadImgDialog.show(); // 修改头像
                    break;
                case R.id.rl_user_detail:
                    openActivity(UserDetailActivity.class);// 我的资料
                    break;
                case R.id.rl_fans:
                    openActivity(MyResellerActivity.class);// 我的丝儿
                    break;
                case R.id.rl_point:
                    openActivity(MyBonusActivity.class);// 我的积分
                    break;
                case R.id.rl_device:
                    super.openActivity(DeviceListActivity.class);// 我的设备列表
                    break;
                case R.id.rl_password:
                    super.openActivity(ModifPasswordActivity.class);// 修改密码
                    break;
                default:
                    break;
            }
        }

    }

    @OnClick(R.id.rl_versions)
    public void checkVersion(View view) {
        // MainActivity.mIsUpdate is set to true only by the "isupdate" branch of Succeed(); while
        // it is false, no request is made.
        if (!MainActivity.mIsUpdate)// 已经是最新版本
            showShortToast("已经是最新版本");
        else {
            // Makes the next "isupdate" result fetch version details; the waiting dialog is closed
            // in the "newVersion" branch.
            mIsOpenEvent = false;
            waittingDialog();
            AppVersion.getIsUpdate(this);
        }
    }

    @OnClick(R.id.rl_loginout)
    public void loginOut(View view) {
        super.setBuilder("操作", "是否退出账号?", this);
    }

    @Override
    protected void onBuilderExcute() {
        // Logout resets the count and drops the cached "deviceCount", so a later start does not
        // show the previous account's devices.
        mDeviceCount = 0;
        AVUser.logOut();// 清除缓存的用户信息
        ACache.get(this).remove("deviceCount");
        finish();

    }

    @OnClick(R.id.rl_fans)
    public void fansList(View view) {
        super.openActivity(MyFameActivity.class);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards every activity result to the upload dialog.
        mUploadImgDialog.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void getPhotoUrl(String url) {
        // The local file at url is uploaded under the name "<username>.jpg"; the user's profileUrl
        // is changed only after the upload succeeds.
        try {
            // 文件保存到服务器
            final AVFile file = AVFile.withAbsoluteLocalPath(
                    getCurrentUser().getUsername() + ".jpg", url);
            waittingDialog();
            file.saveInBackground(new SaveCallback() {

                @Override
                public void done(AVException e) {
                    // Called on both outcomes, so the waiting dialog always closes.
                    stopCusDialog();
                    if (e != null) {
                        showShortToast(e.getMessage());
                    } else {
                        showShortToast("上传成功");
                        setImage(file.getUrl(), mRigUserHead);
                        getCurrentUser().put("profileUrl", file.getUrl());// 头像路径
                        // The user record is saved in the background with no callback, so the new
                        // avatar is shown before that save finishes.
                        getCurrentUser().saveInBackground();
                    }
                }
            });
        } catch (Exception ex) {
            // Failures before the upload starts are shown like a failed upload.
            showShortToast(ex.getMessage());
        }
    }

    /**
     * 下拉刷新
     */
    @Override
    public void onRefresh() {
        if (getCurrentUser() != null) {
            // The device count and the user record are requested side by side; the count arrives
            // separately in Succeed().
            Device.getDeviceCount(this);
            getCurrentUser().refreshInBackground(new RefreshCallback<AVObject>() {

                @Override
                public void done(AVObject object, AVException e) {
                    // Stops the spinner and redraws whether or not the refresh failed.
                    UserHomeActivity.this.mSwipeLayout.setRefreshing(false);
                    setViewData();
                }

            });
        } else {
            // Nothing to refresh while logged out, so the spinner is stopped and login is opened.
            mSwipeLayout.setRefreshing(false);
            LoginActivity.openActivity(this);
        }

    }

    @Override
    public void Succeed(String key, Object object) {
        if (key.equals("isupdate")) {
            // isForce is recorded from every "isupdate" result, including the silent one from
            // onCreate().
            isForce = ((AppVersion) object).getIsForce();
            MainActivity.mIsUpdate = true;
            // Details are fetched only after an explicit check started in checkVersion().
            if (!mIsOpenEvent)
                AppVersion.getNewVersionInfo(this);
        } else if (key.equals("newVersion")) {
            this.stopCusDialog();
            // This is the only place appVersion is set, and the dialog that can call
            // upgradeVersion() is shown only after it.
            appVersion = (AppVersion) object;
            // 有新版本
            mNewVersion = new NewVersionDialog(this,
                    isForce);
            mNewVersion.setDialogClick(this);
            mNewVersion.setOnKeyListener(onKeyListener);
            mNewVersion.show();
        } else if (key.equals("DeviceCount")) {
            // The result is parsed from its string form, so "3" becomes 3; it is not written back
            // to the cache.
            mDeviceCount = Integer.valueOf(object.toString());
            settingDeviceStatus();
        }

    }

    @Override
    public void upgradeVersion() {
        // Hands the download URL to whichever app handles ACTION_VIEW for it.
        Uri uri = Uri.parse(appVersion.getUrl());
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    private DialogInterface.OnKeyListener onKeyListener = new DialogInterface.OnKeyListener() {

        @Override
        public boolean onKey(DialogInterface dialog, int keyCode,
                             KeyEvent event) {
            // Only a forced update intercepts Back; otherwise, returning false lets the dialog
            // handle the key as usual.
            if (isForce) {
                if (keyCode == KeyEvent.KEYCODE_BACK
                        && event.getAction() == KeyEvent.ACTION_DOWN) {
                    long mSecondTime = System.currentTimeMillis();
                    // mLastTime starts at 0, so the first press always shows the hint. Example:
                    // presses at 10000 ms and then 11500 ms are 1500 ms apart, which is not over
                    // 2000, so the dialog closes and the app exits. A press at 13000 ms after one
                    // at 10000 ms shows the hint again and records 13000.
                    if (mSecondTime - mLastTime > 2000)
                        // 如果两次按键时间间隔大于2000毫秒，则不退出
                    {
                        Toast.makeText(UserHomeActivity.this, "再按一次退出程序",
                                Toast.LENGTH_SHORT).show();
                        mLastTime = mSecondTime;// 更新mLastTime
                        // Consuming the key keeps the forced-update dialog open.
                        return true;
                    } else {// 如果两次按键时间间隔不大于2000毫秒，则退出

                        // After AppExit(), the exit path falls through and returns false.
                        mNewVersion.dismiss();
                        AppManager.getAppManager().AppExit(
                                UserHomeActivity.this);
                    }

                }
                return false;
            }
            return false;
        }
    };
}
