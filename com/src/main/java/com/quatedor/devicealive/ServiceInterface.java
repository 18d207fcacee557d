package com.quatedor.devicealive;

import android.app.Service;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.IBinder;

/**
 * A service's implementation, kept apart from the Service that hosts it: the host binds itself
 * with bindService and hands on each lifecycle call.
 */
public interface ServiceInterface
{
	public int version();
	public void bindService(Service s);
	public void onCreate();
	public int onStartCommand(Intent intent, int flags, int startId);
	public void onDestroy();
	public IBinder onBind(Intent intent);
	public void onRebind(Intent intent);
	public void onUnbind(Intent intent);
	public void onLowMemory();
	public void onConfigurationChanged(Configuration configuration);
}
