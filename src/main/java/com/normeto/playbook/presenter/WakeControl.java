/*
 * Keeps the CPU awake and Wi-Fi on for the object's life: the constructor acquires both locks at
 * once, and destroy() releases each one that is still held.
 */
package com.normeto.playbook.presenter;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

public class WakeControl {

	PowerManager.WakeLock mWakeLock;
	private WifiManager.WifiLock wifiLock;
	private static final String PLAY_LOCK = "play_lock";

	public WakeControl(Context context) {
		wifiLock = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE))
				.createWifiLock(WifiManager.WIFI_MODE_FULL, PLAY_LOCK);
		mWakeLock = ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).newWakeLock(
				PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, PLAY_LOCK);
		// Not reference counted, so a single release() frees the lock.
		mWakeLock.setReferenceCounted(false);
		mWakeLock.acquire();
		wifiLock.acquire();
	}

	public void destroy() {
		if (null != wifiLock && wifiLock.isHeld()) {
			wifiLock.release();
		}
		if (null != mWakeLock && mWakeLock.isHeld())
		{
			mWakeLock.release();
		}
	}
}
