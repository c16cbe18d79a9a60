/*
 * Activity base that keeps one visible fragment and sets up the toolbar. switchFragment hides
 * currentFragment and shows the given one in a single animated transaction, then records it as
 * current; setupToolbar needs a content view that holds R.id.toolbar.
 */
package com.taldevo.app.netcleaner;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

public class ToolbarActivity extends AppCompatActivity {
    protected Fragment currentFragment = null;

    protected void switchFragment(Fragment fragment, int enter, int exit) {
        // Fragments are compared by getId(), so switching to one with the current id does nothing;
        // currentFragment must be set before the first call.
        if (fragment.getId() != currentFragment.getId()) {
            FragmentManager manager = getFragmentManager();
            FragmentTransaction fragmentTransaction = manager.beginTransaction();
            fragmentTransaction.setCustomAnimations(enter, exit);
            fragmentTransaction.hide(currentFragment);
            fragmentTransaction.show(fragment);
            fragmentTransaction.commit();
            currentFragment = fragment;
        }
    }

    protected void setupToolbar() {
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_left);
        toolbar.setLogo(R.mipmap.logo_name);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
    }
}
