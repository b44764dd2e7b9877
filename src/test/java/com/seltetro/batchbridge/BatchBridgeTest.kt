/*
 * Checks under Robolectric that BatchBridge forwards events, user attributes and installation ID
 * requests to the Batch SDK, then reads the results back through Batch.User.
 */
package com.seltetro.batchbridge

import com.batch.android.Batch
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReactApplicationContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BatchBridgeTest {
    @Test
    fun passesEventsAttributesAndInstallationIdToThePushSdk() {
        val bridge = BatchBridge(ReactApplicationContext(RuntimeEnvironment.getApplication()))

        bridge.trackEvent("test_purchase", "premium")
        bridge.trackEvent("test_opened", null)
        // Only the last two tracked events are compared, so events recorded earlier in the process
        // do not matter.
        val events = Batch.User.getTrackedEvents().takeLast(2)
        assertEquals(listOf("test_purchase", "test_opened"), events.map { it.name })
        assertEquals("premium", events[0].label)
        assertNull(events[1].label)

        // JavaOnlyMap.of turns every number into a Double, as JS does; a Java caller can also hand a Long.
        bridge.addUserAttributes(object : JavaOnlyMap() {
            // Overriding toHashMap hands the bridge exact types. The nested map and the null value
            // must be left out of the attributes.
            override fun toHashMap() = hashMapOf<String, Any?>(
                "test_plan" to "gold", "test_score" to 4.5, "test_opt_in" to true, "test_visits" to 12L,
                "test_nested" to JavaOnlyMap.of("a", "b"), "test_unset" to null,
            )
        })
        val attributes = Batch.User.getAttributes()
        assertEquals("gold", attributes["test_plan"])
        assertEquals(4.5, attributes["test_score"])
        assertEquals(true, attributes["test_opt_in"])
        // The Long must stay a Long and not turn into a Double.
        assertEquals(12L, attributes["test_visits"])
        assertFalse(attributes.containsKey("test_nested"))
        assertFalse(attributes.containsKey("test_unset"))

        val ids = mutableListOf<Any?>()
        // It is called twice to show that each call answers its own callback with one argument,
        // the SDK's installation ID.
        bridge.getInstallationID { args -> ids.add(args.single()) }
        bridge.getInstallationID { args -> ids.add(args.single()) }
        assertEquals(listOf(Batch.User.getInstallationID(), Batch.User.getInstallationID()), ids)
    }
}
