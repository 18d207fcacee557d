/*
 * Wraps a Context so that _getResources returns a MockResources subclass whose getDrawable logs
 * the requested id and returns null. Because _getResources is not an override, the inherited
 * getResources still returns the base resources.
 */
package com.quatedor.devicealive.lib;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.test.mock.MockResources;

import com.quatedor.util.Log;

public class MyContextWrapper extends ContextWrapper {

	public MyContextWrapper(Context base) {
		super(base);
	}

	
	public Resources _getResources() {
		return new MyResources(super.getResources());
	}
	
    class MyResources extends MockResources {
    	public MyResources(Resources base) {
    		
    	}
    	@Override
    	public Drawable getDrawable(int id) {
    		Log.i("FOO", "getDrawable: " + id);
    		return null;
    	}
    }
}
