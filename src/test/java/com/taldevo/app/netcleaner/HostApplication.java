/*
 * Keeps one ServiceController per ServiceConnection, so unbinding a connection unbinds and
 * destroys exactly the service its bind created. The binder is taken from the created service at
 * bind time but handed over only when the main looper runs.
 */
package com.taldevo.app.netcleaner;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's application with the host's part of binding that Robolectric leaves out: a bind
 * creates the real service and hands its binder to the connection on the main looper, and an
 * unbind destroys that service, so the next bind gets a new one.
 */
public class HostApplication extends NetCleanerApplication {
    private final Map<ServiceConnection, ServiceController<ClientSocketService>> bound = new HashMap<>();

    @Override
    public boolean bindService(final Intent service, final ServiceConnection connection, int flags) {
        // The flags are ignored, and the service is created at once even without BIND_AUTO_CREATE.
        ServiceController<ClientSocketService> controller =
                Robolectric.buildService(ClientSocketService.class, service).create();
        bound.put(connection, controller);
        final IBinder binder = controller.get().onBind(service);
        // Posted rather than called, so the connection receives the binder only when the test
        // advances the main looper.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                connection.onServiceConnected(new ComponentName(HostApplication.this, ClientSocketService.class), binder);
            }
        });
        return true;
    }

    @Override
    public void unbindService(ServiceConnection connection) {
        // An unknown or already unbound connection is a no-op.
        ServiceController<ClientSocketService> controller = bound.remove(connection);
        if (controller != null) {
            controller.unbind().destroy();
        }
    }
}
