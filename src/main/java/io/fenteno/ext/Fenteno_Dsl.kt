package io.fenteno.ext

/**
 * Kotlin DSL builder for Fenteno SDK initialization and configuration.
 *
 * This provides a type-safe, Kotlin-idiomatic way to initialize and configure the Fenteno SDK,
 * as an alternative to the Java builder pattern.
 *
 * ## Basic Usage
 * ```kotlin
 * // Minimal example
 * Fenteno {
 *     context(applicationContext)
 *     apiKey("your_api_key")
 * }
 *
 * // Complete example with common configuration
 * val fenteno = Fenteno {
 *     // Required: application context
 *     context(applicationContext)
 *
 *     // API key from Fenteno Dashboard
 *     apiKey("your_api_key")
 *
 *     // Store implementations
 *     stores(listOf(GoogleStore()))
 *
 *     // Optional: User identification
 *     userId("user_123")
 *
 *     // Optional: Logging configuration
 *     logLevel(LogLevel.DEBUG)
 *     logcatEnabled(true)
 *
 *     // Optional: Feature configuration
 *     allowDeeplink(true)
 *     allowCampaigns(true)
 *     automaticDeeplinkHandling(true)
 *
 *     // Optional: Initialization callback
 *     onInitialized { error ->
 *         if (error == null) {
 *             Log.i("Fenteno", "SDK is ready!")
 *         } else {
 *             Log.e("Fenteno", "Error during initialization: ${error.message}")
 *         }
 *     }
 * }
 * ```
 *
 * @param configure Lambda receiver function providing access to [FentenoBuilder] methods
 * @return The [Fenteno] instance
 *
 * @see FentenoBuilder for complete list of configuration options
 * @see [Fenteno] for SDK usage after initialization
 */
public fun Fenteno(
    configure: FentenoBuilder.() -> Unit
): Fenteno {
    // Create DSL builder instance and apply user configuration
    return FentenoBuilder().apply(configure).start()
}
