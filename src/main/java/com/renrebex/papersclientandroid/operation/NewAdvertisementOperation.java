/*
 * Posts the user id, or "not_login" when no one is logged in, to "ad/forUser". The returned ads
 * are split by type into an image list and a video list, and both are handed to Advertisement's
 * static storage. There is no activity callback on success, and exceptions are swallowed.
 */
package com.renrebex.papersclientandroid.operation;

import com.renrebex.papersclientandroid.enums.AdvertisementType;
import com.renrebex.papersclientandroid.modle.Advertisement;
import com.renrebex.papersclientandroid.modle.User;
import com.renrebex.papersclientandroid.tools.ACache;
import com.renrebex.papersclientandroid.tools.JsonUtils;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewAdvertisementOperation extends BaseOperation {

	public List<Advertisement> mAdList;

	private ACache           mACache;

	@Override
	protected void initParams() {
		mSubUrl = "ad/forUser";

		mACache = ACache.get(mActivity);

		mPostParams = new RequestParams();

		if (User.getCurrentUser() != null) {
			mPostParams.put("userId", User.getCurrentUser().getObjectId());
		}
		else {

			mPostParams.put("userId", "not_login");
		}
	}

	@Override
	protected void didSucceed(JSONObject json) {
		try {
			JSONArray jsonAry = JsonUtils.jsonArray(json, "advertisements");
			mAdList = Advertisement.fromJSONS(jsonAry.toString());

			ArrayList<Advertisement>  imgList = new ArrayList<Advertisement>();
			ArrayList<Advertisement>  videoList = new ArrayList<Advertisement>();

			if (mAdList != null) {
				for (int i = 0; i < mAdList.size(); i++) {
					Advertisement adv = mAdList.get(i);
					// 是视频广告，将其加入列表
					if (adv.getType().equals(
							AdvertisementType.Video.getValue())) {
						
						videoList.add(adv);
					}
					
					//是图片广告，将其加入列表
					if (adv.getType().equals(
							AdvertisementType.Image.getValue())) {
					
						imgList.add(adv);
					}
				}
				
				// Both lists are replaced only when parsing returned a list, so a null parse or an
				// earlier exception keeps the previously stored lists.
				Advertisement.putImgAdvList(imgList);
				Advertisement.putVideoAdvList(videoList);
			}
		}
		catch (Exception e) {

		}
	}
}
