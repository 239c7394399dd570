/*
 * Logs the active network each time a connectivity broadcast arrives, once registerNetWorkChange
 * has registered it with a context. It also answers whether Wi-Fi is connected. Both paths read
 * the ConnectivityManager's active network, which is null when there is none.
 */
package com.normeto.playbook.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Watches connectivity changes and writes each new network state to the log.
 */
public class NetWorkStateReceiver extends BroadcastReceiver {
    private static Logger logger = LoggerFactory.getLogger(NetWorkStateReceiver.class);

    public void registerNetWorkChange(Context context) {
        context.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * Must follow a registerNetWorkChange on the same context, because unregistering a receiver
     * that is not registered throws IllegalArgumentException.
     */
    public void unRegisterNetWorkChange(Context context) {
        context.unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        NetworkInfo info = getActiveNetwork(context);
        // Writes, for example, "network changed: WIFI connected=true", or "network changed: none"
        // when no network is active.
        logger.info("network changed: " + (info != null ? info.getTypeName() + " connected=" + info.isConnected() : "none"));
    }

    /**
     * True when the active network is a connected Wi-Fi network.
     */
    public static boolean isWIFIConnected(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static NetworkInfo getActiveNetwork(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager.getActiveNetworkInfo();
    }
}
