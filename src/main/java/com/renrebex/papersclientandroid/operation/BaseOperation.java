/*
 * Sends one request to the server and routes its reply back to an activity. A caller picks
 * startPostRequest or startGetRequest. Either one stores the activity, then calls the subclass's
 * initParams to fill mSubUrl and either mPostParams or mGetParamsMap. It then builds the URL from
 * ROOT_URL and sends the request with AsyncHttpClient. A successful body is decoded as UTF-8 and
 * unwrapped by executeSucceed, which reads a head/body envelope and calls either didSucceed or one
 * of the activity's didFail variants. Transport errors go to didFail.
 */
package com.renrebex.papersclientandroid.operation;

import com.renrebex.papersclientandroid.activity.BaseActivity;
import com.renrebex.papersclientandroid.tools.JsonUtils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONObject;

public abstract class BaseOperation {

	/**
	 * ROOT_URL is computed once, when the class is initialised, so assigning HOST_NAME later does
	 * not change ROOT_URL.
	 */
	public static String HOST_NAME = System.getProperty("papers.host", "http://server.example");
	public static String ROOT_URL  = HOST_NAME + "/index.php?r=";

	/**
	 * Passed to AsyncHttpClient.setTimeout in milliseconds, so requests wait up to 50 seconds.
	 */
	private int TIMEOUT = 50000;

	protected BaseActivity   mActivity = null;
	protected RequestParams  mPostParams = null;
	protected String         mSubUrl = null;
	protected HashMap<String, String> mGetParamsMap = null;

	public int mCode;
	public String mMsg = "";

	// 网络请求
	public void startPostRequest(BaseActivity activity) {
		// The activity must be set before initParams, because subclasses read mActivity there (for
		// example ACache.get(mActivity)) and in their callbacks.
		mActivity = activity;
		initParams();

		// 创建请求地址
		String url = makePostRequestUrl(mSubUrl);
		// 请求处理

		AsyncHttpClient client = new AsyncHttpClient();

		client.setTimeout(TIMEOUT);
		// Errors thrown while starting the post reach didFail with an empty content string, while
		// errors reported by the client arrive in onFailure with null content.
		try {
			client.post(url, mPostParams, new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers,
						byte[] responseBody) {
					String str = "";
					try {
						// If decoding throws, str stays empty and executeSucceed still runs on it.
						str = new String(responseBody, "UTF-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}

					executeSucceed(str);
				}

				@Override
				public void onFailure(int statusCode, Header[] headers,
						byte[] responseBody, Throwable error) {
					didFail(error, null);
				}
			});
		} catch (Exception ex) {
			this.didFail(ex, "");
		}
	}

	public void startGetRequest(BaseActivity activity) {
		mActivity = activity;
		initParams();

		// 创建GET请求地址
		String url = makeGetRequestUrl();
		// 请求处理

		AsyncHttpClient client = new AsyncHttpClient();
		client.setTimeout(TIMEOUT);
		client.get(url, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				String str = "";
				try {
					str = new String(responseBody, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

				executeSucceed(str);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				didFail(error, null);
			}
		});
	}

	/**
	 * 子类传递sub url地址，返回完整url地址
	 * 
	 * @param subUrl
	 * @return
	 */
	private String makePostRequestUrl(String subUrl) {

		String url = ROOT_URL + subUrl;

		return url;
	}

	private String makeGetRequestUrl() {
		// Example: sub url "setting/detail" with map {userId=abc} builds "userId=abc&", drops the
		// last '&' and gives ROOT_URL + "setting/detail&userId=abc"; a null or empty map leaves
		// the URL ending in '&'. Pairs follow HashMap order, so their order is not fixed.
		String url = ROOT_URL + mSubUrl + "&";
		try {
			// 组装参数
			String urlParams = "";
			if (mGetParamsMap != null && mGetParamsMap.size() > 0) {
				Iterator<Map.Entry<String, String>> it = mGetParamsMap.entrySet()
						.iterator();
				while (it.hasNext()) {
					Map.Entry<String, String> en = it.next();
					String key = en.getKey();
					String value = en.getValue();

					urlParams = urlParams + key + "=" + value + "&";
				}
				// 去掉最后一个&符号
				urlParams = urlParams.substring(0, urlParams.length() - 1);
			}

			url = url + urlParams;

		} catch (Exception e) {
			e.printStackTrace();
		}

		return url;
	}

	/**
	 * 子类重写初始化请求参数
	 */
	protected abstract void initParams();

	/**
	 * 失败处理,如果子类需要特殊处理，则重写此方法
	 * 
	 * @param error
	 */
	protected void didFail(Throwable error, String content) {

		// Default failure path: notifies the activity, if one was set, without passing the error.
		if (mActivity != null) {
			mActivity.didFail();
		}
	}

	/**
	 * 成功处理,子类必须重写此方法
	 * 
	 * @param json
	 */
	protected abstract void didSucceed(JSONObject json);

	// 处理成功返回
	private void executeSucceed(String str) {

		// The reply is expected as {"head":{"code","msg"},"body":{...}}; code 0 means success.
		JSONObject jsonRoot = JsonUtils.jsonObject(str);

		JSONObject jsonBody = JsonUtils.jsonObject(jsonRoot, "body");
		JSONObject jsonHead = JsonUtils.jsonObject(jsonRoot, "head");

		int code = JsonUtils.intObject(jsonHead, "code");
		String msg = JsonUtils.stringObject(jsonHead, "msg");

		if (code == 0) {
			// 如果没有数据了
			boolean isEmpty = JsonUtils.boolObject(jsonBody, "empty");
			// A body flagged "empty" means no more data, which the activity receives as a plain
			// didFail instead of didSucceed.
			if (isEmpty == false) {
				this.didSucceed(jsonBody);
			} else {
				// 达到了最后位置
				if (mActivity != null) {
					mActivity.didFail();
				}
			}
		} else {
			// 验证码错误
			if (getClass().equals(CheckCodeOperation.class)) {
				mActivity.didFail("验证码错误");
			} else if (getClass().equals(GetGoodsOperation.class)) {
				mActivity.didFail(this, code, msg);
			} else {
				if (mActivity != null) {
					mActivity.didFail(msg);
				}
			}
		}
	}
}
