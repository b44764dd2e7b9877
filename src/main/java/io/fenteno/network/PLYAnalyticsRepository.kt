/*
 * Uploads batches of analytics events through Retrofit to one of two endpoints, one for custom
 * events and one for regular events. Each public method builds the API proxy from the shared
 * Retrofit instance and puts the hashed API key in the path. It also sends batch metadata as
 * headers. The batch size comes from the list, and the max size and interval limits come from the
 * matching configuration. The retry count, backlog size, current interval and oldest event time
 * are passed in by the caller. The raw Retrofit response is returned, so the caller must check the
 * status and read the unacknowledged events itself.
 */
package io.fenteno.network

import io.fenteno.common.sha1
import io.fenteno.ext.Fenteno
import io.fenteno.managers.PLYManager
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path

internal class PLYAnalyticsRepository(
    private val service: AnalyticsService,
) {

    /**
     * Retrofit leaves out any header whose argument is null. The retry count is never null, so its
     * header is sent every time.
     */
    interface AnalyticsApiService {

        /**
         * Both endpoints take the same headers and body. Only the last path segment differs.
         */
        @POST("app/{sha1}/custom_events")
        suspend fun sendCustomEvents(
            @Path("sha1") sha1: String,
            @Header("X-EVENTS-BATCH-SIZE") batchSize: Int? = null,
            @Header("X-EVENTS-BATCH-MAX-SIZE") batchMaxSize: Int? = null,
            @Header("X-EVENTS-BATCH-RETRY-COUNT") retryCount: Int = 0,
            @Header("X-EVENTS-BACKLOG-SIZE") backlogSize: Int? = null,
            @Header("X-EVENTS-BATCH-CURRENT-INTERVAL-IN-SECONDS")
                currentInterval: Long? = null,
            @Header("X-EVENTS-BATCH-MIN-INTERVAL-IN-SECONDS") minInterval: Long? = null,
            @Header("X-EVENTS-BATCH-MAX-INTERVAL-IN-SECONDS") maxInterval: Long? = null,
            @Header("X-EVENTS-BACKLOG-OLDEST-EVENT-GENERATED-AT")
                oldestEventGeneratedAt: String? = null,
            @Body body: EventBody,
        ): Response<EventResponse>

        @POST("app/{sha1}/events")
        suspend fun sendEvents(
            @Path("sha1") sha1: String,
            @Header("X-EVENTS-BATCH-SIZE") batchSize: Int? = null,
            @Header("X-EVENTS-BATCH-MAX-SIZE") batchMaxSize: Int? = null,
            @Header("X-EVENTS-BATCH-RETRY-COUNT") retryCount: Int = 0,
            @Header("X-EVENTS-BACKLOG-SIZE") backlogSize: Int? = null,
            @Header("X-EVENTS-BATCH-CURRENT-INTERVAL-IN-SECONDS")
                currentInterval: Long? = null,
            @Header("X-EVENTS-BATCH-MIN-INTERVAL-IN-SECONDS") minInterval: Long? = null,
            @Header("X-EVENTS-BATCH-MAX-INTERVAL-IN-SECONDS") maxInterval: Long? = null,
            @Header("X-EVENTS-BACKLOG-OLDEST-EVENT-GENERATED-AT")
                oldestEventGeneratedAt: String? = null,
            @Body body: EventBody,
        ): Response<EventResponse>
    }

    /**
     * The size header is the number of events in the list, so 25 events send 25. An empty list
     * still posts a batch, with size 0.
     */
    suspend fun sendCustomEvents(
        events: List<EventDto> = listOf(),
        retryCount: Int = 0,
        backlogSize: Int? = null,
        currentInterval: Long? = null,
        oldestEventGeneratedAt: String? = null
    ): Response<EventResponse> {
        val retrofit = service.retrofit
        // A new proxy is created on each call. From this line on, the local name hides the
        // constructor property.
        val service = retrofit.create(AnalyticsApiService::class.java)
        // The path uses the SHA-1 of the API key.
        val sha1 = Fenteno.apiKey.sha1()
        // The max size and min and max intervals come from the custom-event configuration. The
        // other headers come from the caller.
        return service.sendCustomEvents(
            sha1 = sha1,
            batchSize = events.size,
            batchMaxSize = PLYManager.configuration.customEventsBatchMaxSize,
            retryCount = retryCount,
            backlogSize = backlogSize,
            currentInterval = currentInterval,
            minInterval = PLYManager.configuration.customEventsBatchMinInterval,
            maxInterval = PLYManager.configuration.customEventsBatchMaxInterval,
            oldestEventGeneratedAt = oldestEventGeneratedAt,
            body = EventBody(events),
        )
    }

    /**
     * Sends the same request as sendCustomEvents, but the limits come from the regular event
     * configuration and the path ends in events.
     */
    suspend fun sendEvents(
        events: List<EventDto> = listOf(),
        retryCount: Int = 0,
        backlogSize: Int? = null,
        currentInterval: Long? = null,
        oldestEventGeneratedAt: String? = null
    ): Response<EventResponse> {
        val retrofit = service.retrofit
        val service = retrofit.create(AnalyticsApiService::class.java)
        val sha1 = Fenteno.apiKey.sha1()
        return service.sendEvents(
            sha1 = sha1,
            batchSize = events.size,
            batchMaxSize = PLYManager.configuration.eventsBatchMaxSize,
            retryCount = retryCount,
            backlogSize = backlogSize,
            currentInterval = currentInterval,
            minInterval = PLYManager.configuration.eventsBatchMinInterval,
            maxInterval = PLYManager.configuration.eventsBatchMaxInterval,
            oldestEventGeneratedAt = oldestEventGeneratedAt,
            body = EventBody(events),
        )
    }
}
