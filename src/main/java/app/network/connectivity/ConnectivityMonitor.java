/*
 * A connectivity source: it accepts listeners, can be stopped, and reports its current status.
 */
package app.network.connectivity;

import com.helpshift.util.network.connectivity.HSConnectivityStatus;

public interface ConnectivityMonitor {
    void addListener(ConnectivityListener listener);
    void stop();
    HSConnectivityStatus getStatus();
}
