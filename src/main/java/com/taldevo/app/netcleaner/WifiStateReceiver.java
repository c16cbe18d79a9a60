/*
 * Turns Wi-Fi network-state broadcasts into a network name for the host. Only
 * NETWORK_STATE_CHANGED_ACTION carrying Wi-Fi network info is handled. The host gets the SSID when
 * connected, Wi-Fi is enabled and the supplicant state is COMPLETED, and an empty string in every
 * other handled case.
 */
package com.taldevo.app.netcleaner;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class WifiStateReceiver extends BroadcastReceiver {

    /**
     * onReceive calls this without a null check, so the receiver must be built with a non-null
     * host.
     */
    protected FragmentHost host = null;

    public WifiStateReceiver(FragmentHost host) {
        this.host = host;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
            NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            // Other actions, missing info and non-Wi-Fi network types leave the host's name
            // unchanged rather than clearing it.
            if (info != null) {
                if (ConnectivityManager.TYPE_WIFI == info.getType()) {
                    boolean connected = info.isConnected();
                    if (connected) {
                        WifiManager manager = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                        if (manager != null) {
                            if (manager.isWifiEnabled()) {
                                WifiInfo wifiInfo = manager.getConnectionInfo();
                                if (wifiInfo.getSupplicantState() == SupplicantState.COMPLETED) {
                                    String name = wifiInfo.getSSID();
                                    // A null SSID is mapped to empty, so setWifiName never
                                    // receives null from here.
                                    if (name == null) {
                                        name = "";
                                    }
                                    host.setWifiName(name);
                                }
                                else {
                                    host.setWifiName("");
                                }
                            }
                            else {
                                host.setWifiName("");
                            }
                        }
                        else {
                            host.setWifiName("");
                        }
                    } else {
                        host.setWifiName("");
                    }
                }
            }
        }
    }
}
