package app.proactive;

import android.app.Activity;

import session.SessionTracker;
import threading.Dispatcher;

/**
 * ProactiveDisplayCoordinator forwards display requests to the ProactiveController through
 * the dispatcher and updates the session tracker when the app comes to the foreground.
 */
public class ProactiveDisplayCoordinator {

    /**
     * All three collaborators are fixed at construction and never replaced.
     */
    private final ProactiveController controller;
    private final Dispatcher dispatcher;
    private final SessionTracker sessionTracker;

    /**
     * Constructs a new ProactiveDisplayCoordinator with the specified components.
     *
     * @param sessionTracker The Session tracker to manage sessions
     * @param controller The controller responsible for managing proactive campaign logic
     * @param dispatcher The dispatcher that runs the controller calls
     */
    public ProactiveDisplayCoordinator(SessionTracker sessionTracker, ProactiveController controller, Dispatcher dispatcher) {
        this.controller = controller;
        this.dispatcher = dispatcher;
        this.sessionTracker = sessionTracker;
    }

    /**
     * Asks the controller, through the dispatcher, to show proactive content on the given activity.
     *
     * @param activity The activity to show the proactive options on.
     * @param usePending Flag passed on to the controller.
     */
    public void showOnActivity(final Activity activity, boolean usePending) {
        // The lambda holds the activity until the dispatcher runs it, so by then the activity may
        // no longer be resumed.
        dispatcher.dispatch(() -> controller.displayOn(activity, usePending));
    }

    /**
     * Notifies the controller, through the dispatcher, that the app went to the background.
     */
    public void showNow() {
        // Goes through the same dispatcher as display requests.
        dispatcher.dispatch(() -> controller.handleBackground());
    }

    /**
     * Called when the visibility of the app changes.
     * Refreshes the session when the app comes to the foreground.
     *
     * @param isForeground Flag indicating whether the app is in the foreground or not.
     */
    public void onVisibilityChanged(boolean isForeground) {
        // Only foreground transitions act here. The background path reaches the controller through
        // showNow instead.
        if(!isForeground) return;
        sessionTracker.refreshSession(true);
    }
}
