package io.fenteno.example

import com.batch.android.Batch
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReactApplicationContext
import com.seltetro.batchbridge.BatchBridge
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * README example: runs the React Native module `BatchBridge` as the React Native host would (a
 * [ReactApplicationContext] over the app context, then the module's @ReactMethod calls), and prints what the
 * push SDK stand-in (stubs/batch) recorded. Run with `mvn -B -o test -Dtest=BatchBridgeExample`.
 */
@RunWith(RobolectricTestRunner::class)
class BatchBridgeExample {
    @Test
    fun run() {
        // The module runs over a React context wrapping the app context, as the host creates it.
        val module = BatchBridge(ReactApplicationContext(RuntimeEnvironment.getApplication()))
        println("module: ${module.name}")

        module.registerForRemoteNotifications()
        module.trackEvent("paywall_viewed", "onboarding")
        // A null second argument, as JS passes for a missing value.
        module.trackEvent("app_opened", null)

        // From JS: strings, numbers (always Double) and booleans; an array is a type the module skips.
        module.addUserAttributes(
            JavaOnlyMap.of("plan", "premium", "score", 4.5, "newsletter", true, "tags", JavaOnlyArray.of("a", "b"))
        )
        // From Java code: a Long stays a Long (JavaOnlyMap.of would turn it into a Double, as JS does).
        module.addUserAttributes(object : JavaOnlyMap() {
            // A Long literal that no JS number could carry.
            override fun toHashMap() = hashMapOf<String, Any>("first_seen" to 1765584000000L)
            // Printing shows the map instead of the object's identity.
            override fun toString() = toHashMap().toString()
        })

        module.getInstallationID { args -> println("installation id (1st call): ${args[0]}") }
        // Called twice, so both printed ids can be compared.
        module.getInstallationID { args -> println("installation id (2nd call): ${args[0]}") }

        println("tracked events: ${Batch.User.getTrackedEvents()}")
        Batch.User.getAttributes().forEach { (key, value) ->
            println("attribute $key = $value (${value.javaClass.simpleName})")
        }
    }
}
