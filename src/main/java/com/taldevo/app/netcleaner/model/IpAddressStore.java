/*
 * Keeps a named list of device IP addresses and the currently selected one in the app's default
 * SharedPreferences, shared through one lazily created instance. Each name is itself a preference
 * key holding its address, and a comma-joined list of names under PREF_STORED_IPS tells load which
 * keys to read back. Adding an address stores it, makes it current and notifies registered
 * listeners; selecting a name copies its address into the current IP and name preferences.
 */
package com.taldevo.app.netcleaner.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;

import com.taldevo.app.netcleaner.R;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class IpAddressStore {
    public static final String SEPARATOR = ",";
    public static final String PREF_IP_ADDRESS = "pref_ip_address";
    public static final String PREF_IP_ADDRESS_SELECT = "pref_ip_address_select";
    public static final String PREF_IP_NAME = "pref_ip_name";
    public static final String PREF_STORED_IPS = "pref_stored_ips";

    private static IpAddressStore instance = null;
    protected Context context = null;
    protected String currentIp = "";
    protected String currentName = "";
    protected HashMap<String, String> addressByName = new HashMap<String, String>();
    protected Set<IpAddressStore.Listener> listeners;

    /**
     * Created on the first call with that call's context; later calls return the same instance and
     * ignore their argument.
     */
    public static IpAddressStore getInstance(Context context) {
        if (instance == null) {
            instance = new IpAddressStore(context);
        }
        return instance;
    }

    private IpAddressStore(Context context) {
        listeners = new HashSet<>();
        this.context = context;
        load();
    }

    /**
     * These helpers write through commit, which writes synchronously and returns whether the write
     * succeeded.
     */
    public static boolean removePref(Context ctx, String key) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
        Editor editor = sp.edit();
        editor.remove(key);
        return editor.commit();
    }

    public static boolean putPref(Context ctx, String key, String value) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
        Editor editor = sp.edit();
        editor.putString(key, value);
        return editor.commit();
    }

    public static String getPref(Context ctx, String key, @NonNull String defaultValue) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
        String value = sp.getString(key, defaultValue);
        return value;
    }

    /**
     * currentIp must load before the addresses, because ensureDefaultAddress falls back to it when
     * no stored name has an address.
     */
    protected void load() {
        loadCurrentIp();
        loadCurrentName();
        loadAddresses();
    }

    public void addListener(IpAddressStore.Listener listener) {
        listeners.add(listener);
    }

    public void setCurrentIp(String address) {
        currentIp = address;
        putPref(context, PREF_IP_ADDRESS, currentIp);
    }

    /**
     * Must run after the map holds the new name, since the stored name list is rebuilt from the
     * map's keys.
     */
    protected void persistIp(String address, String name) {
        putPref(context, name, address);
        putPref(context, PREF_STORED_IPS, joinStoredIps());
    }

    public String loadCurrentIp() {
        currentIp = getPref(context, PREF_IP_ADDRESS, context.getString(R.string.client_ip));
        return currentIp;
    }

    public void setCurrentName(String name) {
        currentName = name;
        putPref(context, PREF_IP_NAME, currentName);
    }

    public String loadCurrentName() {
        currentName = getPref(context, PREF_IP_NAME, "");
        return currentName;
    }

    /**
     * An unknown name, or one mapped to an empty address, leaves the current IP and name
     * unchanged.
     */
    public void selectAddress(String name) {
        String address = getAddress(name);
        if (address != null && !address.isEmpty()) {
            setCurrentName(name);
            setCurrentIp(address);
        }
    }

    /**
     * Joins keys in HashMap iteration order, so the stored order is not insertion order; an empty
     * map gives an empty string.
     */
    protected String joinStoredIps() {
        Set<String> set = addressByName.keySet();
        StringBuffer buffer = new StringBuffer();
        for (String name : set) {
            if (buffer.length() > 0) {
                buffer.append(SEPARATOR);
            }
            buffer.append(name);
        }
        return buffer.toString();
    }

    public String getAddress(String name) {
        return addressByName.get(name);
    }

    /**
     * Adds to the existing map without clearing it and returns that same map. With no stored list
     * the default is the client_ip string resource, read as a single name; names whose key holds
     * no address are skipped.
     */
    public HashMap<String, String> loadAddresses() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String items = sp.getString(PREF_STORED_IPS, context.getString(R.string.client_ip));
        String[] names = items.split(SEPARATOR);
        for (String name : names) {
            String ip = sp.getString(name, "");
            if (!ip.isEmpty()) {
                addressByName.put(name, ip);
            }
        }
        ensureDefaultAddress();
        return addressByName;
    }

    /**
     * With nothing loaded, the current IP becomes an entry named after itself, for example key X
     * mapping to X.
     */
    protected void ensureDefaultAddress() {
        if (addressByName.isEmpty()) {
            addressByName.put(currentIp, currentIp);
        }
    }

    /**
     * Drops the entry whose key equals the current IP, such as the placeholder from
     * ensureDefaultAddress, but never the last entry. Example: with {X: X} and addAddress(X,
     * Boat), the map becomes {X: X, Boat: X}, currentIp is X, and X is removed, leaving {Boat: X}.
     */
    protected void removeCurrentIfExtra() {
        if ((addressByName.size() > 1) && (currentIp != null)) {
            if (addressByName.containsKey(currentIp)) {
                addressByName.remove(currentIp);
            }
        }
    }

    /**
     * Listeners sit in a HashSet, so each registered listener is called once per change, in no set
     * order.
     */
    protected void notifyListeners() {
        Iterator<IpAddressStore.Listener> iterator = listeners.iterator();
        while (iterator.hasNext()) {
            IpAddressStore.Listener listener = iterator.next();
            listener.onChanged();
        }
    }

    /**
     * Order matters: the map is updated before persistIp rebuilds the name list, and the current
     * IP is set before removeCurrentIfExtra compares keys against it.
     */
    public void addAddress(String address, String name) {
        addressByName.put(name, address);
        persistIp(address, name);
        setCurrentName(name);
        setCurrentIp(address);
        removeCurrentIfExtra();
        notifyListeners();
    }

    public interface Listener {
        void onChanged();
    }
}
