/*
 * Keeps a single in-memory PLYUserData record and writes it to storage after each change. The
 * record holds campaigns, screens, placements, A/B tests, custom event counters, user attributes
 * and dynamic offerings. Every read and write takes a lock on the current userData instance and
 * edits the record; most writers then call save, which cancels any earlier write job before
 * starting a new one. Event handlers upsert entities by id, creating one when none is stored,
 * while privacy gates skip campaigns, screens, placements or optional user attributes. Attribute
 * and offering setters suspend until the storage dependencies report configured, and the
 * non-suspending wrappers launch them in this object's own coroutine scope.
 */
package io.fenteno.storage.userData

import android.os.Build
import io.fenteno.common.PLYCoroutineScope
import io.fenteno.ext.LogLevel
import io.fenteno.ext.PLYDataProcessingLegalBasis
import io.fenteno.internal.contracts.PortHolder
import io.fenteno.internal.util.DateUtils
import io.fenteno.storage.userData.loadUserData as loadUserDataFile
import io.fenteno.storage.userData.save as saveUserDataFile
import java.io.File
import java.time.Instant
import java.util.Date
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Process-wide singleton that is also its own coroutine scope, so the fire-and-forget setters and
 * removers can launch work without a scope from the caller.
 */
internal object PLYUserDataStorage: PLYCoroutineScope {

    private const val FILE_NAME = "user_data.json"

    /**
     * Parent job of the scope. As a SupervisorJob, one failing child does not cancel its siblings.
     * It is a var because close replaces it.
     */
    private var _job: CompletableJob = SupervisorJob()

    /**
     * Always exposes whichever job is current, so after close the scope reports the fresh one.
     */
    override val job: Job
        get() = _job

    /**
     * Resolved once on first use. If no context is available yet, filesDir is null and File(null,
     * "fenteno") becomes a relative path, which stays cached for the life of the process.
     */
    val folder by lazy {
        File(PortHolder.storageDependencies.safeContext?.filesDir, "fenteno")
    }

    /**
     * Handle of the most recent write started by save, kept only so the next save can cancel it.
     */
    private var saveJob: Job? = null
    /**
     * The record that every method reads and edits; the object it points to is also the lock, and
     * migrateAbTests replaces it with a copy.
     */
    var userData = PLYUserData()

    /**
     * Called after a user attribute is stored with a non-null value and does nothing by default.
     * setUserAttributeInternal calls it while still holding the userData lock;
     * adjustUserAttributeInternal calls it after releasing the lock.
     */
    var onUserAttributeSet: (key: String, attributeType: PLYUserAttributeType, value: Any, source: PLYUserAttributeSource) -> Unit = { _, _, _, _ -> }
    /**
     * The clear methods call this only for removed entries whose value is non-null.
     * removeUserAttributeInternal calls it for any matching entry. Both call it under the lock.
     */
    var onUserAttributeRemoved: (key: String, source: PLYUserAttributeSource) -> Unit = { _, _ -> }

    fun clearScreens() {
        synchronized(userData) {
            // Returning from inside synchronized leaves the whole method, so an already empty map
            // skips save; the other clear methods that check first behave the same way.
            if (userData.screens.isEmpty()) return
            userData.screens.clear()
        }
        save()
    }

    fun clearPlacements() {
        synchronized(userData) {
            if (userData.placements.isEmpty()) return
            userData.placements.clear()
        }
        save()
    }

    fun clearCampaigns() {
        synchronized(userData) {
            if (userData.campaigns.isEmpty()) return
            userData.campaigns.clear()
        }
        save()
    }

    fun clearDynamicOfferings() {
        synchronized(userData) {
            // No emptiness check here, so a save runs even when there were no offerings.
            userData.offerings.clear()
        }
        save()
    }

    /**
     * Records that a campaign was shown. If campaigns are allowed and the facts carry a campaign
     * id, the stored entity for that id is updated from the event, or a new one is built when none
     * exists. Either path receives the current app session count.
     */
    fun onCampaignDisplayed(
        facts: PLYEventFacts,
        currentDate: String
    ) {
        // A refused campaign is logged with an exception, and nothing is stored or saved.
        if (PortHolder.storageDependencies.privacyGates.disallowCampaigns()) {
            PortHolder.loggerPort.log(
                "Failed to upsert campaign entity for viewing: campaigns are disabled.",
                IllegalStateException("Campaign was displayed but campaigns are disabled from Privacy dataProcessingPurposes")
            )
            return
        }
        val campaignId = facts.internalCampaignId
        if (campaignId == null) {
            PortHolder.loggerPort.internalLog("Failed to upsert campaign entity for viewing: campaignId is null.")
            return
        }

        synchronized(userData) {
            // Read once inside the lock, so whichever path runs, update or creation, uses the same
            // session count.
            val launches = PortHolder.storageDependencies.numberOfAppSessions
            val campaignEntity = userData.campaigns[campaignId]?.let {
                PLYCampaignEntity.updatedCampaignEntityFromEvent(
                    campaign = it,
                    facts = facts,
                    currentDate = currentDate,
                    appSessions = launches
                )
            } ?: PLYCampaignEntity.newCampaignEntityFromEvent(
                facts = facts,
                currentDate = currentDate,
                appSessions = launches
            )
            userData.campaigns[campaignId] = campaignEntity
        }
        save()
    }

    /**
     * Stores the given entity under its own internalCampaignId, replacing any entry already there;
     * the same campaign privacy gate as in onCampaignDisplayed applies.
     */
    fun setCampaignEntity(campaign: PLYCampaignEntity) {
        if (PortHolder.storageDependencies.privacyGates.disallowCampaigns()) {
            PortHolder.loggerPort.log(
                "Failed to upsert campaign entity for viewing: campaigns are disabled.",
                IllegalStateException("Campaign was displayed but campaigns are disabled from Privacy dataProcessingPurposes")
            )
            return
        }
        synchronized(userData) {
            userData.campaigns[campaign.internalCampaignId] = campaign
        }
        save()
    }

    /**
     * Plain lookup; returns null when nothing is stored for that id.
     */
    fun getCampaignEntity(campaignId: String): PLYCampaignEntity? {
        synchronized(userData) {
            return userData.campaigns[campaignId]
        }
    }

    /**
     * Not gated by privacy, unlike the event-driven screen updates.
     */
    fun setScreenEntity(screen: PLYScreenEntity) {
        synchronized(userData) {
            userData.screens[screen.internalId] = screen
        }
        save()
    }

    fun getScreenEntity(screenId: String): PLYScreenEntity? {
        synchronized(userData) {
            return userData.screens[screenId]
        }
    }

    /**
     * Marks a conversion by appending currentDate to the stored screen's convertedDates and
     * setting the placement's lastConversionDate. Neither entity is created here, and save runs
     * even when nothing changed.
     */
    fun updateConvertedScreenEntity(
        presentationId: String,
        placementId: String?,
        currentDate: String
    ) {
        synchronized(userData) {
            // The log after the elvis runs when no screen is stored for the id, and also when
            // screens are disallowed, because takeUnless turns that case into null as well.
            userData.screens[presentationId]
                ?.takeUnless { PortHolder.storageDependencies.privacyGates.disallowScreens() }
                ?.let {
                    // Example: convertedDates [d1] with currentDate d2 becomes [d1, d2]; copy
                    // leaves every other field as it was.
                    userData.screens[presentationId] = it.copy(convertedDates = it.convertedDates + currentDate)
                }  ?: PortHolder.loggerPort.internalLog("Failed to update screen entity for conversion: couldn't find an existing screen entity with presentation id: $presentationId.")

            // The outer elvis fires when placementId is null or placements are disallowed; the
            // inner elvis fires when no placement is stored for the id.
            placementId?.takeUnless { PortHolder.storageDependencies.privacyGates.disallowPlacements() }?.let { placementId ->
                 userData.placements[placementId]?.let {
                     userData.placements[placementId] = it.copy(lastConversionDate = currentDate)
                 } ?: PortHolder.loggerPort.internalLog("Failed to update placement entity for conversion: couldn't find an existing placement entity with placement id: $placementId.")
            } ?: PortHolder.loggerPort.internalLog("Failed to update placement entity for conversion: placement id is null.")
        }
        save()
    }

    /**
     * Upserts the A/B test, screen and placement named by the event facts, each keyed by its own
     * id, and creates an entity when none is stored. The A/B test is written whenever its id is
     * present, with no privacy check. Screens and placements are skipped when their privacy gate
     * disallows them.
     */
    fun onPresentationDisplayed(
        facts: PLYEventFacts,
        currentDate: String
    ) {
        synchronized(userData) {
            facts.internalAbTestId?.let { internalAbTestId ->
                val abTest = userData.abTests[internalAbTestId]?.let {
                    PLYABTestEntity.updateABTest(
                        abTest = it,
                        facts = facts,
                        currentDate = currentDate
                    )
                } ?: PLYABTestEntity.newAbTest(
                    facts = facts,
                    currentDate = currentDate
                )
                userData.abTests[internalAbTestId] = abTest
            }

            facts.internalPresentationId?.takeUnless { PortHolder.storageDependencies.privacyGates.disallowScreens() }?.let { presentationId ->
                val screen = userData.screens[presentationId]?.let {
                    PLYScreenEntity.updatedScreenEntityFromEvent(
                        screen = it,
                        facts = facts,
                        currentDate = currentDate,
                        appSessions = PortHolder.storageDependencies.numberOfAppSessions
                    )
                } ?: PLYScreenEntity.newScreenEntityFromEvent(
                    facts = facts,
                    currentDate = currentDate,
                    appSessions = PortHolder.storageDependencies.numberOfAppSessions
                )
                // Whichever branch ran, its result replaces the map entry, so the map holds at
                // most one screen per presentation id.
                userData.screens[presentationId] = screen
            } ?: PortHolder.loggerPort.internalLog("Failed to upsert screen entity for viewing: event's presentation id is null.")

            facts.internalPlacementId?.takeUnless { PortHolder.storageDependencies.privacyGates.disallowPlacements() }?.let { placementId ->
                val placement = userData.placements[placementId]?.let {
                    PLYPlacementEntity.updatedPlacementEntityFromEvent(
                        placement = it,
                        facts = facts,
                        currentDate = currentDate
                    )
                } ?: PLYPlacementEntity.newPlacementEntityFromEvent(
                    facts = facts,
                    currentDate = currentDate
                )
                userData.placements[placementId] = placement
            } ?: PortHolder.loggerPort.internalLog("Failed to upsert placement entity for viewing: event's placement id is null.")
        }
        save()
    }

    /**
     * Updates only entities that already exist; a dismissal for an unknown screen or placement is
     * logged and creates nothing. The outer elvis runs when the id is null, and also when the gate
     * disallows the type, because the inner takeUnless then yields null as the let's result.
     */
    fun onPresentationClosed(
        facts: PLYEventFacts,
        currentDate: String
    ) {
        synchronized(userData) {
            facts.internalPresentationId?.let { presentationId ->
                presentationId.takeUnless { PortHolder.storageDependencies.privacyGates.disallowScreens() }?.let {
                    val screen = userData.screens[presentationId]
                    if (screen != null) {
                        userData.screens[presentationId] = PLYScreenEntity.updatedScreenEntityFromEvent(
                            screen = screen,
                            facts = facts,
                            currentDate = currentDate,
                            appSessions = PortHolder.storageDependencies.numberOfAppSessions
                        )
                    } else {
                        PortHolder.loggerPort.internalLog("Failed to update screen entity for dismissal: couldn't find an existing screen entity with presentation id: $presentationId.")
                    }
                }
            } ?: PortHolder.loggerPort.internalLog("Failed to update screen entity for dismissal: event's presentation id is null.")

            facts.internalPlacementId?.let { placementId ->
                placementId.takeUnless { PortHolder.storageDependencies.privacyGates.disallowPlacements() }?.let {
                    val placement = userData.placements[placementId]
                    if (placement != null) {
                        userData.placements[placementId] = PLYPlacementEntity.updatedPlacementEntityFromEvent(
                            placement = placement,
                            facts = facts,
                            currentDate = currentDate
                        )
                    } else {
                        PortHolder.loggerPort.internalLog("Failed to update placement entity for dismissal: couldn't find an existing placement entity with placement id: $placementId.")
                    }
                }
            } ?: PortHolder.loggerPort.internalLog("Failed to update placement entity for dismissal: event's placement id is null.")
        }
        save()
    }

    /**
     * Counts a custom event by name. The stored entity, or a fresh CustomEventEntity for an unseen
     * name, is copied with trackedCount plus one and lastTrackedDate set. Example: a stored count
     * of 2 becomes 3.
     */
    fun onCustomEventTracked(
        name: String,
        currentDate: String
    ) {
        synchronized(userData) {
            val counterEntity = userData.customEvents[name] ?: CustomEventEntity(name)
            userData.customEvents[name] = counterEntity.copy(
                trackedCount = counterEntity.trackedCount + 1,
                lastTrackedDate = currentDate
            )
        }
        save()
    }

    fun clearCustomEventCounters() {
        synchronized(userData) {
            if (userData.customEvents.isEmpty()) return
            userData.customEvents.clear()
        }
        save()
    }

    fun clearUserAttributes() {
        // Fire-and-forget: the Boolean from clearUserAttributesInternal is dropped, and the
        // clearing happens later on this scope's coroutine.
        launch {
            clearUserAttributesInternal()
        }
    }

    /**
     * Clears at once on the caller's thread and, unlike clearUserAttributesInternal, does not wait
     * for configuration.
     */
    fun clearUserAttributesSync() {
        synchronized(userData) {
            if (userData.userAttributes.isEmpty()) return
            // Copied before clear so the removal callbacks can still go through the old entries.
            val removedAttributes = userData.userAttributes.toList()
            userData.userAttributes.clear()
            removedAttributes.forEach { attribute ->
                if (attribute.value.value() != null) {
                    onUserAttributeRemoved(attribute.key, PLYUserAttributeSource.CLIENT)
                }
            }
        }
        save()
    }

    /**
     * Returns false only when configuration fails; an empty list counts as success and skips save.
     */
    suspend fun clearUserAttributesInternal(): Boolean {
        if(!ensureConfigured()) return false

        synchronized(userData) {
            if (userData.userAttributes.isEmpty()) return true
            val removedAttributes = userData.userAttributes.toList()
            userData.userAttributes.clear()
            removedAttributes.forEach { attribute ->
                if (attribute.value.value() != null) {
                    onUserAttributeRemoved(attribute.key, PLYUserAttributeSource.CLIENT)
                }
            }
        }
        save()
        return true
    }

    /**
     * Returns the value of the first entry with this key, or null when the key is absent or its
     * value is null.
     */
    fun getUserAttribute(key: String) = synchronized(userData) {
        userData.userAttributes.firstOrNull { it.key == key }?.value?.value()
    }

    /**
     * Builds a key-to-value map of attributes whose value is non-null; return@mapNotNull drops the
     * others. If two entries shared a key, toMap would keep the later one.
     */
    fun getUserAttributes() = synchronized(userData) {
        userData.userAttributes
            .mapNotNull { attribute ->
                (attribute.value.value() ?: return@mapNotNull null).let {
                    attribute.key to it
                }
            }.toMap()
    }

    fun removeUserAttribute(
        key: String,
        source: PLYUserAttributeSource = PLYUserAttributeSource.CLIENT
    ) {
        // Launches the removal and ignores its result.
        launch {
            removeUserAttributeInternal(key, source)
        }
    }

    /**
     * Shared by increment and decrement. An optional-basis change is refused without any log when
     * user attributes are disallowed. Otherwise configuration is awaited, and the stored value is
     * read and rewritten as an IntValue under the lock.
     */
    private suspend fun adjustUserAttributeInternal(
        key: String,
        delta: Int,
        processingLegalBasis: PLYDataProcessingLegalBasis
    ): Boolean {
        if (processingLegalBasis == PLYDataProcessingLegalBasis.OPTIONAL && PortHolder.storageDependencies.privacyGates.disallowUserAttributes()) {
            return false
        }

        if(!ensureConfigured()) return false

        val newUserAttribute = synchronized(userData) {
            val oldUserAttribute = userData.userAttributes.firstOrNull { userAttribute -> userAttribute.key == key }
            val oldValue = oldUserAttribute?.value?.value()
            // An absent key or a null value starts from 0, and any non-Int value fails; returning
            // from inside synchronized then skips both the callback and save. Example: a stored 5
            // with delta -2 gives 3. Int addition wraps, so Int.MAX_VALUE plus 1 gives
            // Int.MIN_VALUE.
            val oldIntValue = when {
                oldValue is Int -> oldValue
                oldValue != null -> {
                    PortHolder.loggerPort.e("The user attribute $key is not an integer")
                    return false
                }
                else -> 0
            }

            val newUserAttribute = PLYUserAttribute(
                key,
                PLYUserAttributeValue.IntValue(oldIntValue + delta),
                processingLegalBasis,
            )

            // removeAll drops every entry with this key before the add, so exactly one entry
            // remains for it.
            userData.userAttributes.removeAll { userAttribute -> userAttribute.key == key }
            userData.userAttributes.add(newUserAttribute)
            newUserAttribute
        }
        // The callback runs after the lock has been released, always with source CLIENT.
        newUserAttribute.value.value()?.let {
            onUserAttributeSet(key, newUserAttribute.value.type(), it, PLYUserAttributeSource.CLIENT)
        }

        save()
        return true
    }

    suspend fun incrementUserAttributeInternal(
        key: String,
        value: Int = 1,
        processingLegalBasis: PLYDataProcessingLegalBasis = PLYDataProcessingLegalBasis.OPTIONAL
    ): Boolean {
        return adjustUserAttributeInternal(key, value, processingLegalBasis)
    }

    suspend fun decrementUserAttributeInternal(
        key: String,
        value: Int = 1,
        processingLegalBasis: PLYDataProcessingLegalBasis = PLYDataProcessingLegalBasis.OPTIONAL
    ): Boolean {
        // Negates the amount, so passing a negative value increases the attribute.
        return adjustUserAttributeInternal(key, -value, processingLegalBasis)
    }

    fun setUserAttribute(
        key: String,
        value: PLYUserAttributeValue,
        processingLegalBasis: PLYDataProcessingLegalBasis = PLYDataProcessingLegalBasis.OPTIONAL,
        source: PLYUserAttributeSource = PLYUserAttributeSource.CLIENT
    ) {
        // Launches setUserAttributeInternal and discards its result.
        launch {
            setUserAttributeInternal(key, value, processingLegalBasis, source)
        }
    }

    /**
     * Converts each map value to the matching PLYUserAttributeValue and stores it through
     * setUserAttributeInternal, so the source is always CLIENT. Every entry is tried even after a
     * failure. The result is true only when all entries succeed, and it is true for an empty map.
     */
    suspend fun setUserAttributesInternal(
        map: Map<String, Any?>,
        processingLegalBasis: PLYDataProcessingLegalBasis = PLYDataProcessingLegalBasis.OPTIONAL
    ): Boolean {
        var resultSuccess = true
        map.entries.forEach { entry ->
            val key = entry.key
            val value = entry.value
            // A null value matches no typed branch and reaches else, where it is logged as
            // unsupported and counts as a failure; Long, Double and other unlisted types take the
            // same path.
            val result = when (value) {
                is Int -> setUserAttributeInternal(
                    key,
                    PLYUserAttributeValue.IntValue(value),
                    processingLegalBasis
                )
                is String -> setUserAttributeInternal(
                    key,
                    PLYUserAttributeValue.StringValue(value),
                    processingLegalBasis
                )
                is Float -> setUserAttributeInternal(
                    key,
                    PLYUserAttributeValue.FloatValue(value),
                    processingLegalBasis
                )
                is Boolean -> setUserAttributeInternal(
                    key,
                    PLYUserAttributeValue.BooleanValue(value),
                    processingLegalBasis
                )
                is Date -> setUserAttributeInternal(
                    key,
                    PLYUserAttributeValue.DateValue(DateUtils.toISO8601(value)),
                    processingLegalBasis
                )
                is Array<*> -> {
                    // Dispatch uses the array's runtime element class, and an Array<Int> has
                    // java.lang.Integer elements, hence javaObjectType. Arrays of any other
                    // element type fail with no log. Primitive arrays such as IntArray are not
                    // Array<*> and fall to the outer else.
                    val componentType = value::class.java.componentType
                    when (componentType) {
                        String::class.java -> {
                            val stringValue = castArrayValues<String>(value)
                            if (stringValue != null) setUserAttributeInternal(
                                key,
                                PLYUserAttributeValue.StringArrayValue(stringValue),
                                processingLegalBasis
                            ) else false
                        }
                        Int::class.javaObjectType -> {
                            val intValue = castArrayValues<Int>(value)
                            if (intValue != null) setUserAttributeInternal(
                                key,
                                PLYUserAttributeValue.IntArrayValue(intValue),
                                processingLegalBasis
                            ) else false
                        }
                        Float::class.javaObjectType -> {
                            val floatValue = castArrayValues<Float>(value)
                            if (floatValue != null) setUserAttributeInternal(
                                key,
                                PLYUserAttributeValue.FloatArrayValue(floatValue),
                                processingLegalBasis
                            ) else false
                        }
                        Boolean::class.javaObjectType -> {
                            val booleanValue = castArrayValues<Boolean>(value)
                            if (booleanValue != null) setUserAttributeInternal(
                                key,
                                PLYUserAttributeValue.BooleanArrayValue(booleanValue),
                                processingLegalBasis
                            ) else false
                        }
                        else -> false
                    }
                }

                else -> {
                    // Instant values are stored through toString only on API 26 or later; below
                    // that they are rejected like any other unsupported type.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && value is Instant) {
                        setUserAttributeInternal(
                            key,
                            PLYUserAttributeValue.InstantValue(value.toString()),
                            processingLegalBasis
                        )
                    } else {
                        PortHolder.loggerPort.log("Only the following object types are supported: String, Int, Float, Boolean, Date, Instant, and Array", null, LogLevel.WARN)
                        false
                    }
                }
            }

            if (!result) {
                resultSuccess = false
            }
        }

        return resultSuccess
    }

    /**
     * Returns the elements as List<T> only when every element is a non-null T. mapNotNull drops
     * nulls and mismatches, so any size difference rejects the whole array. Example: a String
     * array holding "a" and null yields one element against two, so null is returned. reified lets
     * the as? check use T at runtime.
     */
    private inline fun <reified T: Any> castArrayValues(original: Array<*>): List<T>? {
        val castValues = original.mapNotNull {
            it as? T
        }
        return if (castValues.size == original.size) {
            castValues
        } else {
            null
        }
    }

    /**
     * Replaces any entry with this key by a new one carrying the value and legal basis. An
     * optional-basis write is refused with a warning when user attributes are disallowed, while
     * other bases bypass that gate. Returns false only for that refusal or for a failed
     * configuration.
     */
    suspend fun setUserAttributeInternal(
        key: String,
        value: PLYUserAttributeValue,
        processingLegalBasis: PLYDataProcessingLegalBasis = PLYDataProcessingLegalBasis.OPTIONAL,
        source: PLYUserAttributeSource = PLYUserAttributeSource.CLIENT
    ): Boolean {
        if (processingLegalBasis == PLYDataProcessingLegalBasis.OPTIONAL && PortHolder.storageDependencies.privacyGates.disallowUserAttributes()) {
            PortHolder.loggerPort.log(
                message = "User attribute $key cannot be set with legal basis ${processingLegalBasis.name} based on dataProcessingPurposes disabled",
                error = IllegalStateException("Privacy dataProcessingPurposes ${PortHolder.storageDependencies.privacyGates.dataProcessingPurposes} disallow registering user attribute with consent legal basis"),
                logLevel = LogLevel.WARN
            )
            return false
        }

        if(!ensureConfigured()) return false

        synchronized(userData) {
            val oldUserAttribute = userData.userAttributes.firstOrNull { userAttribute -> userAttribute.key == key }

            if (oldUserAttribute != null) {
                // Only the first matching entry is removed, which keeps one entry per key as long
                // as the list never held two.
                userData.userAttributes.remove(oldUserAttribute)
            }
            val userAttribute = PLYUserAttribute(key, value, processingLegalBasis)
            userData.userAttributes.add(userAttribute)

            // Called inside the lock with the caller's source, and only when the value is
            // non-null.
            value.value()?.let {
                onUserAttributeSet(key, value.type(), it, source)
            }
        }
        save()
        return true
    }

    /**
     * Returns true even when the key was absent. save runs only when an entry was removed, and the
     * callback fires for that entry whatever its value.
     */
    suspend fun removeUserAttributeInternal(
        key: String,
        source: PLYUserAttributeSource = PLYUserAttributeSource.CLIENT
    ): Boolean {
        if(!ensureConfigured()) return false

        var saveNeeded = false
        synchronized(userData) {
            val oldUserAttribute = userData.userAttributes.firstOrNull { userAttribute -> userAttribute.key == key }
            if (oldUserAttribute != null) {
                userData.userAttributes.remove(oldUserAttribute)
                onUserAttributeRemoved(oldUserAttribute.key, source)
                saveNeeded = true
            }
        }
        if (saveNeeded) {
            save()
        }
        return true
    }

    /**
     * Stored offerings hold public plan and offer ids, and this maps them to vendor ids using the
     * currently active plans. A plan that is no longer active yields planId "" and offerId null.
     * An offer not found in its plan yields offerId null. Returns an empty list if configuration
     * fails.
     */
    suspend fun getDynamicOfferings(): List<PLYDynamicOffering> {
        if(!ensureConfigured()) return listOf()
        // Fetched before taking the lock, so planIdentifiers is not called while userData is held.
        val activePlans = PortHolder.storageDependencies.planIdentifiers(false)
        return synchronized(userData) {
            userData.offerings.values.map { dynamicOffering ->
                val activePlan = activePlans.firstOrNull { activePlan ->
                    activePlan.publicId == dynamicOffering.planId
                }
                val activeOffer = dynamicOffering.offerId?.let {
                    if (activePlan != null) {
                        activePlan.offers?.firstOrNull { activeOffer ->
                            activeOffer.publicId == it
                        }
                    } else {
                        null
                    }
                }
                dynamicOffering.copy(
                    offerId = activeOffer?.vendorId,
                    planId = activePlan?.vendorId ?: "",
                    reference = dynamicOffering.reference
                )
            }
        }
    }

    /**
     * Returns the stored entries as saved, still carrying public ids, in a new list.
     */
    fun getInternalDynamicOfferings() = synchronized(userData) {
        userData.offerings.values.toList()
    }

    /**
     * Takes vendor ids and stores the matching public ids under the reference. It fails with an
     * error log for a blank reference, an unknown plan, an offer vendor id not among that plan's
     * offers, or a full store. A null offerVendorId stores no offer.
     */
    suspend fun setDynamicOffering(reference: String, planVendorId: String, offerVendorId: String? = null): Boolean {
        if(reference.isBlank()) {
            PortHolder.loggerPort.e("Failed to set dynamic offering for reference $reference: reference is empty.")
            return false
        }

        if(!ensureConfigured()) return false
        val activePlans = PortHolder.storageDependencies.planIdentifiers(false)
        val activePlan = activePlans.firstOrNull {
            it.vendorId == planVendorId
        }
        val internalPlanId = activePlan?.publicId
        if (internalPlanId == null) {
            PortHolder.loggerPort.e("Failed to set dynamic offering for reference $reference: $planVendorId does not correspond to any plan.")
            return false
        }

        val activeOffer = offerVendorId?.let {
            activePlan.offers?.firstOrNull { activeOffer ->
                activeOffer.vendorId == it
            }
        }

        if (offerVendorId != null && activeOffer == null) {
            PortHolder.loggerPort.e("Failed to set dynamic offering for reference $reference: $offerVendorId don't correspond to any promo offer of plan $planVendorId.")
            return false
        }

        synchronized(userData) {
            // Replacing an existing reference is always allowed; a new one is accepted only while
            // fewer than offeringMaxNumber are stored. Example: with a maximum of 3 and 3 stored,
            // a new reference fails, but an existing one is overwritten.
            if (userData.offerings.containsKey(reference) || userData.offerings.size < PortHolder.storageDependencies.offeringMaxNumber) {
                userData.offerings[reference] = PLYDynamicOffering(
                    offerId = activeOffer?.publicId,
                    planId = internalPlanId,
                    reference = reference,
                )
            } else {
                PortHolder.loggerPort.e("Failed to set dynamic offering for reference $reference: max number of dynamic offerings reached.")
                return false
            }
        }
        save()
        return true
    }

    fun removeDynamicOffering(reference: String) {
        synchronized(userData) {
            // save below runs whether or not the reference was present.
            userData.offerings.remove(reference)
        }
        save()
    }

    fun customEventsLastTrackedDates() = synchronized(userData) {
        userData.customEventsLastTrackedDates
    }

    fun customEventsTrackedCounts() = synchronized(userData) {
        userData.customEventsTrackedCounts
    }

    /** Moves A/B tests stored on placements into the top-level A/B test map. */
    fun migrateAbTests() {
        // Runs only when the top-level map is empty and some placement still carries A/B tests, so
        // a second call finds nothing to move and does not save.
        val saveNeeded = synchronized(userData) {
            val placementsWithOldAbTests = userData.placements.values.flatMap { placement -> placement.abTests }
            if (userData.abTests.isEmpty() && placementsWithOldAbTests.isNotEmpty()) {
                val userPlacements = userData.placements.values.toList()
                // Keyed by internalId; if two placements hold A/B tests with the same id, the
                // later one wins.
                val migratedAbTests = userPlacements.flatMap { placement -> placement.abTests }.associateBy { it.internalId }.toMutableMap()
                // Placements are re-keyed by their own internalId, with their A/B test lists
                // emptied.
                val placementsWithoutAbTests = userPlacements.map { it.copy(abTests = emptyList()) }.associateBy { it.internalId }.toMutableMap()
                // The record is replaced by a copy rather than edited in place.
                userData = userData.copy(
                    placements = placementsWithoutAbTests,
                    abTests = migratedAbTests
                )
                true
            } else {
                false
            }
        }

        if (saveNeeded) {
            save()
        }
    }

    /**
     * Cancels the previous write job, if any, before starting a new one, so a burst of changes
     * leaves only the latest write job running; cancel has no effect on a job that has already
     * finished.
     */
    fun save() {
        if (saveJob != null) {
            saveJob?.cancel()
        }

        saveJob = saveUserDataFile()
    }

    suspend fun loadUserData() {
        // Suspends the caller until the file loader, run on the IO dispatcher, returns.
        withContext(Dispatchers.IO) {
            loadUserDataFile()
        }
    }

    /**
     * Cancels the current job and installs a new SupervisorJob, so the scope can launch work again
     * afterwards.
     */
    fun close() {
        _job.cancel()
        _job = SupervisorJob()
    }

    /**
     * Skips configure when the dependencies are already configured; otherwise returns configure's
     * result, which callers use to stop early with false or an empty list.
     */
    suspend fun ensureConfigured(): Boolean {
        if (PortHolder.storageDependencies.isConfigured) return true
        return PortHolder.storageDependencies.configure()
    }
}
