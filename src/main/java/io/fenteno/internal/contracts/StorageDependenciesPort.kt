/*
 * Contract for storage-side state: privacy gates, a suspending configure step, session count,
 * offering limit, context, setup flags and a suspending plan identifier lookup. The nested NoOp is
 * what PortHolder.storageDependencies holds before wiring; it reports each access through
 * warnPortAccessedBeforeWiring and answers as if nothing were set up.
 */
package io.fenteno.internal.contracts

import android.content.Context

internal interface StorageDependenciesPort {
    val privacyGates: PrivacyGates
    suspend fun configure(): Boolean
    val numberOfAppSessions: Int
    val offeringMaxNumber: Int
    val safeContext: Context?
    val isConfigured: Boolean
    val isInitialized: Boolean
    suspend fun planIdentifiers(fetch: Boolean): List<PlanIdentifiers>

    object NoOp : StorageDependenciesPort {
        // A stored value with no warning call, unlike the other members, so reading the gates
        // before wiring is silent and every gate denies.
        override val privacyGates: PrivacyGates = FailClosedPrivacyGates
        // Returning false lets callers treat configuration as not done while the real port is
        // absent.
        override suspend fun configure(): Boolean = run {
            warnPortAccessedBeforeWiring("storageDependencies.configure")
            false
        }
        // Zero sessions and a zero offering limit, so any count compared against these sees
        // nothing available.
        override val numberOfAppSessions: Int get() = run {
            warnPortAccessedBeforeWiring("storageDependencies.numberOfAppSessions")
            0
        }
        override val offeringMaxNumber: Int get() = run {
            warnPortAccessedBeforeWiring("storageDependencies.offeringMaxNumber")
            0
        }
        override val safeContext: Context? get() = run {
            warnPortAccessedBeforeWiring("storageDependencies.getSafeContext")
            null
        }
        // Both flags stay false, so code checking isConfigured or isInitialized before proceeding
        // will not proceed.
        override val isConfigured: Boolean get() = run {
            warnPortAccessedBeforeWiring("storageDependencies.isConfigured")
            false
        }
        override val isInitialized: Boolean get() = run {
            warnPortAccessedBeforeWiring("storageDependencies.isInitialized")
            false
        }
        // The fetch flag is ignored and the result is always empty.
        override suspend fun planIdentifiers(fetch: Boolean): List<PlanIdentifiers> = run {
            warnPortAccessedBeforeWiring("storageDependencies.planIdentifiers")
            emptyList()
        }
    }
}
