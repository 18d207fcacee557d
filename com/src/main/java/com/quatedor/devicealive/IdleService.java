/*
 * Forwards each Android lifecycle call of this Service to an IdleServiceImpl held as a
 * ServiceInterface, which does the actual work.
 */
package com.quatedor.devicealive;

import android.app.Service;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.IBinder;

import com.quatedor.devicealive.lib.IdleServiceImpl;

/**
 * Hosts IdleServiceImpl: hands each lifecycle call to it through ServiceInterface.
 */
public class IdleService extends Service
{
	private ServiceInterface _impl;

	@Override
	public void onCreate() {
		super.onCreate();
		_impl = new IdleServiceImpl();
		// The impl gets its host before its own onCreate runs, so that onCreate can already use
		// the Service.
		_impl.bindService(this);
		_impl.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return _impl.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		_impl.onDestroy();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return _impl.onBind(intent);
	}

	@Override
	public void onRebind(Intent intent) {
		_impl.onRebind(intent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		_impl.onUnbind(intent);
		// ServiceInterface.onUnbind returns nothing, so the answer given to the platform is fixed
		// at false.
		return false;
	}

	@Override
	public void onLowMemory() {
		_impl.onLowMemory();
	}

	@Override
	public void onConfigurationChanged(Configuration configuration) {
		_impl.onConfigurationChanged(configuration);
	}
}
