/*
 * Turns activity start, stop and resume callbacks and orientation changes into show and dismiss
 * requests on ProactiveDisplayController. While the app has started activities, it stays
 * subscribed to a ConnectivityNotifier. Started and stopped counts decide when the last activity
 * has left. A stop caused by a configuration change is remembered, so the next resume asks for a
 * show flagged as a configuration change. Orientation is watched by a separate
 * ComponentCallbacks2, attached either by register or by the first tracked start, and connectivity
 * events go straight to the controller.
 */
package app.inapp;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.res.Configuration;
import android.os.Bundle;

import app.lifecycle.ActivityTracker;
import app.network.connectivity.ConnectivityListener;
import app.network.connectivity.ConnectivityNotifier;

/**
 * ActivityLifecycleTracker
 *
 * Tracks activity lifecycle callbacks and orientation changes to decide
 * when in-app messages are shown and dismissed.
 *
 * Callbacks:
 *   Activity lifecycle events, configuration changes
 *
 * Methods:
 *   register                       — registers lifecycle callbacks
 *   onConnected, onDisconnected    — forward connectivity changes to the controller
 */
public class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks, ConnectivityListener {
    private final ProactiveDisplayController controller;
    private final ConnectivityNotifier registry;
    private final ComponentCallbacks2 configCallbacks;

    /**
     * Both counts only ever grow, and the app counts as left when a stop that is not a
     * configuration change makes them equal; for example, two starts followed by two plain stops
     * reach 2 == 2 and trigger the dismiss.
     */
    private int startedCount = 0;
    private int stoppedCount = 0;
    /**
     * Each stop sets this from the activity's own flag, and the next resume or
     * orientation-triggered show consumes and clears it.
     */
    private boolean changingConfigurations = false;
    /**
     * Keeps the connectivity subscription from being made twice; it is cleared when the last
     * activity stops, so a later start subscribes again.
     */
    private boolean registered = false;
    /**
     * -1 means no orientation is known yet, and it is never set back to -1 once a real value is
     * read.
     */
    private int lastOrientation = -1;

    public ActivityLifecycleTracker(ProactiveDisplayController controller, ConnectivityNotifier registry) {
        this.controller = controller;
        this.registry = registry;
        /* The app may already be in the foreground when this tracker is
           created; count that activity as started. */
        if (ActivityTracker.isForeground()) {
            startedCount++;
            Activity topActivity = ActivityTracker.getCurrentActivity();
            if (topActivity != null && topActivity.getResources() != null) {
                lastOrientation = topActivity.getResources().getConfiguration().orientation;
            }
        }
        configCallbacks = new ComponentCallbacks2() {
            @Override
            public void onConfigurationChanged(Configuration newConfig) {
                Activity topActivity = ActivityTracker.getCurrentActivity();
                if (lastOrientation != -1) {
                    // With lastOrientation 1 and a new orientation 2, a flagged show is requested
                    // for the top activity and the pending flag is cleared so the following resume
                    // does not reuse it; the first reported orientation is only recorded.
                    if (newConfig.orientation != lastOrientation && topActivity != null) {
                        dispatchShow(topActivity, true);
                        changingConfigurations = false;
                    }
                }
                // Recorded even when no show was requested, so the next comparison uses the latest
                // orientation.
                lastOrientation = newConfig.orientation;
            }

            @Override
            public void onLowMemory() { }

            @Override
            public void onTrimMemory(int level) { }
        };
    }

    private void dispatchShow(Activity activity, boolean isChangingConfiguration) {
        controller.scheduleShow(activity, isChangingConfiguration);
    }

    private void dispatchDismiss() {
        controller.scheduleDismiss();
    }

    /**
     * Removing before adding keeps repeated calls from registering the tracker or the
     * configuration callbacks twice; without a current activity, onActivityStarted attaches them
     * later.
     */
    public void register(Application application) {
        application.unregisterActivityLifecycleCallbacks(this);
        application.registerActivityLifecycleCallbacks(this);
        if (ActivityTracker.getCurrentActivity() != null) {
            application.unregisterComponentCallbacks(configCallbacks);
            application.registerComponentCallbacks(configCallbacks);
            if (!registered) {
                registry.subscribe(application, this);
                registered = true;
            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }
    @Override
    public void onActivityStarted(Activity activity) {
        startedCount++;
        // Because lastOrientation is never reset, this block runs at most once per tracker, and
        // not at all if the constructor already read an orientation.
        if (ActivityTracker.isTracking() && lastOrientation == -1) {
            lastOrientation = activity.getResources().getConfiguration().orientation;
            
            /* Ensure we're not already registered before registering */
            activity.getApplication().unregisterComponentCallbacks(configCallbacks);
            activity.getApplication().registerComponentCallbacks(configCallbacks);
        }
        if (!registered) {
            registry.subscribe(activity.getApplicationContext(), this);
        }
        // Set unconditionally, so later starts skip the subscribe until the last plain stop clears
        // it.
        registered = true;
    }
    @Override
    public void onActivityResumed(Activity activity) {
        // Passes on whether the preceding stop was a configuration change, then clears the flag so
        // an ordinary later resume is not flagged.
        dispatchShow(activity, changingConfigurations);
        changingConfigurations = false;
    }
    @Override
    public void onActivityPaused(Activity activity) { }
    @Override
    public void onActivityStopped(Activity activity) {
        stoppedCount++;
        changingConfigurations = activity.isChangingConfigurations();
        // A stop during a configuration change never counts as leaving the app, even when the
        // counts match, because the activity is being recreated.
        if (!changingConfigurations) {
            if (startedCount == stoppedCount) {
                registered = false;
                registry.unsubscribe(this);
                dispatchDismiss();
            }
        }
    }
    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
    @Override
    public void onActivityDestroyed(Activity activity) { }

    @Override
    public void onConnected() {
        // The controller acts only on true, marking the network available in settings, so
        // onDisconnected has no effect there.
        controller.onAppVisibilityChanged(true);
    }

    @Override
    public void onDisconnected() {
        controller.onAppVisibilityChanged(false);
    }
}
