package io.fenteno.ext

import io.fenteno.managers.PLYManager
import io.fenteno.managers.PLYPrivacyManager
import io.fenteno.models.privacy.BuiltInAttribute
import io.fenteno.models.privacy.DataProcessingPurpose
import io.fenteno.storage.userData.PLYUserAttributeSource
import io.fenteno.stubs.backend.StandInBackend
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Data-processing purposes an app restricts with `Fenteno.setDataProcessingPurposes`. */
@RunWith(RobolectricTestRunner::class)
class PrivacyTest {
    private lateinit var backend: StandInBackend
    private val privacy get() = PLYManager.privacyManager

    @Before
    fun setUp() {
        backend = StandInBackend.start()
        launchWithoutAttributes(backend)
    }

    @After
    fun tearDown() {
        Fenteno.userAttributeListener = null
        Fenteno.setDataProcessingPurposes(emptySet())
        backend.close()
    }

    @Test
    fun restrictingPersonalizationClearsAndRefusesAttributesAcrossARestart() {
        val removed = mutableListOf<String>()
        Fenteno.userAttributeListener = object : UserAttributeListener {
            override fun onUserAttributeRemoved(key: String, source: PLYUserAttributeSource) {
                removed += key
            }
        }
        FentenoUserAttribute.set("name", "Ada").result()
        FentenoUserAttribute.set("plan", "pro", PLYDataProcessingLegalBasis.ESSENTIAL).result()

        Fenteno.setDataProcessingPurposes(setOf(PLYDataProcessingPurpose.Personalization))
        idleUntil("the optional attribute removed") { FentenoUserAttribute.get("name") == null }
        assertEquals(listOf("name"), removed)
        assertEquals(mapOf("plan" to "pro"), FentenoUserAttribute.getAll())
        assertFalse(FentenoUserAttribute.set("city", "Paris").result())
        assertFalse(FentenoUserAttribute.increment("count").result())
        assertTrue(FentenoUserAttribute.set("tier", 2, PLYDataProcessingLegalBasis.ESSENTIAL).result())
        assertEquals(setOf("personalization"), privacy.preferences?.getStringSet(PLYPrivacyManager.KEY_DATA_PURPOSES, null))

        awaitSaved("tier")
        startSdk(backend)
        assertEquals(setOf(PLYDataProcessingPurpose.Personalization), privacy.publicPurposes)
        assertFalse(FentenoUserAttribute.set("city", "Paris").result())
        assertEquals(mapOf("plan" to "pro", "tier" to 2), FentenoUserAttribute.getAll())

        // an empty set lifts every restriction, also after a restart
        Fenteno.setDataProcessingPurposes(emptySet())
        startSdk(backend)
        assertTrue(FentenoUserAttribute.set("city", "Paris").result())
    }

    @Test
    fun eachPurposeGatesWhatItCovers() {
        Fenteno.setDataProcessingPurposes(setOf(PLYDataProcessingPurpose.Analytics))
        // restricting analytics restricts identified analytics too
        assertEquals(setOf(DataProcessingPurpose.Analytics, DataProcessingPurpose.IdentifiedAnalytics), privacy.dataProcessingPurposes)
        assertTrue(privacy.disallowIdentification() && privacy.disallowPlacements() && privacy.disallowScreens())
        assertFalse(privacy.disallowUserAttributes() || privacy.disallowCampaigns())

        Fenteno.setDataProcessingPurposes(setOf(PLYDataProcessingPurpose.Personalization))
        assertTrue(privacy.disallowUserAttributes() && privacy.disallowPlacements() && privacy.disallowScreens())
        assertFalse(privacy.disallowIdentification() || privacy.disallowCampaigns())

        Fenteno.setDataProcessingPurposes(setOf(PLYDataProcessingPurpose.Campaigns, PLYDataProcessingPurpose.ThirdPartyIntegrations))
        assertTrue(privacy.disallowCampaigns() && privacy.disallowThirdPartyIntegrations())
        assertFalse(privacy.disallowUserAttributes() || privacy.disallowScreens())
        assertNull(privacy.ifAttributeAllowed(BuiltInAttribute.Consent.NUMBER_OF_CAMPAIGNS_DISPLAYED) { 1 })
        assertEquals(1, privacy.ifAttributeAllowed(BuiltInAttribute.Consent.DYNAMIC_ATTRIBUTES) { 1 })
    }
}
