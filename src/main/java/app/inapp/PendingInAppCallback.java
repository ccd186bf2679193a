/*
 * Pairs a string key with an InAppCallback in two final fields.
 */
package app.inapp;

public class PendingInAppCallback {
    public final String key;
    public final InAppCallback callback;

    public PendingInAppCallback(String key, InAppCallback callback) {
        this.key = key;
        this.callback = callback;
    }
}
