/*
 * Posts the user id and, when present, the superUser's id to "user/afterRegistration". The reply's
 * "bonus" integer is put in a Bundle under "bonus" and passed to the activity.
 */
package com.renrebex.papersclientandroid.operation;

import android.os.Bundle;

import com.avos.avoscloud.AVUser;
import com.renrebex.papersclientandroid.modle.User;
import com.renrebex.papersclientandroid.tools.JsonUtils;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

public class RegisterUserOperation extends BaseOperation {
	
	@Override
	protected void initParams() {
		mSubUrl = "user/afterRegistration";
		
		mPostParams = new RequestParams();
		mPostParams.put("userId", User.getCurrentUser().getObjectId());
		
		if(User.getCurrentUser().get("superUser") != null)
		{
			// superUserId is added only when the user has a superUser, which is cast to AVUser to
			// read its id.
			mPostParams.put("superUserId", ((AVUser)User.getCurrentUser().get("superUser")).getObjectId());
		}
	}

	@Override
	protected void didSucceed(JSONObject json) {

		try {	
			int registerBonus = JsonUtils.intObject(json, "bonus");
			
			Bundle bundle = new Bundle();
			bundle.putInt("bonus", registerBonus);
			
			mActivity.Succeed(RegisterUserOperation.class.toString(), bundle);
		}
		catch (Exception ex) {
			
			// Any failure while reading the bonus or calling the activity becomes a plain didFail.
			mActivity.didFail();
		}
		
	}
}
