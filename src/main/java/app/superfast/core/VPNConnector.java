/*
 * Ties a UI object to OpenVpnService: binding starts in the constructor, onServiceConnected joins
 * the service's connector list, and the service then calls update on the main thread, which copies
 * its byte counters into newStats before onUpdate runs.
 */
package app.superfast.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds OpenVpnService and calls onUpdate, on the main thread, once bound and after each of the
 * service's updates.
 */
public abstract class VPNConnector implements ServiceConnection {
    public OpenVpnService service;
    public final Stats newStats = new Stats();
    private final Context context;

    public static class Stats {
        public long rxBytes, txBytes;
    }

    public VPNConnector(Context context, boolean activityIsUI) {
        this.context = context;
        // BIND_AUTO_CREATE creates the service if it is not running, so a connector works before
        // any VPN is started.
        context.bindService(new Intent(context, OpenVpnService.class), this, Context.BIND_AUTO_CREATE);
    }

    public abstract void onUpdate(OpenVpnService service);

    void update() {
        // service is set here, as the service only calls update on connectors in its list, which
        // they join once bound.
        newStats.rxBytes = service.rxBytes;
        newStats.txBytes = service.txBytes;
        onUpdate(service);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        service = ((OpenVpnService.LocalBinder) binder).getService();
        service.connectors.add(this);
        update();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        service = null;
    }

    public void stopActiveDialog() {
        if (service != null) {
            service.stopActiveDialog();
        }
    }

    public void unbind() {
        if (service != null) {
            // Leaving the list first stops updates that are posted but not yet run, since the
            // service copies the list only when the update runs.
            service.connectors.remove(this);
        }
        context.unbindService(this);
    }
}
