package app.inapp;

import android.app.Activity;

import app.settings.SettingsManager;
import app.threading.TaskExecutor;

/**
 * ProactiveDisplayController
 *
 * Schedules in-app message display and dismissal on the task executor
 * and forwards state changes to the settings.
 *
 * Methods:
 *   scheduleShow, scheduleDismiss — enqueue display work on the executor
 *   onAppVisibilityChanged        — passes a true state on to the settings
 */
public class ProactiveDisplayController {

    private final com.helpshift.proactive.a_2 displayController;
    private final TaskExecutor handler;
    private final SettingsManager settings;
    public ProactiveDisplayController(SettingsManager settings, com.helpshift.proactive.a_2 displayController, TaskExecutor handler) {
        this.displayController = displayController;
        this.handler = handler;
        this.settings = settings;
    }

    private void showInAppMessage(Activity activity, boolean changingConfiguration) {
        displayController.Y(activity, changingConfiguration);
    }

    private void dismissInAppMessage() {
        displayController.Z();
    }

    /**
     * Display work runs on the executor, not on the calling thread, so the order of scheduleShow
     * and scheduleDismiss calls is kept only as far as the executor keeps submission order.
     */
    public void scheduleShow(final Activity activity, final boolean changingConfiguration) {
        handler.submit(() -> showInAppMessage(activity, changingConfiguration));
    }
    public void scheduleDismiss() {
        handler.submit(() -> dismissInAppMessage());
    }

    public void onAppVisibilityChanged(boolean inForeground) {
        // A false state is dropped, so nothing in the settings is reset when this is called with
        // false.
        if (!inForeground) return;
        settings.setNetworkAvailable(true);
    }
}
