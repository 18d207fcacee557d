package com.quatedor.devicealive;

import org.json.JSONObject;

/**
 * The app's copy of the config that com.quatedor.devicealive.lib.Config took last.
 */
public class Config
{
	private static JSONObject _config = new JSONObject();

	public static void setConfig(JSONObject cfg) {
		_config = cfg;
	}
}
