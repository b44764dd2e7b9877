/*
 * Stand-in for the closed Batch push SDK (com.batch.android), which no registry serves. It holds only
 * what com.seltetro.batchbridge.BatchBridge calls, and does that work in memory: tracked events and
 * saved user attributes are kept and can be read back, and the installation id is made once and kept.
 */
package com.batch.android;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class Batch {

    private Batch() {
    }

    /** The user module: events, attributes and the installation id. */
    public static final class User {

        private static final List<TrackedEvent> events = new ArrayList<>();
        private static final Map<String, Object> attributes = new LinkedHashMap<>();
        private static String installationId;

        private User() {
        }

        /** Tracks an event without a label. */
        public static void trackEvent(String event) {
            trackEvent(event, null);
        }

        /** Tracks an event with a label. */
        public static synchronized void trackEvent(String event, String label) {
            events.add(new TrackedEvent(event, label));
        }

        /** The id of this installation, made on first call and kept after. */
        public static synchronized String getInstallationID() {
            if (installationId == null) {
                installationId = UUID.randomUUID().toString();
            }
            return installationId;
        }

        /** An editor whose attribute changes are applied on {@link BatchUserDataEditor#save()}. */
        public static BatchUserDataEditor editor() {
            return new BatchUserDataEditor();
        }

        /** The events tracked so far, oldest first. */
        public static synchronized List<TrackedEvent> getTrackedEvents() {
            return Collections.unmodifiableList(new ArrayList<>(events));
        }

        /** The user attributes saved so far. */
        public static synchronized Map<String, Object> getAttributes() {
            return Collections.unmodifiableMap(new LinkedHashMap<>(attributes));
        }

        static synchronized void saveAttributes(Map<String, Object> changes) {
            attributes.putAll(changes);
        }
    }

    /** An event as tracked: its name and its label (null when tracked without one). */
    public static final class TrackedEvent {
        public final String name;
        public final String label;

        TrackedEvent(String name, String label) {
            this.name = name;
            this.label = label;
        }

        @Override
        public String toString() {
            return label == null ? name : name + " (" + label + ")";
        }
    }
}
