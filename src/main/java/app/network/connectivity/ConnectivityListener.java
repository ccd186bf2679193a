/*
 * Callbacks for network connect and disconnect events; ConnectivityNotifier relays both to its
 * subscribers.
 */
package app.network.connectivity;

public interface ConnectivityListener {
    void onConnected();
    void onDisconnected();
}
