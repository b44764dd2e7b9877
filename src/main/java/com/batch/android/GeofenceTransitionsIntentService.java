/*
 * Turns geofence transition intents into tracked analytics events and one submitted transition
 * event. onHandleIntent parses the intent into a GeofencingEvent and passes it to
 * handleGeofencingEvent, which logs errors or, for each triggered geofence, tracks an enter or
 * exit event carrying location data and that geofence's request id. It then submits a single e or
 * f event holding all the ids. The geofence named GLOBAL_REFRESH_GEOFENCE is not tracked as a
 * zone: it triggers a meta exit event and a call to com.batch.android.g.a.b.e with the triggering
 * location.
 */
package com.batch.android;

import android.app.IntentService;
import android.content.Intent;
import android.location.Location;

import com.batch.android.a.a;
import com.batch.android.g.a.b.c;
import com.batch.android.g.e.e;
import com.batch.android.g.e.f;
import com.batch.android.i.d;
import com.batch.android.i.g;
import com.batch.android.json.JSONException;
import com.batch.android.json.JSONObject;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@a
public class GeofenceTransitionsIntentService extends IntentService
{
    private static final String TAG = "GeofenceTransitionsIS";

    @Override
    public void onCreate() {
        super.onCreate();
        Batch.onServiceCreate(this, false);
    }

    @Override
    public void onDestroy() {
        Batch.onServiceDestroy(this);
        super.onDestroy();
    }

    /**
     *	Default constructor
     */
    public GeofenceTransitionsIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        GeofencingEvent event = GeofencingEvent.fromIntent(intent);
        handleGeofencingEvent(event);
    }

    /**
     * Geofencing event handler
     */
    public void handleGeofencingEvent(GeofencingEvent geofencingEvent){

        // A null event is logged and dropped without touching any tracker.
        if (geofencingEvent == null) {
            com.batch.android.c.p.a("GeofenceTransitionIntentService triggered but did not received a geofencing event");
            return;
        }

        // Report errors and stop
        if (geofencingEvent.hasError()) {
            int errorCode = geofencingEvent.getErrorCode();
            // Errors are only logged through c.a's message for the code; no event is tracked or
            // submitted.
            com.batch.android.c.p.a(c.a(errorCode));
        } else {

            int transitionCode = geofencingEvent.getGeofenceTransition();
            geofencingEvent.getGeofenceTransition();

            // Get the Geofences that were triggered. A single event can trigger multiple geofences.
            List<Geofence> triggeredGeofences = geofencingEvent.getTriggeringGeofences();

            Map<String, Object> locationData = buildLocationData(geofencingEvent);
            // A single JSON object is reused across the loop, so each iteration overwrites id and
            // type (replacing the location map's type geofence with zone). The meta exit event
            // therefore carries the last id put, or none if only the global geofence triggered.
            JSONObject jsonEventDatas = new JSONObject(locationData);

            if(triggeredGeofences != null && !triggeredGeofences.isEmpty()) {

                // The set collapses duplicate request ids so each is submitted once.
                HashSet<String> rids = new HashSet<>(triggeredGeofences.size());
                boolean globalRefreshHasExited = false;

                for (Geofence geofence : triggeredGeofences) {

                    if (!geofence.getRequestId().equals("GLOBAL_REFRESH_GEOFENCE")) {

                        rids.add(geofence.getRequestId());

                        // Every transition other than exit, including dwell, is tracked under the
                        // enter name.
                        String eventName = (transitionCode == Geofence.GEOFENCE_TRANSITION_EXIT) ? "_GEOFENCE_EXIT" : "_GEOFENCE_ENTER";

                        try {
                            jsonEventDatas.put("id", geofence.getRequestId());
                            jsonEventDatas.put("type", "zone");
                        } catch (JSONException e) {
                            com.batch.android.c.p.a("Cannot put geofence id in jsonEventDatas",e);
                        }

                        Map<String, Object> event = new HashMap<>();
                        event.put("data", jsonEventDatas.toString());
                        // Locale.US keeps the uppercase conversion from changing letters under
                        // locales with special casing rules.
                        g.i().a(eventName.toUpperCase(Locale.US), event);
                    } else {
                        globalRefreshHasExited = true;
                    }
                }

                // When only the global refresh geofence triggered, the set is empty and no e or f
                // event is submitted.
                if (!rids.isEmpty()) {
                    com.batch.android.g.e.g event;

                    // Enter and dwell transitions build an e event, any other an f event
                    if (transitionCode != Geofence.GEOFENCE_TRANSITION_DWELL && transitionCode != Geofence.GEOFENCE_TRANSITION_ENTER) {
                        event = new f(rids, geofencingEvent.getTriggeringLocation());
                    } else {
                        event = new e(rids, geofencingEvent.getTriggeringLocation());
                    }

                    d.a().a(event);
                }

                // Checked after the loop, so the meta event fires once however the global geofence
                // appears in the list.
                if (globalRefreshHasExited) {
                    Map<String, Object> event = new HashMap<>();
                    event.put("data", jsonEventDatas.toString());
                    g.i().a("_GEOFENCE_EXIT_META".toUpperCase(Locale.US),event);
                    com.batch.android.g.a.b.e.a().a(this, geofencingEvent.getTriggeringLocation());
                }
            }
        }
    }

    /**
     * Build a Map containing the location informations
     */
    private Map<String, Object> buildLocationData(GeofencingEvent e)
    {
        Location location = e.getTriggeringLocation();

        // Cap the accuracy at 0 minimum
        double accuracy = Math.max(0d, location.getAccuracy());
        double lat = location.getLatitude();
        double lng = location.getLongitude();

        Map<String, Object> destMap = new HashMap<>();

        destMap.put("lat", lat);
        destMap.put("lng", lng);
        destMap.put("type", "geofence");
        destMap.put("acc", accuracy);

        // The date is added only for a positive fix time, stored as a double of its milliseconds,
        // e.g. 1500 becomes 1500.0.
        long time = location.getTime();

        if (time > 0) {
            destMap.put("date", (double) time);
        }

        return destMap;
    }
}
