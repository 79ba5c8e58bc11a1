/*
 * Parses JSON text into an object whose only state is the parsed JSONObject, and keeps one
 * app-wide instance in a static field that stays null until setSystemParams is called.
 */
package com.renrebex.papersclientandroid.modle;

import org.json.JSONObject;

/**
 * 系统参数 (body of setting/detail), kept for the whole app.
 */
public class SystemParams {

	private static SystemParams sSystemParams;

	private JSONObject mParams;

	/** 解析失败时为 null */
	public static SystemParams fromJSON(String json) {
		try {
			SystemParams params = new SystemParams();
			params.mParams = new JSONObject(json);
			return params;
		} catch (Exception e) {
			return null;
		}
	}

	public static SystemParams getSystemParams() {
		return sSystemParams;
	}

	public static void setSystemParams(SystemParams params) {
		sSystemParams = params;
	}
}
