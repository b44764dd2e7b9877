/*
 * Stand-in for the closed Batch push SDK (com.batch.android), which no registry serves: the user data
 * editor that com.seltetro.batchbridge.BatchBridge calls. Attributes set on it are kept pending and
 * applied to the user's saved attributes (read with Batch.User.getAttributes()) when save() is called.
 */
package com.batch.android;

import java.util.LinkedHashMap;
import java.util.Map;

public final class BatchUserDataEditor {

    private final Map<String, Object> pending = new LinkedHashMap<>();

    BatchUserDataEditor() {
    }

    public BatchUserDataEditor setAttribute(String key, String value) {
        pending.put(key, value);
        return this;
    }

    public BatchUserDataEditor setAttribute(String key, double value) {
        pending.put(key, value);
        return this;
    }

    public BatchUserDataEditor setAttribute(String key, boolean value) {
        pending.put(key, value);
        return this;
    }

    public BatchUserDataEditor setAttribute(String key, long value) {
        pending.put(key, value);
        return this;
    }

    /** Applies the attributes set on this editor. */
    public void save() {
        Batch.User.saveAttributes(pending);
        pending.clear();
    }
}
