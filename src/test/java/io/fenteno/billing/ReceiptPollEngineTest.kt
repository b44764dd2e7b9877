/*
 * Drives ReceiptPollEngine with a scripted receipt check and a listener that records every call,
 * then compares the recorded sequences. The poll helper launches the engine on an IO coroutine. It
 * keeps idling the main looper until the job ends, so any work the engine posts to the main thread
 * also runs.
 */
package io.fenteno.billing

import android.os.Looper
import io.fenteno.ext.PLYReceiptStatus
import io.fenteno.ext.PLYReceiptStatus.COMPLETED
import io.fenteno.ext.PLYReceiptStatus.FAILED
import io.fenteno.ext.PLYReceiptStatus.TRANSMITTING
import io.fenteno.ext.PLYReceiptStatus.VERIFYING
import io.fenteno.models.PLYPurchaseResponse
import io.fenteno.models.PLYReceipt
import io.fenteno.models.PLYReceiptResponse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import retrofit2.Response
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class ReceiptPollEngineTest {

    /** Polls every second, at most [retries] times, a receipt whose checks answer [statuses] (null: HTTP 404); the last one repeats. */
    private fun poll(retries: Long, vararg statuses: PLYReceiptStatus?): List<String> {
        // The list is copy-on-write because the listener and the check append from coroutine
        // threads while the test thread reads at the end.
        val calls = CopyOnWriteArrayList<String>()
        // This is a working copy. Each check removes the head while more than one answer is left,
        // so the last answer repeats forever.
        val answers = statuses.toMutableList()
        val listener = object : ReceiptPollListener {
            override suspend fun onTransmitting(receipt: PLYReceipt) { calls += "transmitting" }
            override suspend fun onCompleted(scope: CoroutineScope, receipt: PLYReceipt, purchases: PLYPurchaseResponse?) { calls += "completed" }
            override suspend fun onPending(receipt: PLYReceipt) { calls += "pending" }
            override suspend fun onFailed(receipt: PLYReceipt) { calls += "failed: ${receipt.errorMessage}" }
            override suspend fun onAbsent(receipt: PLYReceipt) { calls += "absent" }
            override suspend fun onTimeout() { calls += "timeout" }
        }
        // A null status is answered with an HTTP 404 and an empty JSON body. Any other status
        // comes back as a success carrying receipt rcpt_1 with that status and a fixed error
        // message.
        val engine = ReceiptPollEngine(1, retries, checkReceipt = {
            calls += "check"
            val status = if (answers.size > 1) answers.removeAt(0) else answers.first()
            if (status == null) Response.error(404, "{}".toResponseBody())
            else Response.success(PLYReceiptResponse(PLYReceipt("rcpt_1", status, "Your card was declined.")))
        }, listener = listener)
        val job = CoroutineScope(Dispatchers.IO).launch { engine.poll(this) }
        while (job.isActive) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return calls
    }

    @Test
    fun pollsUntilATerminalStatusOrUntilTheRetriesRunOut() {
        assertEquals(listOf("check", "completed"), poll(5, COMPLETED))
        // Trace: TRANSMITTING reports transmitting, VERIFYING reports nothing and leads to another
        // check, and COMPLETED ends the poll.
        assertEquals(listOf("check", "transmitting", "check", "check", "completed"), poll(5, TRANSMITTING, VERIFYING, COMPLETED))
        assertEquals(listOf("check", "transmitting", "check", "failed: Your card was declined."), poll(5, TRANSMITTING, FAILED))
        // a failed check is not terminal: it only spends a retry
        assertEquals(listOf("check", "check", "timeout"), poll(2, null))
    }
}
