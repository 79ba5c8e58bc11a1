/*
 * Wraps the backend Device records and runs their queries in the background, each reply reaching a
 * BaseActivity through Succeed under a fixed key or through didFail. Every query starts from
 * myDevices, which keeps only the logged-in user's devices, and the paged list reuses
 * User.pageReply. A separate static list holds devices parsed from web JSON by fromJSONS and is
 * set and read through setWebDevices and getWebDevices.
 */
package com.renrebex.papersclientandroid.modle;

import android.os.Bundle;

import com.avos.avoscloud.AVClassName;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.CountCallback;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.SaveCallback;
import com.renrebex.papersclientandroid.activity.BaseActivity;
import com.renrebex.papersclientandroid.tools.ACache;
import com.renrebex.papersclientandroid.tools.JsonUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * 发纸机 (LeanCloud class Device: alias, paperCount, address, owner)
 */
@AVClassName("Device")
public class Device extends AVObject {

	/** 每页设备数 */
	public static final int PAGE_SIZE = 10;

	/** 网页取纸的设备 */
	private static List<Device> sWebDevices;

	/** 当前用户的设备数量, 缓存为 deviceCount, 以 "DeviceCount" 返回 */
	public static void getDeviceCount(final BaseActivity activity) {
		// Only a successful count is cached and reported; it is stored as text, which
		// ACache.getAsString reads back.
		myDevices().countInBackground(new CountCallback() {
			@Override
			public void done(int count, AVException e) {
				if (e == null) {
					ACache.get(activity).put("deviceCount", String.valueOf(count));
					activity.Succeed("DeviceCount", count);
				}
			}
		});
	}

	/** 当前用户的设备, 分页, 以 "DeviceList" 返回 */
	public static void getDeviceList(final BaseActivity activity, final int page) {
		AVQuery<Device> query = myDevices();
		query.orderByAscending("alias");
		// Pages start at 0: page 2 skips 20 devices and returns at most the next 10.
		query.skip(page * PAGE_SIZE).limit(PAGE_SIZE);
		query.findInBackground(User.<Device>pageReply(activity, page, "DeviceList", "deviceList"));
	}

	/** 按编号查找当前用户的设备, 以 "DeviceSingle" 返回 */
	public static void getDeviceById(final BaseActivity activity, String alias) {
		AVQuery<Device> query = myDevices();
		query.whereEqualTo("alias", alias);
		query.findInBackground(new FindCallback<Device>() {
			@Override
			public void done(List<Device> list, AVException e) {
				if (e != null) {
					activity.didFail(e.getMessage());
				} else {
					Bundle bundle = new Bundle();
					// No match is still a success: the bundle then has no "device" entry, so the
					// screen must check for it.
					if (!list.isEmpty()) {
						bundle.putString("device", list.get(0).toString());
					}
					activity.Succeed("DeviceSingle", bundle);
				}
			}
		});
	}

	/** 保存修改, 以 "DeviceModif" 返回 */
	public void modifDevice(final BaseActivity activity) {
		// Saves whatever fields were changed on this object; the success reply carries no bundle.
		saveInBackground(new SaveCallback() {
			@Override
			public void done(AVException e) {
				if (e == null) {
					activity.Succeed("DeviceModif", (Bundle) null);
				} else {
					activity.didFail(e.getMessage());
				}
			}
		});
	}

	private static AVQuery<Device> myDevices() {
		AVQuery<Device> query = AVObject.getQuery(Device.class);
		query.whereEqualTo("owner", User.getCurrentUser());
		return query;
	}

	/** 解析网页设备列表 [{"alias":..}] */
	public static List<Device> fromJSONS(String json) {
		List<Device> devices = new ArrayList<Device>();
		try {
			JSONArray array = new JSONArray(json);
			for (int i = 0; i < array.length(); i++) {
				// Each parsed device is a new, unsaved object with only alias set.
				Device device = new Device();
				device.setAlias(JsonUtils.stringObject(array.getJSONObject(i), "alias"));
				devices.add(device);
			}
		} catch (Exception e) {
			// A failure on any element drops the whole list, so null means bad JSON while "[]"
			// gives an empty list.
			return null;
		}
		return devices;
	}

	public static List<Device> getWebDevices() {
		return sWebDevices;
	}

	public static void setWebDevices(List<Device> devices) {
		sWebDevices = devices;
	}

	public String getAlias() {
		return getString("alias");
	}

	public void setAlias(String alias) {
		put("alias", alias);
	}

	public int getPaperCount() {
		return getInt("paperCount");
	}

	public void setPaperCount(int paperCount) {
		put("paperCount", paperCount);
	}

	public String getAddress() {
		return getString("address");
	}

	public void setAddress(String address) {
		put("address", address);
	}
}
