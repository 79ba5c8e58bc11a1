/*
 * Posts a phone number and a verification code to "sms/verify" and, on success, hands the reply
 * body to the activity. A non-zero reply code reaches the activity through the base class's fixed
 * message.
 */
package com.renrebex.papersclientandroid.operation;

import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

public class CheckCodeOperation extends BaseOperation {
	
	private String  mPhone;
	private String  mCode;
	
	public CheckCodeOperation(String phone, String code) {
		mPhone = phone;		
		mCode = code;
	}
	
	@Override
	protected void initParams() {
		mSubUrl = "sms/verify";
		mPostParams = new RequestParams();
		mPostParams.put("mobile", mPhone);
		mPostParams.put("code", mCode);	
	}

	@Override
	protected void didSucceed(JSONObject json) {
		
		// The key is Class.toString(), i.e. "class " followed by the full class name.
		mActivity.Succeed(CheckCodeOperation.class.toString(), json);		
	}
}
