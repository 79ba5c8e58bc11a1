/*
 * Fetches settings with a GET request, e.g. ROOT_URL + "setting/detail&userId=<id>". The parsed
 * result is stored globally only when parsing yields an object; exceptions are swallowed and the
 * activity is never called back on success.
 */
package com.renrebex.papersclientandroid.operation;

import com.renrebex.papersclientandroid.modle.SystemParams;
import com.renrebex.papersclientandroid.modle.User;

import java.util.HashMap;

import org.json.JSONObject;

public class GetSystemParams extends BaseOperation {

	@Override
	protected void initParams() {
		
		mSubUrl = "setting/detail";
		
		mGetParamsMap = new HashMap<String, String>();
		mGetParamsMap.put("userId", User.getCurrentUser().getObjectId());		
	}

	@Override
	protected void didSucceed(JSONObject json) {
		
		if(json != null)
		{
			try {
				SystemParams sysParams = SystemParams.fromJSON(json.toString());
				
				if(sysParams != null)
				{
					SystemParams.setSystemParams(sysParams);	
				}				
			}
			catch (Exception e) {
				
			}
		}		
	}	
}
