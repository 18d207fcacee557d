/*
 * Presents the top-level keys of a JSONObject as an Android AttributeSet. Name lookups join a
 * namespace and an attribute as "namespace:name", or use the bare name when the namespace is null.
 * Index lookups use positions in the names() array, which is captured once in the constructor.
 * Typed getters fall back to the caller's default through the org.json opt methods. List and
 * resource methods return 0 without reading the object.
 */
package com.quatedor.devicealive.lib;

import android.util.AttributeSet;

import com.quatedor.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSONAttributeSet implements AttributeSet {
	public static final String LOG_ID = "JSONAttributeSet";
	
	JSONObject mObj;
	JSONArray mNames;
	
	public JSONAttributeSet(JSONObject obj) {
		mObj = obj;
		// names() returns null for an empty object; the empty array keeps getAttributeCount at 0.
		mNames = (obj.names() != null) ? obj.names() : new JSONArray();
	}
	
	private String key(int i) {
		// optString returns an empty string for an out-of-range index instead of throwing.
		return mNames.optString(i);
	}
	
	private String key(String nameSpace, String name) {
		Log.i(LOG_ID, "key(): namespace = " + nameSpace + ", attribute = " + name);
		
		// For example, namespace "android" and name "text" give the key "android:text".
		return (nameSpace != null) ? (nameSpace + ":" + name) : name;
	}
	
	@Override
	public boolean getAttributeBooleanValue(String nameSpace, String attribute, boolean defaultValue) {
		return mObj.optBoolean(key(nameSpace, attribute), defaultValue);
	}
	
	@Override
	public boolean getAttributeBooleanValue(int index, boolean defaultValue) {
		return mObj.optBoolean(key(index), defaultValue);
	}
	
	@Override
	public int getAttributeCount() {
		return mNames.length();
	}

	@Override
	public float getAttributeFloatValue(int index, float defaultValue) {
		// optDouble accepts numbers or numeric strings, and the cast to float can lose precision.
		return (float)mObj.optDouble(key(index), defaultValue);
	}

	@Override
	public float getAttributeFloatValue(String nameSpace, String attribute, float defaultValue) {
		return (float)mObj.optDouble(key(nameSpace, attribute), defaultValue);
	}

	@Override
	public int getAttributeIntValue(String nameSpace, String attribute, int defaultValue) {
		return mObj.optInt(key(nameSpace, attribute), defaultValue);
	}

	@Override
	public int getAttributeIntValue(int index, int defaultValue) {
		return mObj.optInt(key(index), defaultValue);
	}

	@Override
	public int getAttributeListValue(String nameSpace, String attribute, String[] options, int defaultValue) {
		return 0;
	}

	@Override
	public int getAttributeListValue(int index, String[] options, int defaultValue) {
		return 0;
	}

	@Override
	public String getAttributeName(int index) {
		return key(index);
	}

	@Override
	public int getAttributeNameResource(int index) {
		return 0;
	}

	@Override
	public int getAttributeResourceValue(String nameSpace, String attribute, int defaultValue) { 
		return 0;
	}

	@Override
	public int getAttributeResourceValue(int index, int defaultValue) { 
		return 0;
	}

	@Override
	public int getAttributeUnsignedIntValue(int index, int defaultValue) {
		// Reads through optInt like the signed getter, so no unsigned conversion is applied.
		return mObj.optInt(key(index), defaultValue);
	}

	@Override
	public int getAttributeUnsignedIntValue(String nameSpace, String attribute, int defaultValue) {
		return mObj.optInt(key(nameSpace, attribute), defaultValue);
	}

	@Override
	public String getAttributeValue(int index) {
		Object value = mObj.opt(key(index));
		// Any JSON value, including a nested object or array, comes back as its toString text; a
		// missing key gives null.
		return (value != null) ? value.toString() : null;
	}

	@Override
	public String getAttributeValue(String nameSpace, String name) {
		Object value = mObj.opt(key(nameSpace, name));
		return (value != null) ? value.toString() : null;
	}

	@Override
	public String getClassAttribute() { return getAttributeValue(null, "class"); }

	@Override
	public String getIdAttribute() { return getAttributeValue(null, "id"); }

	@Override
	public int getIdAttributeResourceValue(int defaultValue) {
		// The resource getter returns 0, so defaultValue has no effect here; getStyleAttribute
		// below behaves the same way.
		return getAttributeResourceValue(null, "id", defaultValue);
	}
	
	@Override
	public String getPositionDescription() { return null; }

	@Override
	public int getStyleAttribute() { return getAttributeResourceValue(null, "style", 0); }

}
