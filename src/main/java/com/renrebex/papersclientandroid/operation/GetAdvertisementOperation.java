/*
 * Posts the current user's id to "ad/list", parses the returned ads and caches one of them under
 * AdvertisementType.Key for later display. Video ads that are not stored locally are downloaded.
 * The activity is not called back on success, and exceptions are swallowed.
 */
package com.renrebex.papersclientandroid.operation;

import com.renrebex.papersclientandroid.enums.AdvertisementType;
import com.renrebex.papersclientandroid.modle.Advertisement;
import com.renrebex.papersclientandroid.modle.User;
import com.renrebex.papersclientandroid.tools.ACache;
import com.renrebex.papersclientandroid.tools.AdvVideoManager;
import com.renrebex.papersclientandroid.tools.JsonUtils;
import com.loopj.android.http.RequestParams;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetAdvertisementOperation extends BaseOperation {

	public List<Advertisement> mAdList;

	private ACache           mACache;

	@Override
	protected void initParams() {
		mSubUrl = "ad/list";
		// Needs mActivity, which startPostRequest or startGetRequest sets before initParams.
		mACache = ACache.get(mActivity);

		mPostParams = new RequestParams();
		mPostParams.put("userId", User.getCurrentUser().getObjectId());
	}

	@Override
	protected void didSucceed(JSONObject json) {
		try {
			JSONArray jsonAry = JsonUtils.jsonArray(json, "advertisements");
			mAdList = Advertisement.fromJSONS(jsonAry.toString());

			if (mAdList != null) {
				for (int i = 0; i < mAdList.size(); i++) {
					Advertisement adv = mAdList.get(i);
					// 是视频广告 保存为视频
					if (adv.getType().equals(
							AdvertisementType.Video.getValue())) {
						// The file name is everything after the last '/'; for example
						// ".../v/a.mp4" gives "a.mp4", and a URL with no '/' gives the whole URL.
						int nameIndex = adv.getUrl().lastIndexOf("/");
						String fileName = adv.getUrl().substring(nameIndex + 1,
								adv.getUrl().length());

						boolean isExists = AdvVideoManager
								.fileIsExists(fileName);

						// A video already stored locally gets its local path, is cached, and ends
						// the loop. A video that is not stored locally is downloaded, and the loop
						// continues.
						if (isExists) {
							// 文件存在，将地址保存到缓存中。设置为最新一条广告
							adv.setUrl(AdvVideoManager.SD_PATH + fileName);
							mACache.put(AdvertisementType.Key.getValue(), adv);
							break;
						} else {
							// 文件不存在 下载
							AdvVideoManager.downloadAdvertisement(adv, fileName);
						}
					}
					// 如果是图片 只存一条
					else if (adv.getType().equals(
							AdvertisementType.Image.getValue())) {
						// Images overwrite each other under the same key. The cache therefore ends
						// up holding the first locally stored video, or else the last image before
						// it, or else it is left as it was.
						mACache.put(AdvertisementType.Key.getValue(), adv);
					}
				}
			}
		} catch (Exception e) {

		}
	}
}
