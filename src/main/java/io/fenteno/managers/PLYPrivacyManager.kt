/*
 * Keeps the set of restricted data processing purposes, stores it in SharedPreferences and derives
 * from it which SDK features and attributes are switched off. load fills the set from preferences
 * and marks it as loaded. setDataProcessingPurposes replaces the set, saves it and purges the data
 * the new restrictions cover. Both of these change the set while locked on the set itself, and
 * ifAttributeAllowed takes the same lock, so its computation never sees a half-replaced set. The
 * disallow checks read a copy without taking the lock.
 */
package io.fenteno.managers

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import io.fenteno.ext.PLYDataProcessingLegalBasis
import io.fenteno.ext.PLYDataProcessingPurpose
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.toPLYDataProcessingPurpose
import io.fenteno.models.privacy.BuiltInAttribute
import io.fenteno.models.privacy.DataProcessingPurpose
import io.fenteno.storage.userData.PLYUserDataStorage
import java.util.concurrent.CopyOnWriteArraySet

internal class PLYPrivacyManager(
    private val userDataStorage: PLYUserDataStorage,
) {

    companion object {
        const val PREFERENCES_NAME = "io.fenteno.privacy.preferences"
        const val KEY_DATA_PURPOSES = "privacy_dataProcessingPurposes"
    }

    /**
     * Resolved on first access; if PLYManager has no context at that moment, the null is cached
     * and every later load and save silently does nothing.
     */
    internal val preferences: SharedPreferences? by lazy {
        PLYManager.safeContext?.getSharedPreferences(
            PREFERENCES_NAME,
            Context.MODE_PRIVATE
        )
    }

    /**
     * Set of restricted data processing purposes, see [DataProcessingPurpose]
     * Each purpose in this set disallows some of the SDK features
     * - Analytics: custom events, placements, screens
     * - Personalization: user attributes, placements, screens
     * - IdentifiedAnalytics: user identification
     * - Campaigns: campaigns
     * - ThirdPartyIntegrations: attributes forwarded to third-party integrations
     */
    val dataProcessingPurposes: Set<DataProcessingPurpose>
        get() = _dataProcessingPurposes.toSet()

    fun setDataProcessingPurposes(purposes: Set<PLYDataProcessingPurpose>) {
        synchronized(_dataProcessingPurposes) {
            PLYLogger.internalLog("Setting data processing purposes: $purposes")
            _dataProcessingPurposes.clear()
            _dataProcessingPurposes.addAll(
                purposes.flatMap { it.dataProcessingPurposes }
            )
            // Restricting analytics also restricts identification. For example, an expansion that
            // contains Analytics but not IdentifiedAnalytics gets IdentifiedAnalytics added.
            if (disallowAnalytics() && !disallowIdentification()) {
                _dataProcessingPurposes.add(DataProcessingPurpose.IdentifiedAnalytics)
            }
            // Saved before any purge, so the stored set includes the IdentifiedAnalytics purpose
            // added above.
            saveInPreferences()

            // An empty set means nothing is restricted, so no stored data is purged.
            if (dataProcessingPurposes.isNotEmpty()) {
                updateUserAttributes()
                updateBuiltInAttributes()
            }
        }
    }

    fun disallowAnalytics(): Boolean {
        return dataProcessingPurposes.contains(DataProcessingPurpose.Analytics)
    }

    fun disallowCampaigns(): Boolean {
        return dataProcessingPurposes.contains(DataProcessingPurpose.Campaigns)
    }

    fun disallowIdentification(): Boolean {
        return dataProcessingPurposes.contains(DataProcessingPurpose.IdentifiedAnalytics)
    }

    fun disallowPlacements(): Boolean {
        return (
                dataProcessingPurposes.contains(DataProcessingPurpose.Analytics) ||
                        dataProcessingPurposes.contains(DataProcessingPurpose.Personalization)
                )
    }

    fun disallowScreens(): Boolean {
        return (
                dataProcessingPurposes.contains(DataProcessingPurpose.Analytics) ||
                        dataProcessingPurposes.contains(DataProcessingPurpose.Personalization)
                )
    }

    fun disallowThirdPartyIntegrations(): Boolean {
        return dataProcessingPurposes.contains(DataProcessingPurpose.ThirdPartyIntegrations)
    }

    fun disallowUserAttributes(): Boolean {
        return dataProcessingPurposes.contains(DataProcessingPurpose.Personalization)
    }

    /**
     * Returns the public purposes matching the current internal purposes.
     */
    val publicPurposes: Set<PLYDataProcessingPurpose>
        get() = _dataProcessingPurposes
            .map { it.toPLYDataProcessingPurpose() }
            .toSet()

    // Internal variable to store selected purposes (default: nothing). Copy-on-write, so readers
    // outside the lock copy or iterate it while it is being replaced without throwing.
    internal var _dataProcessingPurposes: MutableSet<DataProcessingPurpose> = CopyOnWriteArraySet()

    /**
     * Set by load; marked volatile so that threads reading it outside the lock see the write.
     */
    @Volatile
    internal var hasLoadedPersistedPurposes = false
        private set

    /**
     * The compute function runs while the lock is held. A null result cannot be told apart from a
     * restriction or from a not-yet-loaded state.
     */
    fun <T> ifAttributeAllowed(attribute: BuiltInAttribute, compute: () -> T?): T? {
        // Nothing is computed before persisted purposes are loaded or when a purpose restricts the attribute
        return synchronized(_dataProcessingPurposes) {
            when {
                !hasLoadedPersistedPurposes -> null
                _dataProcessingPurposes.any { it.restrictedAttributes.contains(attribute) } -> null
                else -> compute()
            }
        }
    }

    /**
     * Unlike ifAttributeAllowed, this ignores the loaded flag and reads a copy without the lock.
     * Before load the set is empty, so it returns false.
     */
    fun isAttributedDisabled(attribute: BuiltInAttribute): Boolean {
        return dataProcessingPurposes
            .flatMap { it.restrictedAttributes }
            .contains(attribute)
    }

    /**
     * Load selected data processing purposes from local storage
     */
    fun load() {
        synchronized(_dataProcessingPurposes) {
            println("Loading data processing purposes from preferences")
            _dataProcessingPurposes.clear()
            // Stored names for which fromName returns null are dropped. If the key is missing, the
            // default empty set leaves nothing restricted.
            preferences?.getStringSet(KEY_DATA_PURPOSES, setOf())?.let { selectedRaw ->
                _dataProcessingPurposes.addAll(
                    selectedRaw.mapNotNull {
                        DataProcessingPurpose.fromName(it)
                    }
                )
            }
            // Set even when preferences are unavailable, so ifAttributeAllowed then computes
            // against an empty set.
            hasLoadedPersistedPurposes = true
        }
    }

    /**
     * Save data processing purposes in user preferences
     */
    internal fun saveInPreferences() {
        // Stores each purpose's name, which load maps back through fromName.
        preferences?.edit {
            putStringSet(
                KEY_DATA_PURPOSES,
                _dataProcessingPurposes.map { it.name }.toSet()
            )
        }
    }

    /**
     * Each restriction clears the data it covers: Campaigns clears stored campaigns, Analytics
     * clears custom events, and ThirdPartyIntegrations empties the integration attributes.
     */
    internal fun updateBuiltInAttributes() {
        if (disallowCampaigns()) {
            userDataStorage.clearCampaigns()
        }

        if (disallowAnalytics()) {
            PLYEventManager.clearCustomEvents()
        }

        if (disallowThirdPartyIntegrations()) {
            PLYIntegrationManager.attributes.clear()
        }

        // Always called so session data tied to any restricted attribute is cleared.
        PLYSessionManager.clearForPrivacy(dataProcessingPurposes.flatMap { it.restrictedAttributes })
    }

    internal fun updateUserAttributes() {
        // Only attributes with the OPTIONAL legal basis are removed. filter builds a separate list
        // first, so the removals do not change the collection being iterated.
        if (disallowUserAttributes()) {
            userDataStorage.userData.userAttributes
                .filter { it.processingLegalBasis == PLYDataProcessingLegalBasis.OPTIONAL }
                .forEach { attribute ->
                    userDataStorage.removeUserAttribute(attribute.key)
                }
        }
    }
}
