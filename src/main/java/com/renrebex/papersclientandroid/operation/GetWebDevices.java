/*
 * Requests "setting/webDevices" without parameters and stores the parsed "devices" list globally
 * when it is not null. Exceptions are dropped without notifying anyone.
 */
package com.renrebex.papersclientandroid.operation;

import com.renrebex.papersclientandroid.modle.Device;
import com.renrebex.papersclientandroid.tools.JsonUtils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetWebDevices extends BaseOperation {

	@Override
	protected void initParams() {
		
		// No parameters are set, so a POST sends null params and a GET URL ends in
		// "setting/webDevices&".
		mSubUrl = "setting/webDevices";
	}

	@Override
	protected void didSucceed(JSONObject json) {
		
		try {
			JSONArray jsonAry = JsonUtils.jsonArray(json, "devices");
			List<Device> devices = Device.fromJSONS(jsonAry.toString());
			
			if(devices!=null)
			{
				Device.setWebDevices(devices);
			}	
		}
		catch (Exception e) {
			
		}
	}	
}
