/*
 * Parses ad lists from JSON and keeps two static pools: image ads, usable at once, and video ads
 * whose file is on the SD card. putVideoAdvList starts a download for each missing video, which is
 * not in the pool until addAdv is called for it. getPlayAdv joins both pools and takes turns
 * through them using MainActivity.AdvPlayCount.
 */
package com.renrebex.papersclientandroid.modle;

import com.renrebex.papersclientandroid.activity.MainActivity;
import com.renrebex.papersclientandroid.tools.AdvVideoManager;
import com.renrebex.papersclientandroid.tools.JsonUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 广告 (from the app server: type, url, waitTime in seconds). Image ads can be shown at
 * once; a video ad can be shown once its file is on the SD card.
 */
public class Advertisement implements Serializable {

	private static final long serialVersionUID = 1L;

	private static List<Advertisement> sImgAdvList = new ArrayList<Advertisement>();
	/** 已下载可播放的视频广告 */
	private static List<Advertisement> sVideoAdvList = new ArrayList<Advertisement>();

	private String type;
	private String url;
	private String sdUrl;
	private int waitTime;

	/**
	 * Any malformed entry makes the whole result null rather than a shorter list. sdUrl is left
	 * unset.
	 */
	public static List<Advertisement> fromJSONS(String json) {
		List<Advertisement> list = new ArrayList<Advertisement>();
		try {
			JSONArray array = new JSONArray(json);
			for (int i = 0; i < array.length(); i++) {
				JSONObject obj = array.getJSONObject(i);
				Advertisement adv = new Advertisement();
				adv.type = JsonUtils.stringObject(obj, "type");
				adv.url = JsonUtils.stringObject(obj, "url");
				adv.waitTime = JsonUtils.intObject(obj, "waitTime");
				list.add(adv);
			}
		} catch (Exception e) {
			return null;
		}
		return list;
	}

	public static void putImgAdvList(List<Advertisement> list) {
		// The given list is kept as it is, not copied.
		sImgAdvList = list;
	}

	/** 视频文件已存在的直接可播放, 其余下载完成后加入 */
	public static void putVideoAdvList(List<Advertisement> list) {
		// A fresh list replaces the pool, so video ads added earlier are dropped; the list passed
		// in must not be null.
		sVideoAdvList = new ArrayList<Advertisement>();
		for (Advertisement adv : list) {
			// The file name is the part after the last slash, e.g. a/b/v1.mp4 gives v1.mp4; a URL
			// without a slash uses the whole URL.
			String fileName = adv.getUrl().substring(adv.getUrl().lastIndexOf("/") + 1);
			if (AdvVideoManager.fileIsExists(fileName)) {
				adv.setSdUrl(AdvVideoManager.SD_PATH + fileName);
				addAdv(adv);
			} else {
				AdvVideoManager.downloadAdvertisement(adv, fileName);
			}
		}
	}

	public static void addAdv(Advertisement adv) {
		sVideoAdvList.add(adv);
	}

	/** 轮流播放可播放的广告, 没有时为 null */
	public static Advertisement getPlayAdv() {
		List<Advertisement> all = new ArrayList<Advertisement>(sImgAdvList);
		all.addAll(sVideoAdvList);
		if (all.isEmpty()) {
			return null;
		}
		// Example: with 2 image ads, 1 video ad and the count at 4, 4 % 3 = 1 picks the second
		// image ad and the count becomes 5. The count keeps growing across calls, so the turn
		// order shifts when the pools change size.
		return all.get(MainActivity.AdvPlayCount++ % all.size());
	}

	public String getType() {
		return type;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getSdUrl() {
		return sdUrl;
	}

	public void setSdUrl(String sdUrl) {
		this.sdUrl = sdUrl;
	}

	public int getWaitTime() {
		return waitTime;
	}
}
