package io.fenteno.ext

import io.fenteno.storage.userData.PLYUserAttributeSource
import io.fenteno.storage.userData.PLYUserAttributeType

/**
 * Notified when a user attribute is set or removed.
 */
public interface UserAttributeListener {
    /**
     * Called after the stored value for [key] has been set to [value].
     */
    public fun onUserAttributeSet(
        key: String,
        type: PLYUserAttributeType,
        value: Any,
        source: PLYUserAttributeSource
    ) {
        // Do nothing by default
    }

    /**
     * Called after a user attribute has been cleared.
     *
     * @param key    Attribute name removed.
     * @param source Identifies which channel removed the value.
     */
    public fun onUserAttributeRemoved(
        key: String,
        source: PLYUserAttributeSource
    ) {
        // Do nothing by default
    }
}
