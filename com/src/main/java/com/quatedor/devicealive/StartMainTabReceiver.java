package com.quatedor.devicealive;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.quatedor.devicealive.lib.MiscHelper;

/**
 * Receives the StartMainTab broadcast that MiscHelper.restartSoon's alarm sends, and brings
 * DemoActivity back.
 */
public class StartMainTabReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent) {
		MiscHelper.restartSoon_(context, 0, intent.getStringExtra("reason"));
	}
}
