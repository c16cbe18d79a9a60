/*
 * Declares what a page fragment needs from its activity: a context and inflater, alerts and
 * messages, the Wi-Fi name, the PLC manager and its status, paging between pages, reconnecting and
 * the PLC enable state.
 */
package com.taldevo.app.netcleaner;

import android.content.Context;
import android.view.LayoutInflater;
import com.taldevo.app.netcleaner.model.PlcManager;
import com.taldevo.app.netcleaner.model.VesselStatus;

public interface FragmentHost {
    Context getAppContext();
    void showAlert(String message, String action);
    void showMessage(String message);
    LayoutInflater getLayoutInflater();
    void setWifiName(String name);
    void disablePlc();
    String getWifiName();
    PlcManager getDevice();
    boolean isConnected();
    void showPreviousPage(LedBlinkFragment page);
    void showNextPage(LedBlinkFragment page);
    void reconnect();
    boolean isPlcEnabled();
    VesselStatus getStatus();
    void enablePlc();
}
