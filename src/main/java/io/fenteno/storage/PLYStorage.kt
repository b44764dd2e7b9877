package io.fenteno.storage

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit

/**
 * The SDK's small persisted values (ids, versions, tracked event names, pending tokens), kept in
 * the app's SharedPreferences. The preferences are looked up on each access through
 * [contextProvider]: without a context, reads give their empty value and writes are dropped.
 */
internal class PLYStorage(private val contextProvider: () -> Context?) {

    private companion object {
        const val PREFERENCES_NAME = "io.fenteno.preferences"
        const val KEY_CLIENT_VERSION_CODE = "client_version_code"
        const val KEY_APP_INSTALLED_AT = "app_installed_at"
        const val KEY_TRACKED_EVENTS = "tracked_events"
        const val KEY_TRACKED_CUSTOM_EVENTS = "tracked_custom_events"
        const val KEY_PENDING_TOKENS = "pending_tokens"
        const val KEY_PENDING_REDEMPTION_TOKEN = "pending_redemption_token"
        const val KEY_VENDOR_USER_ID = "vendor_user_id"
        const val KEY_ANONYMOUS_USER_ID = "anonymous_user_id"
        const val KEY_CONTENT_ID = "content_id"
        const val KEY_LAST_CALL_SUBSCRIPTION = "last_call_subscription"
        const val KEY_NUMBER_OF_APP_SESSIONS = "number_of_app_sessions"
        const val KEY_CONFIGURATION = "configuration"
    }

    /**
     * Looked up on every access, so a context that becomes available later takes effect. Each edit
     * block is applied asynchronously as its own edit.
     */
    private val preferences: SharedPreferences?
        get() = contextProvider()?.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    private fun getString(key: String): String? = preferences?.getString(key, null)

    private fun putString(key: String, value: String?) {
        preferences?.edit {
            // A null value removes the key, so reading it back gives null.
            if (value == null) remove(key) else putString(key, value)
        }
    }

    /** Removes every stored value. */
    fun clear() {
        // Removes every key of this preferences file, ids and pending tokens included.
        preferences?.edit { clear() }
    }

    /** Version code of the app at the last start; null before the first one. */
    var clientVersionCode: Long?
        get() = preferences?.takeIf { it.contains(KEY_CLIENT_VERSION_CODE) }
            ?.getLong(KEY_CLIENT_VERSION_CODE, 0L)
        set(value) {
            // Null removes the key, which the getter's contains check turns back into null. A
            // stored 0 therefore stays 0 and is not confused with "never set".
            preferences?.edit {
                if (value == null) remove(KEY_CLIENT_VERSION_CODE) else putLong(KEY_CLIENT_VERSION_CODE, value)
            }
        }

    /** Install date (ISO 8601) of the app, as last reported. */
    var appInstalledAt: String?
        get() = getString(KEY_APP_INSTALLED_AT)
        set(value) = putString(KEY_APP_INSTALLED_AT, value)

    /** Names of the events the backend asks to track. */
    val trackedEvents: Set<String>
        get() = preferences?.getStringSet(KEY_TRACKED_EVENTS, null)?.toSet() ?: emptySet()

    /** Names of the custom events the backend asks to track. */
    val trackedCustomEvents: Set<String>
        get() = preferences?.getStringSet(KEY_TRACKED_CUSTOM_EVENTS, null)?.toSet() ?: emptySet()

    /**
     * Replaces the whole set. A null list stores an empty set, which reads back the same as no
     * set.
     */
    fun saveTrackedEvents(events: Collection<String>?) {
        preferences?.edit { putStringSet(KEY_TRACKED_EVENTS, events.orEmpty().toSet()) }
    }

    fun saveTrackedCustomEvents(events: Collection<String>?) {
        preferences?.edit { putStringSet(KEY_TRACKED_CUSTOM_EVENTS, events.orEmpty().toSet()) }
    }

    /** Purchase tokens not acknowledged by the backend yet. */
    fun getPendingTokens(): List<String> =
        preferences?.getStringSet(KEY_PENDING_TOKENS, null)?.toList() ?: emptyList()

    fun savePendingToken(token: String) {
        // Tokens form a set: saving one twice keeps one copy, and getPendingTokens does not return
        // them in the order they were saved.
        preferences?.edit { putStringSet(KEY_PENDING_TOKENS, getPendingTokens().toSet() + token) }
    }

    fun removePendingToken(token: String) {
        // Removing a token that is not stored rewrites the same set.
        preferences?.edit { putStringSet(KEY_PENDING_TOKENS, getPendingTokens().toSet() - token) }
    }

    /** Token of the web redemption in progress, kept until it settles so that the next start resumes it. */
    var pendingRedemptionToken: String?
        get() = getString(KEY_PENDING_REDEMPTION_TOKEN)
        set(value) = putString(KEY_PENDING_REDEMPTION_TOKEN, value)

    /** Id of the logged-in user, null while anonymous. */
    var vendorUserId: String?
        get() = getString(KEY_VENDOR_USER_ID)
        set(value) = putString(KEY_VENDOR_USER_ID, value)

    var anonymousUserId: String?
        get() = getString(KEY_ANONYMOUS_USER_ID)
        set(value) = putString(KEY_ANONYMOUS_USER_ID, value)

    var contentId: String?
        get() = getString(KEY_CONTENT_ID)
        set(value) = putString(KEY_CONTENT_ID, value)

    /** Date (ISO 8601) of the last subscriptions refresh from the backend. */
    var lastCallSubscription: String?
        get() = getString(KEY_LAST_CALL_SUBSCRIPTION)
        set(value) = putString(KEY_LAST_CALL_SUBSCRIPTION, value)

    /** The last configuration fetched from the backend, as JSON. */
    var configuration: String?
        get() = getString(KEY_CONFIGURATION)
        set(value) = putString(KEY_CONFIGURATION, value)

    /** Number of app sessions started on this installation. */
    var numberOfAppSessions: Int
        get() = preferences?.getInt(KEY_NUMBER_OF_APP_SESSIONS, 0) ?: 0
        set(value) {
            // Without a context the write is dropped, and reads give 0.
            preferences?.edit { putInt(KEY_NUMBER_OF_APP_SESSIONS, value) }
        }
}
