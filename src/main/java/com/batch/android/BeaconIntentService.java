package com.batch.android;

import android.app.Activity;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.batch.android.a.a;
import com.batch.android.g.a.a.b;
import com.batch.android.g.a.a.c;
import com.batch.android.g.a.a.d;
import com.batch.android.i.g;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.nearby.Nearby;
import com.google.android.gms.nearby.messages.EddystoneUid;
import com.google.android.gms.nearby.messages.IBeaconId;
import com.google.android.gms.nearby.messages.Message;
import com.google.android.gms.nearby.messages.MessageListener;
import com.google.android.gms.nearby.messages.MessagesOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 *	IntentService which will handle the Google Play Service New Messages via the PendingIntent method
 */
@a
public class BeaconIntentService extends IntentService
{
    private static final String TAG = "BeaconIS";

    /**
     *  The google api client instance
     */
    private static GoogleApiClient googleApiClient;

    /**
     *	Default constructor
     */
    public BeaconIntentService() {
        super(TAG);
    }

    /**
     * Connect a GoogleApiClient if possible
     */
    private void connectClient(Context context, GoogleApiClient googleApiClient) {

        // Connect the client if possible (the Nearby Messages API is available)
        if (b.a().c(context) == b.a.COMPATIBLE && googleApiClient != null) {
            googleApiClient.connect();
        }
    }

    /**
     * Disconnect a GoogleApiClient if possible
     */
    private void disconnectClient(Context context, GoogleApiClient googleApiClient) {

        // Disconnect the client if possible (the Nearby Messages API is available)
        if (b.a().c(context) == b.a.COMPATIBLE && googleApiClient != null && googleApiClient.isConnected()) {
            googleApiClient.disconnect();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Batch.onServiceCreate(this, false);

        // The client exists only after getGoogleApiClient has run. Until then the service handles
        // intents without connecting anything.
        if (googleApiClient != null) {
            connectClient(this, googleApiClient);
        }
    }

    @Override
    public void onDestroy() {
        // Disconnects the shared static client when this service stops, so a caller holding it
        // from getGoogleApiClient may find it disconnected afterwards.
        if (googleApiClient != null) {
            disconnectClient(this, googleApiClient);
        }
        Batch.onServiceDestroy(this);
        super.onDestroy();
    }

    /**
     * Return the google api client instance creation if needed
     */
    public static GoogleApiClient getGoogleApiClient(Activity activity)
    {
        // Not instantiated yet
        if (googleApiClient == null) {
            // Built only once and kept in a static field, so every instance of this service reuses
            // it; it holds the application context, not the Activity, which may be destroyed.
            googleApiClient = new GoogleApiClient.Builder(activity.getApplicationContext())
                    .addApi(Nearby.MESSAGES_API,
                            new MessagesOptions.Builder()
                                    .setPermissions(2)
                                    .build()
                    )
                    .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                        @Override
                        public void onConnected(Bundle connectionHint) {}
                        @Override
                        public void onConnectionSuspended(int cause) {}
                    })
                    .build();
        }

        // Blocks the calling thread for up to 5 seconds while connecting, so this must not run on
        // the main thread. If the connection fails, the client is still returned, unconnected.
        if (!googleApiClient.isConnected()) {
            googleApiClient.blockingConnect(5, TimeUnit.SECONDS);
        }

        return googleApiClient;
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Let Nearby parse the intent and dispatch found/lost messages
        Nearby.Messages.handleIntent(intent, new MessageListener() {
            @Override
            public void onFound(Message message) {
                handleMessageReception(message);
            }

            @Override
            public void onLost(Message message) {
                // Lost messages are only logged. They never produce an exit event.
                com.batch.android.c.p.c(false, "Lost message via PendingIntent: " + message);
            }
        });
    }

    /**
     * Handle a beacon event
     */
    public void handleMessageReception(Message message)
    {
        // A null list means no items are loaded yet. In that case the list is reloaded once, if
        // b_2.a allows it, before giving up.
        List<com.batch.android.g.a.a.a> items = b.a().b();

        if (items == null) {

            // No items loaded: retry once after b_2.b() if b_2.a() allows it
            // Otherwise items stay null and nothing is processed
            if (!com.batch.android.g.a.b_2.a(getApplicationContext())) {
                return;
            }

            com.batch.android.g.a.b_2.b(getApplicationContext());
            items = b.a().b();

            if (items == null) {
                return;
            }
        }

        // The core request ids
        List<String> requestIds = new ArrayList<>();

        // iBeacon reception
        if ("__i_beacon_id".equals(message.getType()))
        {
            IBeaconId iBeaconMessage = IBeaconId.from(message);
            String rawUuid = iBeaconMessage.getProximityUuid().toString();
            short major = iBeaconMessage.getMajor();
            short minor = iBeaconMessage.getMinor();

            // Scan each item and get corresponding items
            for (com.batch.android.g.a.a.a geofenceItem : items)
            {
                if (geofenceItem instanceof d) {
                    d iBeaconItem = (d)geofenceItem;

                    // UUID match
                    if (rawUuid.equals(iBeaconItem.b()))
                    {
                        // A null major on the item matches any beacon with the UUID, and the minor
                        // is then ignored. A null minor matches any minor under a matching major.
                        // A minor set without a major is never checked.
                        if (iBeaconItem.d() == null || (iBeaconItem.d().equals(major) && (iBeaconItem.c() == null || iBeaconItem.c().equals(minor)))) {
                            requestIds.add(geofenceItem.a());
                        }
                    }
                }
            }
        }
        // Eddystone UID
        else if ("__eddystone_uid".equals(message.getType()))
        {
            EddystoneUid eddystoneUid = EddystoneUid.from(message);
            String namespace = eddystoneUid.getNamespace();
            String instance = eddystoneUid.getInstance();

            // Scan each item and get corresponding items
            for (com.batch.android.g.a.a.a geofenceItem : items)
            {
                if (geofenceItem instanceof c) {
                    c eddystoneItem = (c)geofenceItem;

                    // Namespace match
                    if (namespace.equals(eddystoneItem.b())) {

                        // A null instance on the item matches every Eddystone beacon in the
                        // namespace.
                        if (eddystoneItem.c() == null || eddystoneItem.c().equals(instance)) {
                            requestIds.add(geofenceItem.a());
                        }
                    }
                }
            }
        }

        // Trigger the event for each found request id
        for (String requestId : requestIds) {
            // Items with a null id can still match, so they are skipped here rather than tracked.
            if (requestId != null) {

                // Build the map of RID + Source
                Map<String, Object> beaconDatas = new HashMap<>();
                Map<String, Object> event = new HashMap<>();
                beaconDatas.put("id", requestId);
                beaconDatas.put("type", "beacon");
                // The data value is the Map.toString form, for example {id=R1, type=beacon}, not
                // JSON. Key order follows the HashMap.
                event.put("data", beaconDatas.toString());

                // Track the enter event with the RID + Source
                g.i().a("_GEOFENCE_ENTER",event);

                // Submit a beacon event for this request id
                com.batch.android.i.d.a().a(new com.batch.android.g.e.a(requestId));
            }
        }
    }
}
