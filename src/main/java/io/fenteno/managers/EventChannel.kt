/*
 * Holds one event channel's settings and mutable scheduling state, with sendBatch doing the
 * upload.
 */
package io.fenteno.managers

import io.fenteno.network.EventDto
import io.fenteno.network.EventResponse
import io.fenteno.storage.PLYEventStorage

import kotlinx.coroutines.Job

import retrofit2.Response

internal class EventChannel(
    val id: String,
    storageProvider: () -> PLYEventStorage<EventDto>,
    batchMaxSizeProvider: () -> Int,
    minIntervalProvider: () -> Long,
    maxIntervalProvider: () -> Long,
    val sendBatch: suspend (List<EventDto>, Int, Int, Long, String?) -> Response<EventResponse>
) {
    /**
     * Each provider runs only on the first read of its property, and the value is then cached, so
     * later changes at the source are not seen.
     */
    val storage: PLYEventStorage<EventDto> by lazy(storageProvider)
    val batchMaxSize: Int by lazy(batchMaxSizeProvider)
    val minInterval: Long by lazy(minIntervalProvider)
    val maxInterval: Long by lazy(maxIntervalProvider)

    var retryCount = 0
    var currentInterval: Long = 0
    var consecutiveEmptyQueueCount = 0
    var periodicTaskJob: Job? = null
}
