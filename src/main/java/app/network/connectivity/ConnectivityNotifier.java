/*
 * Shares one connectivity monitor among many listeners and relays its connect and disconnect
 * callbacks to each of them. subscribe creates the monitor on demand; the first subscriber
 * registers this notifier with it, while later subscribers get the monitor's current status at
 * once. When unsubscribe removes the last listener, the monitor is stopped and dropped, so the
 * next subscribe builds a new one.
 */
package app.network.connectivity;

import android.content.Context;

import com.helpshift.util.network.connectivity.HSConnectivityStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class ConnectivityNotifier implements ConnectivityListener {
    // Use a set so we don't notify duplicate listeners
    private final Set<ConnectivityListener> listeners = Collections.synchronizedSet(new LinkedHashSet<>());
    /** Connectivity monitor instance that provides connectivity updates */
    private ConnectivityMonitor monitor;
    private final ConnectivityMonitorFactory monitorFactory = new ConnectivityMonitorFactory();

    /**
     * Reuses an existing monitor, so the context matters only when a new monitor is built.
     */
    private void ensureMonitor(Context context) {
        if (monitor == null) {
            monitor = monitorFactory.createMonitor(context);
        }
    }

    private void registerWithMonitor() {
        monitor.addListener(this);
    }

    /**
     * Clearing the field after stop lets ensureMonitor create a fresh monitor for the next
     * subscriber.
     */
    private void stopMonitor() {
        if (monitor == null) {
            return;
        }
        monitor.stop();
        monitor = null;
    }

    public synchronized void subscribe(Context context, ConnectivityListener listener) {
        // Read before the add, so it is true only when no listener was present. A listener that is
        // already in the set is not added twice, but it is still sent the current status.
        boolean firstRegister = listeners.isEmpty();
        listeners.add(listener);
        ensureMonitor(context);

        if (firstRegister) {
            // For the first listener start receiving updates from the monitor
            registerWithMonitor();
        } else {
            // There is already a monitor; send the current status
            HSConnectivityStatus connectivityStatus = monitor.getStatus();
            switch (connectivityStatus) {
                case CONNECTED:
                    listener.onConnected();
                    break;
                case NOT_CONNECTED:
                    listener.onDisconnected();
                    break;
                // Any other status sends nothing to the new listener.
                default:
                    break;
            }
        }
    }

    public synchronized void unsubscribe(ConnectivityListener listener) {
        listeners.remove(listener);

        if (listeners.isEmpty()) {
            stopMonitor();
        }
    }

    @Override
    public void onConnected() {
        // Nothing to relay once every listener has unsubscribed.
        if (listeners.isEmpty()) {
            return;
        }

        // A copy, so a listener may subscribe or unsubscribe during the broadcast.
        for (ConnectivityListener listener : new ArrayList<>(listeners)) {
            listener.onConnected();
        }
    }

    @Override
    public void onDisconnected() {
        if (listeners.isEmpty()) {
            return;
        }

        for (ConnectivityListener listener : new ArrayList<>(listeners)) {
            listener.onDisconnected();
        }
    }
}
