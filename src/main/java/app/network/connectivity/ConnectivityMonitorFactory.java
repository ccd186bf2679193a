/*
 * Builds a ConnectivityMonitorImpl for a context; ConnectivityNotifier gets its monitor only
 * through this factory.
 */
package app.network.connectivity;

import android.content.Context;

public class ConnectivityMonitorFactory {
    public ConnectivityMonitor createMonitor(Context context) {
        return new ConnectivityMonitorImpl(context);
    }
}
