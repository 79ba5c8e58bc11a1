/*
 * Posts the current user's session token as "authData", together with the alias, to
 * "device/unlock".
 */
package com.renrebex.papersclientandroid.operation;

import com.renrebex.papersclientandroid.modle.User;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

public class UnlockOperation extends BaseOperation {
	
	private String  mAlias;
	
	public UnlockOperation(String alias) {
		mAlias = alias;
	}
	
	@Override
	protected void initParams() {
		mSubUrl = "device/unlock";
		mPostParams = new RequestParams();
		mPostParams.put("authData", User.getCurrentUser().getSessionToken());								
		mPostParams.put("alias", mAlias);		
	}

	@Override
	protected void didSucceed(JSONObject json) {
		
		// The payload is null because only the fact of success is reported; a non-zero code
		// reaches the activity as the server's message.
		mActivity.Succeed(UnlockOperation.class.toString(), null);		
	}	
}
