/*
 * Installs MultiDex as soon as the base context is attached, before other application code runs.
 */
package com.taldevo.app.netcleaner;

import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;

public class NetCleanerApplication extends Application {

   @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }
}
