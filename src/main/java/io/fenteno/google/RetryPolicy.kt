package io.fenteno.google

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import io.fenteno.ext.PLYLogger
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Shared process-wide, so at most one connection retry loop runs at a time across all callers.
 */
internal object RetryPolicy {
    private const val MAX_RETRY = 5
    private const val BASE_DELAY_MILLIS = 1000L
    private const val TASK_DELAY_MILLIS = 2000L

    /**
     * Only ever set back to 1 here; the retry loop counts with its own loop variable instead.
     */
    private var retryCounter = AtomicInteger(1)

    @Volatile
    private var retryJob: Job? = null

    private val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Executes a given connection retry policy (typically connecting to Google Play)
     *
     * @param block The function to execute after each delay.
     */
    fun connectionRetryPolicy(block: () -> Unit) {
        // A second call while the loop is running is dropped, so the callers never stack parallel
        // retries.
        if (retryJob?.isActive == true) {
            PLYLogger.d("[RetryPolicy] Connection retry already in progress.")
            return
        }

        retryJob = coroutineScope.launch {
            for (counter in 1..MAX_RETRY) {
                PLYLogger.d("[RetryPolicy] Connection retry attempt: $counter. Waiting for $BASE_DELAY_MILLIS ms.")

                // The delay comes before each call, so the first attempt runs after one second and
                // five attempts span about five seconds.
                delay(BASE_DELAY_MILLIS)
                block()
            }

            PLYLogger.d("[RetryPolicy] Maximum connection retry attempts reached. Stopping.")
        }
    }

    /**
     * Cancels the active connection retry policy.
     */
    fun cancelConnectionRetryPolicy() {
        retryJob?.cancel()
        // Clearing the job lets the next connectionRetryPolicy call start a fresh loop right away.
        retryJob = null
        PLYLogger.d("[RetryPolicy] Connection retry cancelled.")
    }

    /**
     * Resets the connection retry counter to its initial value.
     */
    fun resetConnectionRetryPolicyCounter() {
        retryCounter.set(1)
        PLYLogger.d("[RetryPolicy] Connection retry counter reset to 1.")
    }

    /**
     * Executes a task (typically, contacting Google Play). If the client isn't ready, starts the
     * connection and waits a preset amount of time first.
     */
    internal fun taskExecutionRetryPolicy(billingClient: BillingClient, listener : BillingClientStateListener, scope : CoroutineScope, task : () -> Unit) {
        scope.launch {
            if (billingClient.isReady) {
                task()
            } else {
                // The task runs after the fixed wait whether or not the connection has finished by
                // then.
                billingClient.startConnection(listener)
                delay(TASK_DELAY_MILLIS)
                task()
            }
        }
    }
}
