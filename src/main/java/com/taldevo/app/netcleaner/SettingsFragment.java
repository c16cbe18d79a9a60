/*
 * Settings screen loaded from the preferences XML that watches two keys: a typed IP address and a
 * named address chosen from IpAddressStore. A typed address is accepted only if it matches the
 * platform IP pattern, and the selected name is then cleared. Picking a name copies its stored
 * address into the IP field. Returning false refuses the change, so the preference keeps its old
 * value.
 */
package com.taldevo.app.netcleaner;

import android.graphics.Color;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.annotation.Nullable;
import android.util.Patterns;

import com.taldevo.app.netcleaner.model.IpAddressStore;

public class SettingsFragment extends PreferenceFragment implements  Preference.OnPreferenceChangeListener {

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // load the preferences from an XML resource
        addPreferencesFromResource(R.xml.preferences);

        // The cast requires this key to be declared as an EditTextPreference in the XML.
        EditTextPreference addressPreference = (EditTextPreference)getPreferenceScreen().findPreference("pref_ip_address");
        if (addressPreference != null) {
            addressPreference.setOnPreferenceChangeListener(this);
        }

        // monitor storage pref
        Preference addressSelectPreference = getPreferenceScreen().findPreference("pref_ip_address_select");
        if (addressSelectPreference != null) {
            addressSelectPreference.setOnPreferenceChangeListener(this);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        if (getView() != null) {
            // The white background is reapplied on each resume, once the view exists.
            getView().setBackgroundColor(Color.WHITE);
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        if ("pref_ip_address".equals(preference.getKey())) {
            return validateIpAddress(preference, newValue);
        } else if ("pref_ip_address_select".equals(preference.getKey())) {
            return applyStorageSelection(preference, newValue);
        }
        // Any other key accepts every value.
        return true;
    }

    /*
    Private methods
     */
    private boolean validateIpAddress(Preference preference, Object newValue) {
        boolean success = false;
        if (newValue != null) {
            String ipAddress = newValue.toString();
            success = Patterns.IP_ADDRESS.matcher(ipAddress).matches();
        }

        if (success) {
            preference.setSummary(newValue.toString());
            // clear name if address changes
            Preference storagePreference = getPreferenceScreen().findPreference("pref_ip_address_select");
            if (storagePreference != null) {
                SettingsStorageListPreference listPreference = (SettingsStorageListPreference)storagePreference;
                // The setValue override also passes this empty name to
                // IpAddressStore.selectAddress.
                listPreference.setValue("");
            }
        }
        return success;
    }

    private boolean applyStorageSelection(Preference preference, Object newValue) {
        boolean success = false;
        if (newValue != null) {
            // assign the stored address to the IP edit box
            EditTextPreference addressPreference = (EditTextPreference)getPreferenceScreen().findPreference("pref_ip_address");
            if (addressPreference != null) {
                // Setting the text from code does not call onPreferenceChange, so the address is
                // not validated and the selected name is not cleared.
                String ipAddress = IpAddressStore.getInstance(getActivity()).getAddress(newValue.toString());
                addressPreference.setText(ipAddress);
                addressPreference.setSummary(ipAddress);
            }
            // Any non-null name is accepted.
            success = true;
        }
        return success;
    }
}
