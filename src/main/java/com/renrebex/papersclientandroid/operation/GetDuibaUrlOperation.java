/*
 * Posts a user id and a credits value to "duiba/autoLoginUrl" and passes the returned
 * "autoLoginUrl" string to the activity.
 */
package com.renrebex.papersclientandroid.operation;

import com.renrebex.papersclientandroid.modle.User;
import com.renrebex.papersclientandroid.tools.JsonUtils;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

public class GetDuibaUrlOperation extends BaseOperation {

	public String mUrl;
	
	@Override
	protected void initParams() {
		mSubUrl = "duiba/autoLoginUrl";
		
		mPostParams = new RequestParams();
		// With no logged-in user, the placeholder "not_login" and zero credits are sent instead.
		if(User.getCurrentUser()!=null)
		{
			mPostParams.put("userId", User.getCurrentUser().getObjectId());						
			mPostParams.put("credits", User.getCurrentUser().getInt("bonus"));							
		}
		else
		{
			mPostParams.put("userId", "not_login");						
			mPostParams.put("credits", 0);									
		}
	}

	@Override
	protected void didSucceed(JSONObject json) {
		
		try {	
			mUrl = JsonUtils.stringObject(json, "autoLoginUrl");
			
			mActivity.Succeed(GetDuibaUrlOperation.class.toString(), mUrl);
		}
		catch (Exception ex) {
			// Any failure while reading the reply or calling the activity goes to didFail with
			// null content.
			didFail(ex, null);
		}
	}
}
