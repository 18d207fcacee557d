package com.htc.wrap.charm.android.app;

import android.app.Notification;

/**
 * Stand-in for HTC's charm notification (vendor SDK, not served by any registry): a Notification
 * that keeps its charm mode in its extras ("charm_mode"), so the posted notification carries it.
 */
public class HtcWrapNotification extends Notification
{
	public void setCharmMode(int mode) {
		extras.putInt("charm_mode", mode);
	}
}
