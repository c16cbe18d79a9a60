/*
 * List preference whose entries are the names stored in IpAddressStore, each name serving as both
 * label and value. It rebuilds its lists on construction and whenever the store calls onChanged,
 * which then reloads the current name from the store. Every setValue also writes the name back to
 * the store as the selected address. Only the constructors that take attributes register as a
 * store listener.
 */
package com.taldevo.app.netcleaner;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

import com.taldevo.app.netcleaner.model.IpAddressStore;

import java.util.Set;

public class SettingsStorageListPreference extends ListPreference implements IpAddressStore.Listener {

    private CharSequence[] entries = null;
    private CharSequence[] entryValues = null;


    public SettingsStorageListPreference(Context context) {
        // Does not register as a listener, so this instance will not see later store changes.
        super(context);
        reloadEntries();
    }

    public SettingsStorageListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        registerListener();
        reloadEntries();
    }

    public SettingsStorageListPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        // defStyleAttr is ignored; this delegates to the two-argument constructor, which registers
        // the listener.
        this(context, attrs);
    }

    public SettingsStorageListPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        this(context, attrs);
    }

    /*
    IpAddressStore.Listener implementation
     */
    @Override
    public void onChanged() {
        reloadEntries();
        // loadValue goes through setValue, so the loaded name is also written back through
        // selectAddress.
        loadValue();
    }

    /*
    ListPreference implementation
     */
    @Override
    public void setValue(String value) {
        super.setValue(value);
        persistValue(value);
    }

    /*
    Protected methods
     */
    protected void registerListener() {
        IpAddressStore.getInstance(getContext()).addListener(this);
    }

    protected void persistValue(String name) {
        IpAddressStore.getInstance(getContext()).selectAddress(name);
    }

    protected void loadValue() {
        String value = IpAddressStore.getInstance(getContext()).loadCurrentName();
        setValue(value);
    }

    protected void storeValue(String name) {
        IpAddressStore.getInstance(getContext()).setCurrentName(name);
    }

    protected void removeValue(String name) {
        IpAddressStore.getInstance(getContext()).setCurrentIp(name);
    }

    protected void reloadEntries() {
        // setup entries
        Set<String> entryNames = IpAddressStore.getInstance(getContext()).loadAddresses().keySet();
        entries = new CharSequence[entryNames.size()];
        entryValues = new CharSequence[entryNames.size()];
        int n = 0;
        for (String entry : entryNames) {
            entries[n] = entry;
            entryValues[n] = entry;
            ++n;
        }
        setEntries(entries);
        setEntryValues(entryValues);

        // Tells a displayed preference to redraw with the new entries.
        notifyChanged();
    }
}
