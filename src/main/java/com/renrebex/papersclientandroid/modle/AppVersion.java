/*
 * Reads the newest AppVersion row, by highest versionCode, from LeanCloud in the background and
 * replies to the activity through Succeed. getIsUpdate compares that row with the installed
 * versionCode and replies only when the row is newer. getNewVersionInfo replies with the row, or
 * calls didFail on an error or when no row exists.
 */
package com.renrebex.papersclientandroid.modle;

import android.content.pm.PackageManager;

import com.avos.avoscloud.AVClassName;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.GetCallback;
import com.renrebex.papersclientandroid.activity.BaseActivity;

/**
 * 软件版本 (LeanCloud class AppVersion: versionCode, url, isForce)
 */
@AVClassName("AppVersion")
public class AppVersion extends AVObject {

	/** 有比安装版本新的版本时返回 "isupdate", 否则不返回 */
	public static void getIsUpdate(final BaseActivity activity) {
		newest().getFirstInBackground(new GetCallback<AppVersion>() {
			@Override
			public void done(AppVersion version, AVException e) {
				// Errors, a missing row and an equal or older version all give no reply.
				if (e == null && version != null
						&& version.getVersionCode() > installedVersionCode(activity)) {
					activity.Succeed("isupdate", version);
				}
			}
		});
	}

	/** 最新版本详情, 以 "newVersion" 返回 */
	public static void getNewVersionInfo(final BaseActivity activity) {
		newest().getFirstInBackground(new GetCallback<AppVersion>() {
			@Override
			public void done(AppVersion version, AVException e) {
				if (e == null && version != null) {
					activity.Succeed("newVersion", version);
				} else {
					activity.didFail();
				}
			}
		});
	}

	private static AVQuery<AppVersion> newest() {
		AVQuery<AppVersion> query = AVObject.getQuery(AppVersion.class);
		// Sorting descending makes getFirstInBackground return the highest versionCode.
		query.orderByDescending("versionCode");
		return query;
	}

	private static int installedVersionCode(BaseActivity activity) {
		try {
			return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// An unknown package counts as version 0, so any stored version above 0 is treated as
			// newer.
			return 0;
		}
	}

	public int getVersionCode() {
		return getInt("versionCode");
	}

	public String getUrl() {
		return getString("url");
	}

	public boolean getIsForce() {
		return getBoolean("isForce");
	}
}
