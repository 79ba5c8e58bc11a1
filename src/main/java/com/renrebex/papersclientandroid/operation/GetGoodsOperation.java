/*
 * Posts an alias, the user id and, when present, the superUser's id to "dispatch/paper", then
 * passes the reply's "price" string to the activity. A non-zero reply code reaches the activity as
 * didFail(this, code, msg), which the base class reserves for this class.
 */
package com.renrebex.papersclientandroid.operation;

import com.avos.avoscloud.AVUser;
import com.renrebex.papersclientandroid.modle.User;
import com.renrebex.papersclientandroid.tools.JsonUtils;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

public class GetGoodsOperation extends BaseOperation {
	
	private String  mAlias;
	
	public GetGoodsOperation(String alias) {
		
		mAlias = alias;
	}
	
	@Override
	protected void initParams() {
		
		mSubUrl = "dispatch/paper";
		
		mPostParams = new RequestParams();
		mPostParams.put("alias", mAlias);								
		mPostParams.put("userId", User.getCurrentUser().getObjectId());
		
		// superUserId is sent only when the user has a superUser, whose value is cast to AVUser to
		// read its id.
		if(User.getCurrentUser().get("superUser")!=null)
		{
			mPostParams.put("superUserId", 
					((AVUser)User.getCurrentUser().get("superUser")).getObjectId());
		}
	}

	@Override
	protected void didSucceed(JSONObject json) {
		
		try {
			
			String point = JsonUtils.stringObject(json, "price");
			
			mActivity.Succeed(GetGoodsOperation.class.toString(), point);
		}
		catch (Exception e) {
			
			// A failure while reading the price or calling the activity is reported as a plain
			// didFail.
			mActivity.didFail();
		}
	}	
}
