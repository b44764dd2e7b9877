package app.proactive;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;

import lifecycle.AppLifecycleManager;
import lifecycle.AppStateListener;
import tracking.ActivityTracker;

/**
 * ProactiveLifecycleObserver is responsible for observing the lifecycle of activities and handling
 * configuration changes like screen orientation. It forwards these events to the
 * ProactiveDisplayCoordinator and listens for app foreground/background state changes.
 */
public class ProactiveLifecycleObserver implements Application.ActivityLifecycleCallbacks, AppStateListener {

    private final ProactiveDisplayCoordinator coordinator;  // Manages campaign display
    private final AppLifecycleManager lifecycleManager;  // Custom lifecycle manager for foreground/background tracking
    /**
     * Set from isChangingConfigurations when an activity stops. It is passed as the pending flag
     * on the next resume or orientation change, then cleared.
     */
    private boolean changingConfig = false;  // Flag to track device configuration changes (rotation)
    /**
     * Background is detected when the started and stopped counts are equal. Neither counter is
     * ever reset; they are only compared.
     */
    private int startedCount = 0;  // Counts the number of activities started
    private int stoppedCount = 0;  // Counts the number of activities stopped
    private boolean registered = false;  // Whether this observer is registered with the lifecycle manager
    /**
     * -1 means not yet known. Orientation changes are ignored until a real value has been
     * recorded.
     */
    private int lastOrientation = -1;  // Last known screen orientation

    // Component callbacks are used to capture configuration changes like screen orientation
    private final ComponentCallbacks2 configCallbacks = new ComponentCallbacks2() {
        @Override
        public void onConfigurationChanged(Configuration config) {
            final Activity activity = ActivityTracker.getCurrentActivity();

            // Check if the orientation has changed
            if (lastOrientation != -1 && config.orientation != lastOrientation) {
                // Redisplays on the current activity with the pending flag set. This only happens
                // once a previous orientation is known and the new one differs.
                if (activity != null) {
                    ProactiveLifecycleObserver.this.notifyDisplay(activity,true);
                    changingConfig=false;
                }
            }

            // Update last known orientation
            lastOrientation = config.orientation;
        }

        @Override
        public void onLowMemory() {}  // Handle low memory scenarios (not used)

        @Override
        public void onTrimMemory(int level) {}  // Handle memory trimming (not used)
    };

    /**
     * Constructor for initializing the ProactiveLifecycleObserver with coordinator and lifecycle manager.
     * Reads the current screen orientation if an activity is already in the foreground.
     *
     * @param coordinator The ProactiveDisplayCoordinator instance to manage campaign display
     * @param lifecycleManager The lifecycle manager to track app foreground/background changes
     */
    public ProactiveLifecycleObserver(ProactiveDisplayCoordinator coordinator, AppLifecycleManager lifecycleManager) {
        this.coordinator = coordinator;
        this.lifecycleManager = lifecycleManager;

        // If the app is already in the foreground, initialize startedCount and orientation
        if (ActivityTracker.isInForeground()) {
            // Counts the activity that started before this observer existed, so its later stop
            // brings the counters level. Without it, stoppedCount would run one ahead and
            // background would never be detected.
            this.startedCount++;
            Context currentActivity = ActivityTracker.getCurrentActivity();
            if (currentActivity != null && currentActivity.getResources() != null) {
                lastOrientation = currentActivity.getResources().getConfiguration().orientation;
            }
        }
    }

    /**
     * Notifies the coordinator to handle the display of an activity for campaign flows.
     *
     * @param activity The activity to be processed for campaign display
     * @param changingConfig A flag to indicate if the device's configuration is changing
     */
    private void notifyDisplay(Activity activity,boolean changingConfig) {
        coordinator.showOnActivity(activity,changingConfig);
    }

    /**
     * Notifies the coordinator when the app goes into the background.
     */
    private void notifyBackground() {
        coordinator.showNow();
    }

    /**
     * Called when the app comes into the foreground.
     * Forwards the visibility change to the coordinator.
     */
    @Override
    public void onAppForeground() {
        coordinator.onVisibilityChanged(true);
    }

    /**
     * Registers the lifecycle callbacks for activity lifecycle events and component callbacks.
     * Registers this observer with the lifecycle manager only once.
     *
     * @param application The application instance where callbacks are registered
     */
    public void register(Application application) {
        // Unregistering first keeps a repeated register call from delivering every callback twice.
        application.unregisterActivityLifecycleCallbacks(this);
        application.registerActivityLifecycleCallbacks(this);

        // With no current activity, this hookup is left to onActivityStarted.
        if (ActivityTracker.getCurrentActivity()!= null) {
            application.unregisterComponentCallbacks(configCallbacks);
            application.registerComponentCallbacks(configCallbacks);
            if (!registered) {
                lifecycleManager.addListener(application, this);
                this.registered = true;
            }
        }
    }

    /**
     * Called when the app goes into the background.
     * Forwards the visibility change to the coordinator.
     */
    @Override
    public void onAppBackground() {
        coordinator.onVisibilityChanged(false);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

    @Override
    public void onActivityDestroyed(Activity activity) {}

    @Override
    public void onActivityPaused(Activity activity) {}

    /**
     * Called when an activity is resumed.
     * It notifies the coordinator to handle the resumed activity.
     *
     * @param activity The resumed activity
     */
    @Override
    public void onActivityResumed(Activity activity) {
        // Passes the flag once and then clears it, so only the first resume after a recreation is
        // treated as pending.
        notifyDisplay(activity,changingConfig);
        changingConfig = false;  // Reset the flag after handling configuration change
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

    /**
     * Called when an activity starts.
     * Registers lifecycle and component callbacks if not already registered.
     *
     * @param activity The started activity
     */
    @Override
    public void onActivityStarted(Activity activity) {
        startedCount++;

        // Update orientation if necessary
        if (ActivityTracker.isInitialized() && lastOrientation == -1) {
            lastOrientation = activity.getResources().getConfiguration().orientation;
            activity.getApplication().unregisterComponentCallbacks(configCallbacks);
            activity.getApplication().registerComponentCallbacks(configCallbacks);
        }

        // Register lifecycle manager if not already registered
        if(!registered) {
            lifecycleManager.addListener(activity.getApplicationContext(), this);
        }

        // Set after every start, even when the listener was already added.
        this.registered = true;
    }

    /**
     * Called when an activity stops.
     * Tracks configuration changes and unregisters from the lifecycle manager when no activities are in the foreground.
     *
     * @param activity The stopped activity
     */
    @Override
    public void onActivityStopped(Activity activity) {
        stoppedCount++;
        // True while the activity is stopping only to be recreated, as on rotation.
        changingConfig = activity.isChangingConfigurations();  // Check if the app is undergoing configuration changes

        // An activity recreated for a configuration change never counts as leaving. Otherwise,
        // equal counts mean no activity is visible, so the listener is dropped and is re-added on
        // the next start.
        if (!changingConfig && startedCount == stoppedCount){
            this.registered = false;
            lifecycleManager.removeListener(this);
            notifyBackground();  // Notify coordinator if app is completely in background
        }
    }
}
