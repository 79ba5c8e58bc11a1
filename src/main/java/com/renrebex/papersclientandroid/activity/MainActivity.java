/*
 * Main screen after login. On create it sends a logged-out user to the login screen; for a
 * logged-in user it records the starting bonus points and requests system parameters and the
 * device count. In both cases it then requests advertisements, web devices and whether a new
 * version exists. Results come back through Succeed by tag: "isupdate" asks for version details,
 * "newVersion" shows the upgrade dialog, and "current_user" compares uuidApp with the session's
 * value and, on the first match, compares bonus points. EventBus delivers refresh and registration
 * events, so the register in onCreate is paired with the unregister in onDestroy.
 */
package com.renrebex.papersclientandroid.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.RefreshCallback;
import com.renrebex.papersclientandroid.R;
import com.renrebex.papersclientandroid.application.AppManager;
import com.renrebex.papersclientandroid.enums.OperationType;
import com.renrebex.papersclientandroid.modle.AppVersion;
import com.renrebex.papersclientandroid.modle.Device;
import com.renrebex.papersclientandroid.modle.User;
import com.renrebex.papersclientandroid.operation.GetSystemParams;
import com.renrebex.papersclientandroid.operation.GetWebDevices;
import com.renrebex.papersclientandroid.operation.NewAdvertisementOperation;
import com.renrebex.papersclientandroid.tools.ACache;
import com.renrebex.papersclientandroid.tools.NewVersionDialog;
import com.renrebex.papersclientandroid.tools.PointHintDialog;
import com.renrebex.papersclientandroid.tools.RegisterSucceedDialog;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.event.OnClick;

import de.greenrobot.event.EventBus;

import java.util.List;

public class MainActivity extends BaseActivity implements NewVersionDialog.VersionDialogClick {

	/**
	 * Time of the last back press, shared by onKeyUp and the upgrade dialog's key listener, so
	 * that a second press within 2000 ms exits.
	 */
	private long mLastTime = 0;// 退出程序
	/**
	 * Bonus points read at creation; later subtracted from the refreshed value to show the points
	 * gained.
	 */
	private int mCurrentPoint = 0;

	/**
	 * False means the user info is fetched again on the next onResume; a logged-in start sets it
	 * false in onCreate, and leaving the foreground sets it false in onStop.
	 */
	private boolean isActive = true;
	/**
	 * Limits the bonus-point comparison to the first "current_user" result whose uuidApp matches.
	 */
	private boolean isFirst = true;

	/**
	 * Static, so the flag set by the "isupdate" result outlives this instance and can be read
	 * without a reference to it.
	 */
	public static boolean mIsUpdate = false;// 是否有新版本

	private NewVersionDialog mNewVersion;
	AppVersion appVersion;
	/**
	 * Set from the "isupdate" result before version details are requested, so the dialog built on
	 * "newVersion" and the key listener see the right value.
	 */
	boolean isForce = false;//是否强制更新

	public static int AdvPlayCount = 0;

	/**
	 * Attached to the upgrade dialog; when the update is not forced it returns false, so the
	 * dialog handles the back key normally.
	 */
	private DialogInterface.OnKeyListener onKeyListener = new DialogInterface.OnKeyListener() {

		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			// The first back press is consumed and the forced dialog stays open; e.g. presses at
			// 10000 and 11500 ms are 1500 apart, so the dialog closes and the app exits, while
			// 10000 and 12500 only show the toast again.
			boolean isOnKey = false;
			//强制升级拦截返回按钮，2秒内再按关闭软件
			if(isForce) {
				if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
					long mSecondTime = System.currentTimeMillis();
					if (mSecondTime - mLastTime > 2000) {
						Toast.makeText(MainActivity.this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
						mLastTime = mSecondTime;
						isOnKey = true;
					} else {
						mNewVersion.dismiss();
						AppManager.getAppManager().AppExit(MainActivity.this);
					}
				}
			}
			return isOnKey;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		ViewUtils.inject(this);
		super.initBaseView();

		mBtnBack.setVisibility(View.GONE);
		mTvTitle.setText(getResources().getString(R.string.app_name));

		if(getCurrentUser()==null){
			LoginActivity.openActivity(MainActivity.this);
		}else{
			// Forcing isActive false makes the first onResume fetch the current user info.
			isActive = false;
			mCurrentPoint = getCurrentUser().getInt("bonus");
			getSysParams();

			// 设备数量
			Device.getDeviceCount(MainActivity.this);

			// The phone number is stored as first login name only when none is stored yet, so an
			// existing value is kept.
			if (User.getFirstLoginUsername() == null
					|| "".equals(User.getFirstLoginUsername())) {
				User.setFirstLoginUsername(getCurrentUser()
						.getMobilePhoneNumber());
			}
		}

		getAdvertisement();//获取广告

		EventBus.getDefault().register(this);

		AppVersion.getIsUpdate(this);//检查是否有新版本

		getWebDevices();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Only a stop while the whole app is in the background marks isActive false; a stop
		// because another screen of this app covers this one leaves it true, so coming back does
		// not refetch.
		if (!isAppOnForeground()) {
			isActive = false; // 打到后台
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The user info is refetched once per return from the background, and only while someone
		// is logged in.
		if (!isActive && getCurrentUser() != null) {
			User.getCurrentUserInfo(this);
			isActive = true;
		}
	}

	/**
	 * 判断App是否在前台
	 * @return
	 */
	public boolean isAppOnForeground() {
		// Stays false when the process list is null or no process with this package name is at
		// foreground importance.
		boolean isForeground = false;
		ActivityManager activityManager = (ActivityManager) getApplicationContext()
				.getSystemService(Context.ACTIVITY_SERVICE);
		String packageName = getApplicationContext().getPackageName();
		List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager
				.getRunningAppProcesses();
		if (appProcesses == null) {
			return isForeground;
		}
		for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
			// The name of the process that this object is associated with.
			if (appProcess.processName.equals(packageName)
					&& appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				isForeground = true;
				break;
			}
		}
		return isForeground;
	}

	/**
	 * 获取最新的广告
	 */
	private void getAdvertisement() {
		NewAdvertisementOperation getAdv = new NewAdvertisementOperation();
		getAdv.startPostRequest(this);
	}

	/** 获取网页设备列表 */
	private void getWebDevices(){
		GetWebDevices getDevices = new GetWebDevices();
		getDevices.startGetRequest(this);
	}


	/**
	 * 重新获取最新用户数据
	 */
	private void refreshUser() {
		// The blocking refresh runs on a new thread to keep it off the UI thread; a failure is
		// only printed.
		new Thread(new Runnable() {
			public void run() {
				try {
					getCurrentUser().refresh();
				} catch (AVException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Runs on the main thread for each String posted to the EventBus; only the refresh value
	 * reloads parameters, ads and device count, and other strings are ignored.
	 */
	public void onEventMainThread(String re) {

		if (re.equals(OperationType.Refresh.getValue())) {// 刷新
			getSysParams();
			getAdvertisement();

			Device.getDeviceCount(MainActivity.this);// 设备数量
		}
	}

	/**
	 * Bundle events arrive on the posting thread, hence runOnUiThread before the dialog; the
	 * device count is refetched for every bundle, the dialog only for the register name.
	 */
	public void onEvent(Bundle bd) {

		Device.getDeviceCount(MainActivity.this);// 设备数量

		String name = bd.getString("name");
		if (name.equals(OperationType.Register.getValue())) {

			final int bonus = bd.getInt("bonus");
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					showAfterRegistrationDialog(bonus);
				}
			});
			
		}
	}

	/**
	 * 注册奖励提示框
	 * 
	 * @param bonus
	 */
	private void showAfterRegistrationDialog(int bonus) {
		// Starts a background user refresh while the dialog shows, then reloads parameters and ads
		// as a refresh event would.
		refreshUser();
		RegisterSucceedDialog registerDialog = new RegisterSucceedDialog(
				MainActivity.this);
		registerDialog.setRegisterBonus(bonus);
		registerDialog.show();
		getSysParams();
		getAdvertisement();
	}

	/**
	 * 获取系统参数
	 */
	private void getSysParams() {
		GetSystemParams sysParams = new GetSystemParams();
		sysParams.startGetRequest(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}

	@OnClick(R.id.img_my_center)
	public void myActivity(View v) {
		super.openActivity(UserHomeActivity.class);
	}

	@OnClick(R.id.img_get_goods)
	public void getGoods(View v) {
		// Role id 1 gets a choice between normal and quick capture; any other role, or no user,
		// goes straight to normal capture.
		if (User.getCurrentUser() != null && User.getCurrentUser().getInt("roleId") == 1) {//经销商，可以选择正常取纸或快取取纸

			new AlertDialog.Builder(MainActivity.this)
					.setTitle("操作")
					.setMessage("请选择取纸方式？")
					.setPositiveButton("正常取纸",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
													int which) {
									CaptureActivity.openActivity(
											MainActivity.this,
											OperationType.Device);
								}
							})
					.setNeutralButton("快取取纸",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
													int which) {

									Intent intent = new Intent(
											MainActivity.this,
											CaptureActivity.class);
									// Quick mode passes an extra keyed by the QuickGet value with
									// the string "9", alongside sweepType set to the device value.
									intent.putExtra(
											OperationType.QuickGet.getValue(), "9");
									intent.putExtra("sweepType",
											OperationType.Device.getValue());
									startActivity(intent);
								}
							})
					.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
													int which) {
									dialog.dismiss();
								}
							}).show();
		} else {
			CaptureActivity.openActivity(MainActivity.this,
					OperationType.Device);
		}
	}

	@OnClick(R.id.img_my_fame)
	public void myFame(View v) {
		if(getCurrentUser()==null){
			LoginActivity.openActivity(MainActivity.this);
		}else{
			super.openActivity(AddFansActivity.class);
		}


	}

	@OnClick(R.id.img_point_shop)
	public void shopMall(View v) {

		Intent intent = new Intent();
		intent.setClass(MainActivity.this, PointShopActivity.class);
		// Colors for the shop page's navigation bar and title, passed as hex strings.
		intent.putExtra("navColor", "#0acbc1");
		intent.putExtra("titleColor", "#ffffff");
		startActivity(intent);

		// The listener is a static field on CreditActivity, so it is replaced each time the shop
		// opens. Both callbacks show dialogs; the login dialog's "是" opens the login screen over the shop.
		CreditActivity.creditsListener = new CreditActivity.CreditsListener() {

			@Override
			public void onShareClick(WebView view, String url, String image, String title, String subtitle) {

					// The share callback only lists title, subtitle, image and link in a dialog.
					new AlertDialog.Builder(view.getContext())
							.setTitle("分享信息")
							.setItems(
									new String[]{
											"标题：" + title,
											"副标题：" + subtitle,
											"缩略图地址：" + image,
											"链接：" + url}, null)
							.setNegativeButton("确定", null).show();
			}

			@Override
			public void onLoginClick(final WebView view, String url) {
				new AlertDialog.Builder(view.getContext())
						.setTitle("跳转登录")
						.setMessage("跳转到登录页面？")
						.setPositiveButton("是", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The cast requires the WebView's context to be an Activity.
								LoginActivity.openActivity((Activity) view.getContext());
							}
						})
						.setNegativeButton("否", null).show();
			}

		};

	}

	/**
	 * 退出程序
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// 当用户点击返回键时执行退出程序操作
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back works like the forced-update listener: the first press shows a toast and is
			// consumed; a second within 2000 ms exits through AppManager. Other keys go straight
			// to super.
			long mSecondTime = System.currentTimeMillis();
			if (mSecondTime - mLastTime > 2000) {
				Toast.makeText(MainActivity.this, "再按一次退出程序",
						Toast.LENGTH_SHORT).show();
				mLastTime = mSecondTime;
				return true;
			} else {
				AppManager.getAppManager().AppExit(MainActivity.this);
			}
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public void Succeed(String tag, Object obj) {
		// Tags form a chain: "isupdate" records the force flag and requests details, and the
		// "newVersion" result then builds the dialog.
		if (tag.equals("isupdate")) {
			mIsUpdate = true;
			isForce = ((AppVersion) obj).getIsForce();
			AppVersion.getNewVersionInfo(this);
		}else

			if (tag.equals("newVersion")) {//退出程序事件拦截
			appVersion = (AppVersion) obj;

			 // The key listener gives the forced dialog the double-press exit instead of a plain
			 // dismiss.
			 mNewVersion = new NewVersionDialog(this,isForce);
			 mNewVersion.setDialogClick(this);
			 mNewVersion.setOnKeyListener(onKeyListener);
			 mNewVersion.show();
		}else if (tag.equals("current_user")) {

		    // A uuidApp different from the session's value shows a non-cancelable dialog whose
		    // button logs out, drops the cached device count and opens login; a null user or
		    // uuidApp does nothing.
		    final User user = (User)obj;
		    if (user != null && user.getUuidApp() != null){
			if (!user.getUuidApp().equals(getCurrentUser().get("uuidApp"))){
			    AlertDialog.Builder builder = new AlertDialog.Builder(this);
			    builder.setTitle("操作");
			    builder.setCancelable(false);
			    builder.setMessage("您的帐号已在其他设备登录,请重新登录");
			    builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
				    User.logOut();
				    
				    ACache.get(MainActivity.this).remove("deviceCount");
				    
				    LoginActivity.openActivity(MainActivity.this);
				}
			    });
			    builder.show();
			}else{
			    if (isFirst){
				isFirst = false;
				
				// Only for the first matching result, a background refresh compares bonus with the
				// value at creation; e.g. 120 then 150 shows a hint of 30, an equal or lower value
				// shows nothing, and a failed refresh is ignored.
				getCurrentUser().refreshInBackground(new RefreshCallback<AVObject>() {
				    
				    @Override
				    public void done(AVObject avObj, AVException e) {
					if (e == null){
					    
					    int newPoint = getCurrentUser().getInt("bonus");
					    
					    if (newPoint > mCurrentPoint){
					    
						PointHintDialog pointHint = new PointHintDialog(MainActivity.this, newPoint - mCurrentPoint);
						pointHint.show();
					    }
					
					}
				    }
				});
			    }
			}
		    }
		}
		}

	@Override
	public void upgradeVersion() {
		// appVersion is set by the "newVersion" result before the dialog whose click calls this;
		// the URL opens in whatever app handles ACTION_VIEW.
		Uri uri = Uri.parse(appVersion.getUrl());
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(intent);
	}
}
