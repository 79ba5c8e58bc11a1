/*
 * Posts a phone number as "mobile" to "sms/send" and, on success, passes the reply body JSON to
 * the activity under this class's name.
 */
package com.renrebex.papersclientandroid.operation;

import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

public class SendCodeOperation extends BaseOperation {
	
	private String  mPhone;
	
	public SendCodeOperation(String phone) {
		mPhone = phone;
	}
	
	@Override
	protected void initParams() {
		mSubUrl = "sms/send";
		mPostParams = new RequestParams();
		mPostParams.put("mobile", mPhone);
	}

	@Override
	protected void didSucceed(JSONObject json) {
		
		mActivity.Succeed(SendCodeOperation.class.toString(), json);		
	}	
}
