/*
 * Collects the SDK's spans, logs, metrics, crash and ANR reports and routes them into a persisted
 * queue that a per-configuration batcher exports. Each signal is gated by an activation resolved
 * from the backend configuration, the build environment and client toggles. The controller starts
 * Pending: spans and logs are buffered, up to 256, until applyConfiguration either activates a
 * runtime, whose buffer is then drained into its batcher, or disables everything and clears the
 * buffer. One lock guards the runtime state and a second serializes configuration changes, while
 * volatile snapshots let fast paths and crash hooks read without locking. Record methods build the
 * payload under the lock, capture the target batcher there, then enqueue outside it on the
 * dispatcher.
 */
package io.fenteno.telemetry

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import io.fenteno.ext.LogLevel
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.PLYLogging
import io.fenteno.ext.PLYMessage
import io.fenteno.telemetry.crash.AnrExitRecordSource
import io.fenteno.telemetry.crash.AnrProcessedRecord
import io.fenteno.telemetry.crash.AnrReporter
import io.fenteno.telemetry.crash.CrashOpenOperation
import io.fenteno.telemetry.crash.FileJvmCrashRecordSource
import io.fenteno.telemetry.crash.JvmCrashExceptionHandler
import io.fenteno.telemetry.crash.JvmCrashPersistedRecord
import io.fenteno.telemetry.crash.JvmCrashReporter
import io.fenteno.telemetry.crash.SystemAnrExitRecordSource
import io.fenteno.telemetry.otlp.AnyValue
import io.fenteno.telemetry.otlp.InstrumentationScope
import io.fenteno.telemetry.otlp.KeyValue
import io.fenteno.telemetry.otlp.LogSeverity
import io.fenteno.telemetry.otlp.OtlpLogRecord
import io.fenteno.telemetry.otlp.Span
import io.fenteno.telemetry.otlp.SpanKind
import io.fenteno.telemetry.otlp.SpanStatus
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import okhttp3.OkHttpClient
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * Owns the telemetry pipeline (queue → exporter → batcher), gates signals by the resolved
 * activation and records spans, logs, metrics and crash/ANR reports.
 */
internal class TelemetryController(
    private val contextProvider: () -> Context? = { null },
    private val directoryProvider: () -> File? = {
        contextProvider()?.let { File(it.filesDir, "fenteno/telemetry") }
    },
    private val httpClient: OkHttpClient,
    private val resourceAttributesProvider: () -> TelemetryResourceAttributes,
    /**
     * Resolves the [BuildEnvironment]; falls back to the lazily detected [buildEnvironment]
     * when no provider is given.
     */
    environmentProvider: (() -> BuildEnvironment?)? = null,
    private val sessionIdProvider: () -> String = { "" },
    private val identityProvider: () -> TelemetryIdentity = { TelemetryIdentity() },
    private val clientToggleStateProvider: () -> TelemetryToggleState = { TelemetryToggleState.UNSET },
    private val debugModeEnabledProvider: () -> Boolean = { false },
    private val sensitiveValuesProvider: () -> List<String> = { emptyList() },
    private val isAnrAlreadyReported: (String) -> Boolean = { false },
    private val markAnrReported: (String) -> Unit = { },
    private val clock: () -> Long = System::currentTimeMillis,
    private val elapsedRealtimeMillis: () -> Long = SystemClock::elapsedRealtime,
    /**
     * Scope for the off-thread work: enqueues, flushes, the metrics ticker and the
     * configuration follow-ups.
     */
    private val coroutineScope: CoroutineScope = CoroutineScope(SupervisorJob() + TELEMETRY_EXCEPTION_HANDLER),
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO.limitedParallelism(1),
    private val metricsTickerIntervalMillis: Long = 60_000L,
    private val exporterFactory: (OkHttpClient) -> TelemetryExporter = { TelemetryExporter(it) },
    private val batcherFactory: (
        queue: TelemetryQueue,
        exporter: TelemetryExporter,
        endpoint: String,
        headers: Map<String, String>,
        otelKey: String?,
        resourceJson: JsonObject,
        scopeJson: JsonObject,
    ) -> TelemetryBatcher = { queue, exporter, endpoint, headers, otelKey, resourceJson, scopeJson ->
        TelemetryBatcher(
            queue,
            exporter,
            endpoint,
            headers,
            otelKey,
            resourceJson,
            scopeJson,
            coroutineScope,
            dispatcher,
        )
    },
) {
    /** An active pipeline plus the fingerprint of the configuration it was built from. */
    private class Runtime(
        val fingerprint: String,
        val batcher: TelemetryBatcher,
        val sampleRate: Double,
        val logsMinSeverity: Int,
    )

    /** Items received while [RuntimeState.Pending], drained once a runtime activates. */
    private sealed class PendingItem {
        /**
         * Keeps the severity number and family next to the record so drainPendingBuffer can
         * re-check the log threshold and the family gate against the activation resolved later.
         * The callback runs only if that later enqueue is accepted.
         */
        data class LogItem(
            val record: OtlpLogRecord,
            val severityNumber: Int,
            val family: SignalFamily,
            val onDurablyEnqueued: (() -> Unit)?,
        ) : PendingItem()

        /**
         * Spans are buffered already built; whether they are sampled is decided again at drain
         * time with the runtime's ratio sampler.
         */
        data class SpanItem(val span: Span) : PendingItem()
    }

    // Pending is the initial state and the only one that buffers. Disabled drops every signal.
    // Active routes to its runtime's batcher, still subject to the activation flags.
    private sealed class RuntimeState {
        data class Active(val runtime: Runtime) : RuntimeState()

        object Disabled : RuntimeState()

        object Pending : RuntimeState()
    }

    // A single queue instance is passed to every batcher that buildRuntime creates. It is given
    // isFamilyAllowed so it can check a family against the activation current at that moment.
    private val queue = TelemetryQueue(
        directoryProvider,
        clock,
        ::isFamilyAllowed,
    )

    // Resolved once, on first access. Each lookup is wrapped in runCatching, so a missing context
    // or a package manager failure yields empty values instead of throwing.
    val appInfo: TelemetryAppInfo by lazy {
        val context = contextProvider()
        val packageInfo = runCatching {
            context?.packageManager?.getPackageInfo(context.packageName, 0)
        }.getOrNull()
        val label = runCatching {
            context?.packageManager?.getApplicationLabel(context.applicationInfo)?.toString()
        }.getOrNull()
        // The package name prefers the package info, then the context's own package name. The
        // label falls back to the package name. For example, if getPackageInfo throws and the
        // label lookup succeeds, the result is the context's package name, an empty version and
        // the app label.
        TelemetryAppInfo(
            packageInfo?.packageName ?: context?.packageName ?: "",
            packageInfo?.versionName ?: "",
            label ?: packageInfo?.packageName ?: "",
        )
    }

    // Guards state, activation, currentEnvironment, operationStack, pendingBuffer, the meter
    // calls, metricsJob and teardownGeneration.
    private val lock = ReentrantLock()
    // Starts Pending so that signals recorded before the first configuration are buffered rather
    // than dropped.
    private var state: RuntimeState = RuntimeState.Pending
    // Starts OFF, so isFamilyAllowed rejects both families until a configuration sets a resolved
    // activation.
    private var activation: TelemetryActivation = TelemetryActivation.OFF
    // Filled lazily by environmentLocked and overwritten by each applyConfiguration call.
    private var currentEnvironment: BuildEnvironment? = null

    // Volatile because the buildEnvironment getter reads and writes it from any thread without
    // taking a lock.
    @Volatile
    private var detectedEnvironment: BuildEnvironment? = null
    // Chosen once at construction. An explicit provider wins; otherwise the buildEnvironment
    // getter is evaluated on each call.
    private val resolveEnvironment: () -> BuildEnvironment? =
        environmentProvider ?: { buildEnvironment }
    // These three are written together under configLock and replayed by regate. The
    // onlyIfUnapplied check looks only at lastAppliedConfiguration.
    private var lastAppliedConfiguration: TelemetryConfiguration? = null
    private var lastAppliedWireMode: TelemetryMode? = null
    private var lastAppliedEnvironment: BuildEnvironment? = null
    // Replaced by startMetricsTickerLocked, which cancels the previous job first, and cancelled
    // and cleared by teardownRuntimeLocked.
    private var metricsJob: Job? = null
    // Accumulates operation and HTTP durations while tracing is on or the state is still Pending.
    // snapshotMetrics reads it into METRICS signals, and applyConfiguration resets it when tracing
    // ends up off.
    private val meter = TelemetryMeter(clock)
    // Cleared by the first reportFontAvailability call that passes its other checks, so the report
    // is produced at most once.
    private val fontAvailabilityPending = AtomicBoolean(true)

    /** Set by [teardown]; cleared by [applyConfiguration] when `resetTornDown` is requested. */
    @Volatile
    private var tornDown = false

    /**
     * Lock-free disabled fast path — set by [teardown] and by [applyConfiguration] landing OFF,
     * cleared when a runtime activates. Hooks read it without taking [lock].
     */
    @Volatile
    private var disabledFastPath = false

    // Refreshed under [lock]: ACTIVE state && activation.crashDetection. Defaults to false.
    // Read lock-free by isEligibleForCrashCaptureLockFree.
    @Volatile
    private var crashCaptureEligibleSnapshot: Boolean = false

    /** Serializes [applyConfiguration] and [regate]. */
    private val configLock = ReentrantLock()

    // Forwards SDK log messages into [recordLog].
    private val logSink = object : PLYLogging() {
        // Wrapped in runCatching so a failure inside telemetry does not propagate back into the
        // logger that delivered the message.
        override fun messageLogged(message: PLYMessage) {
            runCatching { recordLog(message.logLevel, message.message, emptyList()) }
        }
    }

    // Operation stack — the top of the stack parents newly started spans.
    private val operationStack = mutableListOf<OperationHandle>()

    /** Lock-free open-operations snapshot — published under [lock] after every stack change. */
    @Volatile
    private var openOperationsSnapshot: List<CrashOpenOperation> = emptyList()

    /** Items received while pending, drained on activation. */
    private val pendingBuffer = ArrayDeque<PendingItem>()

    /** Flushes when the app goes to background; registered once by [attach]. */
    private val lifecycleObserver = object : DefaultLifecycleObserver {
        // ProcessLifecycleOwner calls this on the main thread when the whole app moves to
        // background. flushForBackground only launches a coroutine, so the callback returns at
        // once.
        override fun onStop(owner: LifecycleOwner) = flushForBackground()
    }
    // Makes attach post the observer registration only once, however often attach is called.
    private val lifecycleObserved = AtomicBoolean(false)

    /**
     * ANR reporter, built once. API 30+ reads the system's process exit records; older APIs
     * and a missing context use an empty source.
     */
    val anrReporter: AnrReporter by lazy {
        // Eligibility comes from isActiveWithCrashReportingEnabled, deduplication from the two ANR
        // callbacks, and each accepted record is handed to recordAnrSignal.
        AnrReporter(
            run {
                val context = contextProvider()
                // Exit records are read only on API level 30 and above with a context present;
                // otherwise the source returns an empty list.
                if (context != null && Build.VERSION.SDK_INT >= 30) {
                    SystemAnrExitRecordSource(context)
                } else {
                    AnrExitRecordSource { emptyList() }
                }
            },
            ::isActiveWithCrashReportingEnabled,
            isAnrAlreadyReported,
            markAnrReported,
            ::recordAnrSignal,
        )
    }

    /** Crash exception handler; installed from [applyBackendConfiguration] once capture is eligible. */
    val jvmCrashExceptionHandler: JvmCrashExceptionHandler = JvmCrashExceptionHandler(
        directoryProvider = directoryProvider,
        isEligibleNow = ::isEligibleForCrashCaptureLockFree,
        openOperationsProvider = ::openOperationsLockFree,
        sessionIdProvider = { runCatching { sessionIdProvider() }.getOrNull() },
    )

    /** Reports persisted crash records while crash reporting is active. */
    val jvmCrashReporter: JvmCrashReporter by lazy {
        // Reads records through the same directoryProvider the exception handler is given, and
        // passes each record to recordCrashSignal while crash reporting is active.
        JvmCrashReporter(
            FileJvmCrashRecordSource(directoryProvider),
            ::isActiveWithCrashReportingEnabled,
            ::recordCrashSignal,
        )
    }

    private companion object {
        /**
         * Fingerprint of the runtime inputs (mode, endpoint, headers, sample rate, log threshold,
         * otel key, environment). Length-prefixed join.
         */
        fun fingerprintOf(configuration: TelemetryConfiguration, environment: BuildEnvironment): String =
            buildList {
                // Each part is written as its length, a colon and the text, so part boundaries
                // cannot blur. For example, the parts "ab" and "c" give "2:ab1:c", while "a" and
                // "bc" give "1:a2:bc".
                add(configuration.mode.name)
                add(configuration.endpoint.orEmpty())
                // Sorted by key, so two configurations with the same headers in a different map
                // order produce the same fingerprint.
                for ((key, value) in configuration.headers.toSortedMap()) {
                    add(key)
                    add(value)
                }
                // The resolved rate depends on the environment's telemetry context, so it is added
                // as the resolved value rather than the raw setting.
                add(configuration.resolvedTracesSampleRate(environment.telemetryContext()).toString())
                add(configuration.logsMinSeverity.toString())
                add(configuration.otelKey.orEmpty())
                add(environment.name)
            }.joinToString("") { "${it.length}:$it" }
    }

    // Returns the cached detection when there is one. Otherwise it detects from the context,
    // swallowing any detector failure, and returns BuildEnvironment.unknown when there is no
    // context or detection fails.
    val buildEnvironment: BuildEnvironment
        get() = detectedEnvironment ?: run {
            val context = contextProvider()
            val detected = if (context == null) {
                null
            } else {
                runCatching { BuildEnvironmentDetector.detect(context) }.getOrNull()
            }
            if (detected != null) {
                detectedEnvironment = detected
                detected
            } else {
                // Not cached, so a later access retries detection.
                BuildEnvironment.unknown
            }
        }

    /** Builds the runtime (batcher, sample rate, log threshold) for an exportable configuration. */
    private fun buildRuntime(
        configuration: TelemetryConfiguration,
        environment: BuildEnvironment,
        fingerprint: String,
    ): Runtime {
        // requireNotNull throws IllegalArgumentException on a null endpoint. applyConfiguration
        // reaches this only after resolveActivation, which returns OFF for a non-exportable
        // configuration, has produced an active activation.
        val endpoint = requireNotNull(configuration.endpoint) { "isExportable guarantees a non-null endpoint" }
        // The environment argument overrides the one from the attributes provider, so the exported
        // resource matches the environment the fingerprint was computed from.
        val attributes = resourceAttributesProvider().copy(buildEnvironment = environment)
        // Each call creates a new exporter from the shared httpClient and a new batcher over the
        // shared queue; neither is started here.
        return Runtime(
            fingerprint = fingerprint,
            batcher = batcherFactory(
                queue,
                exporterFactory(httpClient),
                endpoint,
                configuration.headers,
                configuration.otelKey,
                attributes.toResource().toJson(),
                InstrumentationScope(attributes.sdkVersion).toJson(),
            ),
            sampleRate = configuration.resolvedTracesSampleRate(environment.telemetryContext()),
            logsMinSeverity = configuration.logsMinSeverity,
        )
    }

    // Keeps the text after the first "dat=", trimmed and capped at 300 characters. When the marker
    // is absent, substringAfter returns the whole description. For example, "reason dat= Input
    // timeout" becomes "Input timeout".
    private fun cutOsDescription(description: String): String =
        description.substringAfter("dat=").trim().take(300)

    /** Drain the pending buffer in arrival order through the active runtime. */
    private fun drainPendingBuffer(runtime: Runtime, items: List<PendingItem>, resolvedActivation: TelemetryActivation) {
        // Items are replayed against the activation captured at drain time, not the one in force
        // when they were recorded. A buffered span is dropped if tracing ended up off, and is
        // otherwise re-sampled with the runtime's rate.
        items.forEach { item ->
            when (item) {
                is PendingItem.SpanItem -> {
                    if (resolvedActivation.tracing && TraceIdRatioSampler.isSampled(item.span.traceId, runtime.sampleRate)) {
                        runtime.batcher.enqueue(TelemetrySignal.TRACES, encode(item.span.toJson()))
                    }
                }

                is PendingItem.LogItem -> {
                    // Crash-family logs need only crash detection. Tracing-family logs must also
                    // reach the runtime's threshold, which was unknown while pending, when
                    // recordLog used WARN. A buffered log below a higher runtime threshold is
                    // therefore dropped here.
                    val logsAllowed = when (item.family) {
                        SignalFamily.CRASH -> resolvedActivation.crashDetection
                        SignalFamily.TRACING -> resolvedActivation.tracing && item.severityNumber >= runtime.logsMinSeverity
                    }
                    if (logsAllowed) {
                        // Enqueues directly rather than through enqueueAsync, because this runs
                        // inside the coroutine that applyConfiguration already launched on the
                        // dispatcher.
                        val accepted = runtime.batcher.enqueue(
                            TelemetrySignal.LOGS,
                            encode(item.record.toJson()),
                            item.family,
                        )
                        // The durable callback fires only when the batcher accepted the item, the
                        // same rule enqueueAsync applies.
                        if (accepted) {
                            item.onDurablyEnqueued?.invoke()
                        }
                    }
                }
            }
        }
    }

    /** Encode with the shared telemetry JSON configuration. */
    private fun encode(json: JsonObject): String =
        TelemetryJson.json.encodeToString(JsonObject.serializer(), json)

    /**
     * Enqueues on [coroutineScope]. The batcher is captured under [lock] by the caller, so a
     * concurrent reconfiguration cannot retarget the enqueue.
     */
    private fun enqueueAsync(
        batcher: TelemetryBatcher,
        signal: TelemetrySignal,
        json: JsonObject,
        family: SignalFamily = SignalFamily.TRACING,
        onDurablyEnqueued: (() -> Unit)? = null,
    ) {
        // With the default limitedParallelism(1) dispatcher these enqueues never run concurrently
        // with one another or with the other jobs launched here.
        coroutineScope.launch(dispatcher) {
            if (batcher.enqueue(signal, encode(json), family)) {
                onDurablyEnqueued?.invoke()
            }
        }
    }

    // Falls back to resolveEnvironment, turning a failure or a null into BuildEnvironment.unknown.
    // That fallback, unknown included, is cached in currentEnvironment until applyConfiguration
    // sets a value.
    private fun environmentLocked(): BuildEnvironment =
        currentEnvironment ?: (runCatching { resolveEnvironment() }.getOrNull() ?: BuildEnvironment.unknown)
            .also { currentEnvironment = it }

    // A throwing identity provider yields a default TelemetryIdentity instead of failing the
    // recording.
    private fun identityNow(): TelemetryIdentity =
        runCatching { identityProvider() }.getOrDefault(TelemetryIdentity())

    /** Used by [queue] to check a signal family against the current activation. */
    private fun isFamilyAllowed(family: SignalFamily): Boolean = lock.withLock {
        isFamilyAllowedLocked(family)
    }

    // Reads only activation, not state. While activation is still OFF, both families are rejected.
    private fun isFamilyAllowedLocked(family: SignalFamily): Boolean = when (family) {
        SignalFamily.TRACING -> activation.tracing
        SignalFamily.CRASH -> activation.crashDetection
    }

    // Decides sampling again at end time. An operation started while Pending is re-run through the
    // ratio sampler if a runtime has activated since, so its final outcome follows the real rate.
    private fun isSampledNowLocked(traceId: String, sampledAtStart: Boolean): Boolean = when (val state = state) {
        is RuntimeState.Active -> TraceIdRatioSampler.isSampled(traceId, state.runtime.sampleRate)
        // Still Pending: keep the start-time decision, which sampleLocked made true for roots so
        // the span can be buffered.
        RuntimeState.Pending -> sampledAtStart
        RuntimeState.Disabled -> false
    }

    // Integer division buckets the code. For example, 404 gives "4xx", and 404 with an error type
    // still gives "4xx" because the status code is checked first. A null status with an error type
    // gives "transport_error".
    private fun metricStatus(statusCode: Int?, errorType: String?): String = when {
        statusCode != null -> "${statusCode / 100}xx"
        errorType != null -> "transport_error"
        else -> "unknown"
    }

    fun operationEnd(
        handle: OperationHandle?,
        success: Boolean = true,
        errorDescription: String? = null,
        terminal: OperationTerminal? = null,
        attributes: List<Pair<String, String>> = emptyList(),
        metricAttributes: List<Pair<String, String>> = emptyList(),
    ) {
        // operationStart returns null while disabled, so ending a null handle does nothing.
        handle ?: return
        // The duration comes from the monotonic elapsed clock and is added to the wall-clock
        // start, with a negative difference clamped to zero. For example, a start at 1_000 ms and
        // an end at 1_250 ms elapsed adds 250_000_000 ns.
        val endElapsedMillis = elapsedRealtimeMillis()
        val endTimeUnixNano = handle.startTimeUnixNano +
            (endElapsedMillis - handle.startElapsedMillis).coerceAtLeast(0L) * 1_000_000L
        // Session and identity are read before the lock is taken; only their values are used
        // inside it.
        val sessionId = sessionIdProvider()
        val identity = identityNow()
        val routed = lock.withLock {
            // Returns null so nothing is enqueued. The stack was already cleared when the state
            // became Disabled.
            if (state is RuntimeState.Disabled) return@withLock null
            // Removes by span id rather than popping, so operations may end out of order without
            // disturbing the remaining entries.
            operationStack.removeAll { it.spanId == handle.spanId }
            refreshOpenOperationsSnapshotLocked()
            // Durations are metered for unsampled operations too, whenever tracing is on or still
            // undecided. If tracing later resolves off, applyConfiguration resets the meter.
            if (activation.tracing || state is RuntimeState.Pending) {
                meter.recordOperationDuration(
                    handle.name,
                    success,
                    (endElapsedMillis - handle.startElapsedMillis).toDouble(),
                    metricAttributes,
                )
            }
            // Unsampled operations still updated the stack and the meter above, but produce no
            // span.
            if (!isSampledNowLocked(handle.traceId, handle.sampled)) return@withLock null
            // Fetched once here and used for the attributes and the error description; the thread
            // attributes below fetch the list again.
            val sensitive = sensitiveValuesLocked()
            val attrs = buildList {
                add(KeyValue("fenteno.operation", AnyValue.StringValue(handle.name)))
                terminal?.let {
                    add(KeyValue("fenteno.operation.terminal", AnyValue.StringValue(it.name)))
                }
                attributes.forEach { (key, value) ->
                    add(
                        KeyValue(
                            key,
                            AnyValue.StringValue(
                                TelemetryLogSanitizer.sanitize(value, sensitive),
                            ),
                        ),
                    )
                }
                addAll(perSignalAttributesLocked(sessionId, identity))
                // The thread context is the one captured at operationStart, not that of the thread
                // ending the operation.
                addAll(handle.threadContext.toAttributes(sensitiveValuesLocked()))
            }
            val span = Span(
                handle.traceId,
                handle.spanId,
                handle.parentSpanId,
                handle.name,
                SpanKind.Internal,
                handle.startTimeUnixNano,
                endTimeUnixNano,
                attrs,
                status = if (success) {
                    SpanStatus.Unset
                } else {
                    // The description is sanitized against the sensitive values; a missing one
                    // becomes a generic failure message.
                    SpanStatus.Error(
                        TelemetryLogSanitizer.sanitize(errorDescription ?: "operation failed", sensitive),
                    )
                },
            )
            // Pairs the batcher with the span so the enqueue happens after the lock is released.
            // While Pending the span is buffered instead and null comes back.
            routeSpanLocked(span)?.let { it to span }
        }
        routed?.let { (target, span) ->
            enqueueAsync(target, TelemetrySignal.TRACES, span.toJson(), SignalFamily.TRACING)
        }
    }

    // Drops the handle from the stack without emitting a span or a metric. It does not check the
    // state; while Disabled the stack is already empty.
    fun operationAbandon(handle: OperationHandle?) {
        handle ?: return
        lock.withLock {
            operationStack.removeAll { it.spanId == handle.spanId }
            refreshOpenOperationsSnapshotLocked()
        }
    }

    // Children inherit the trace id and sampling decision of their reference, which is the
    // explicit parent or else the stack top. Only roots get a new trace id and a fresh decision.
    // With pushOnStack false, the handle never becomes an implicit parent and is absent from the
    // open-operations snapshot.
    fun operationStart(
        name: String,
        parent: OperationHandle? = null,
        pushOnStack: Boolean = true,
    ): OperationHandle? {
        // Lock-free short-circuit; the state is re-checked under the lock below.
        if (disabledFastPath) return null
        // The thread context and both clocks are captured before the lock, so the start times
        // reflect the call and not the wait for the lock.
        val threadContext = TelemetryThreadContext.capture()
        val startElapsedMillis = elapsedRealtimeMillis()
        val startTimeUnixNano = OtlpTime.unixNanoFromEpochMillis(clock())
        return lock.withLock {
            if (state is RuntimeState.Disabled) return@withLock null
            val reference = parent ?: operationStack.lastOrNull()
            val traceId = reference?.traceId ?: TelemetryIds.newTraceId()
            val handle = OperationHandle(
                spanId = TelemetryIds.newSpanId(),
                traceId = traceId,
                parentSpanId = reference?.spanId,
                name = name,
                startElapsedMillis = startElapsedMillis,
                startTimeUnixNano = startTimeUnixNano,
                sampled = reference?.sampled ?: sampleLocked(traceId),
                threadContext = threadContext,
            )
            if (pushOnStack) {
                pushOperationLocked(handle)
            }
            handle
        }
    }

    /** Starts the client span of an HTTP request, parented by the current top operation. */
    fun httpRequestWillStart(method: String, apiPath: String): HttpRequestHandle? {
        if (disabledFastPath) return null
        val threadContext = TelemetryThreadContext.capture()
        val startElapsedMillis = elapsedRealtimeMillis()
        val startTimeUnixNano = OtlpTime.unixNanoFromEpochMillis(clock())
        return lock.withLock {
            if (state is RuntimeState.Disabled) return@withLock null
            // Only the stack top can parent a request. HTTP handles are never pushed, so they
            // cannot parent later spans.
            val reference = operationStack.lastOrNull()
            val traceId = reference?.traceId ?: TelemetryIds.newTraceId()
            // A request under an open operation reuses its sampling decision, keeping a trace
            // either wholly sampled or wholly dropped.
            val sampled = reference?.sampled ?: sampleLocked(traceId)
            val spanId = TelemetryIds.newSpanId()
            HttpRequestHandle(
                traceId,
                spanId,
                reference?.spanId,
                sampled,
                method,
                apiPath,
                startElapsedMillis,
                startTimeUnixNano,
                threadContext,
            )
        }
    }

    /** Ends an HTTP request: records the request metrics and, when sampled, its client span. */
    fun httpRequestDidEnd(
        handle: HttpRequestHandle?,
        url: String,
        serverAddress: String,
        statusCode: Int?,
        errorType: String?,
        fromLocalCache: Boolean,
        correlationAttributes: List<KeyValue> = emptyList(),
    ) {
        handle ?: return
        val endElapsedMillis = elapsedRealtimeMillis()
        val endTimeUnixNano = handle.startTimeUnixNano +
            (endElapsedMillis - handle.startElapsedMillis).coerceAtLeast(0L) * 1_000_000L
        val sessionId = sessionIdProvider()
        val identity = identityNow()
        val routed = lock.withLock {
            // This return leaves httpRequestDidEnd itself from inside the inline withLock, which
            // releases the lock; no metric or span is produced.
            if (state is RuntimeState.Disabled) return
            val status = metricStatus(statusCode, errorType)
            // A failure is a transport error or a status of 400 or above. For example, 304 is not
            // failed but is labelled "3xx".
            val failed = errorType != null || (statusCode != null && statusCode >= 400)
            // The error counter is kept only for failed requests, under the same
            // tracing-or-pending gate as the duration.
            if (activation.tracing || state is RuntimeState.Pending) {
                meter.recordHttpRequestDuration(
                    handle.apiPath,
                    status,
                    (endElapsedMillis - handle.startElapsedMillis).toDouble(),
                )
                if (failed) {
                    meter.recordHttpRequestError(handle.apiPath, status)
                }
            }
            if (!isSampledNowLocked(handle.traceId, handle.sampled)) return
            val attrs = buildList {
                add(KeyValue("http.request.method", AnyValue.StringValue(handle.method)))
                // The URL goes through sanitizeUrl rather than the plain sanitizer.
                add(
                    KeyValue(
                        "url.full",
                        AnyValue.StringValue(TelemetryLogSanitizer.sanitizeUrl(url, sensitiveValuesLocked())),
                    ),
                )
                add(KeyValue("fenteno.api.path", AnyValue.StringValue(handle.apiPath)))
                add(KeyValue("server.address", AnyValue.StringValue(serverAddress)))
                if (statusCode != null) {
                    add(KeyValue("http.response.status_code", AnyValue.IntValue(statusCode)))
                }
                if (errorType != null) {
                    add(
                        KeyValue(
                            "error.type",
                            AnyValue.StringValue(TelemetryLogSanitizer.sanitize(errorType, sensitiveValuesLocked())),
                        ),
                    )
                }
                if (fromLocalCache) {
                    add(KeyValue("fenteno.response.from_local_cache", AnyValue.BoolValue(true)))
                }
                // Correlation attributes are added as given, without sanitizing.
                addAll(correlationAttributes)
                addAll(perSignalAttributesLocked(sessionId, identity))
                addAll(handle.threadContext.toAttributes(sensitiveValuesLocked()))
            }
            val span = Span(
                handle.traceId,
                handle.spanId,
                handle.parentSpanId,
                "${handle.method} ${handle.apiPath}",
                SpanKind.Client,
                handle.startTimeUnixNano,
                endTimeUnixNano,
                attrs,
                status = if (failed) {
                    // For example, a 503 with no error type gets the description "http 503".
                    SpanStatus.Error(
                        TelemetryLogSanitizer.sanitize(errorType ?: "http $statusCode", sensitiveValuesLocked()),
                    )
                } else {
                    SpanStatus.Unset
                },
            )
            // While Pending the span is buffered and null comes back, so nothing is enqueued
            // below.
            routeSpanLocked(span)?.let { it to span }
        }
        routed?.let { (target, span) ->
            enqueueAsync(target, TelemetrySignal.TRACES, span.toJson())
        }
    }

    // Takes the lock and reads live state. The crash handler uses the lock-free snapshot instead.
    fun isActiveWithCrashReportingEnabled(): Boolean = lock.withLock {
        state is RuntimeState.Active && activation.crashDetection
    }

    // Compares by identity, so a batcher from a replaced or torn-down runtime gives false. The
    // background jobs in applyConfiguration use this to skip stale work.
    internal fun isCurrentBatcher(batcher: TelemetryBatcher): Boolean = lock.withLock {
        (state as? RuntimeState.Active)?.runtime?.batcher === batcher
    }

    // Reads the volatile snapshot without locking, so the crash capture path does not wait on a
    // thread holding the lock.
    fun isEligibleForCrashCaptureLockFree(): Boolean = crashCaptureEligibleSnapshot

    // Returns the list last published by refreshOpenOperationsSnapshotLocked. The list is
    // replaced, never mutated, so readers see a consistent view.
    fun openOperationsLockFree(): List<CrashOpenOperation> = openOperationsSnapshot

    // Uses environmentLocked, so the caller must hold the lock.
    private fun perSignalAttributesLocked(sessionId: String?, identity: TelemetryIdentity): List<KeyValue> =
        TelemetryPerSignalAttributes.of(sessionId, identity, environmentLocked())

    private fun pushOperationLocked(handle: OperationHandle) {
        // Keeps at most 8 open operations; the oldest is dropped.
        if (operationStack.size >= 8) operationStack.removeAt(0)
        // The snapshot is republished after the push, so a crash right after sees the new
        // operation.
        operationStack += handle
        refreshOpenOperationsSnapshotLocked()
    }

    private fun pushPendingLocked(item: PendingItem) {
        // Keeps at most 256 pending items; the oldest is dropped.
        if (pendingBuffer.size >= 256) pendingBuffer.removeFirst()
        // When the buffer is full, the eviction above drops the oldest item, so the newest 256 are
        // kept.
        pendingBuffer.addLast(item)
    }

    // Incremented by each teardown under the lock. applyConfiguration reads it before building a
    // runtime outside the lock and refuses to activate if it changed meanwhile.
    private var teardownGeneration = 0L

    /** Emits an error span for every sampled operation that was still open when the process crashed. */
    private fun recordAbortedOperations(record: JvmCrashPersistedRecord, sessionId: String?, identity: TelemetryIdentity) {
        // Each span ends at the crash time, clamped so it never precedes its start. Operations
        // recorded as unsampled are skipped.
        val endTimeUnixNano = OtlpTime.unixNanoFromEpochMillis(record.timestampMillis)
        record.openOperations.forEach { operation ->
            if (!operation.sampled) return@forEach
            val routed = lock.withLock {
                // Returning here leaves recordAbortedOperations altogether, so once Disabled the
                // remaining operations are skipped too.
                if (state is RuntimeState.Disabled) return
                val span = Span(
                    operation.traceId,
                    operation.spanId,
                    operation.parentSpanId,
                    operation.name,
                    SpanKind.Internal,
                    operation.startTimeUnixNano,
                    endTimeUnixNano.coerceAtLeast(operation.startTimeUnixNano),
                    buildList {
                        add(KeyValue("fenteno.operation", AnyValue.StringValue(operation.name)))
                        addAll(perSignalAttributesLocked(sessionId, identity))
                    },
                    status = SpanStatus.Error("aborted by process crash"),
                )
                // Routed like any other span, so in the Active state it is still dropped when
                // tracing is off.
                routeSpanLocked(span)?.let { it to span }
            }
            routed?.let { (target, span) ->
                enqueueAsync(target, TelemetrySignal.TRACES, span.toJson(), SignalFamily.TRACING)
            }
        }
    }

    // Mirrors isActiveWithCrashReportingEnabled into the volatile field. It must be called after
    // every change to state or activation.
    private fun refreshCrashCaptureSnapshotLocked() {
        crashCaptureEligibleSnapshot = state is RuntimeState.Active && activation.crashDetection
    }

    /**
     * Republish the lock-free open-operations snapshot from the operation stack. Called under
     * [lock] after every [operationStack] change.
     */
    private fun refreshOpenOperationsSnapshotLocked() {
        // Copies only the fields a crash record needs, in stack order, so the last entry is the
        // innermost operation.
        openOperationsSnapshot = operationStack.map { handle ->
            CrashOpenOperation(
                traceId = handle.traceId,
                spanId = handle.spanId,
                parentSpanId = handle.parentSpanId,
                name = handle.name,
                startTimeUnixNano = handle.startTimeUnixNano,
                sampled = handle.sampled,
            )
        }
    }

    /** Resolve the activation; provider failures fall back to UNSET and debug off. */
    private fun resolveActivation(
        configuration: TelemetryConfiguration,
        environment: BuildEnvironment,
        wireMode: TelemetryMode,
    ): TelemetryActivation {
        // A non-exportable configuration is OFF whatever the toggles say.
        if (!configuration.isExportable) return TelemetryActivation.OFF
        // The wire mode and the configured mode are passed separately because callers merge a
        // debug override into the configuration while wireMode keeps the backend value.
        return TelemetryGate.resolve(
            wireMode,
            configuration.mode,
            environment,
            runCatching { clientToggleStateProvider() }.getOrDefault(TelemetryToggleState.UNSET),
            runCatching { debugModeEnabledProvider() }.getOrDefault(false),
            configuration.tracing,
            configuration.crashDetection,
            configuration.crashReporting,
        )
    }

    /** Route a log: returns the active batcher, buffers while pending, drops when disabled. */
    private fun routeLogLocked(
        record: OtlpLogRecord,
        severityNumber: Int,
        family: SignalFamily = SignalFamily.TRACING,
        onDurablyEnqueued: (() -> Unit)? = null,
    ): TelemetryBatcher? = when (val state = state) {
        is RuntimeState.Active -> if (isFamilyAllowedLocked(family)) state.runtime.batcher else null
        // Buffers the log with its callback and returns null, so the caller enqueues nothing now.
        RuntimeState.Pending -> {
            pushPendingLocked(
                PendingItem.LogItem(record, severityNumber, family, onDurablyEnqueued),
            )
            null
        }

        RuntimeState.Disabled -> null
    }

    // In the Active state only the tracing flag is checked here; callers decide sampling before
    // routing.
    private fun routeSpanLocked(span: Span): TelemetryBatcher? = when (val state = state) {
        is RuntimeState.Active -> if (activation.tracing) state.runtime.batcher else null
        RuntimeState.Pending -> {
            pushPendingLocked(PendingItem.SpanItem(span))
            null
        }

        RuntimeState.Disabled -> null
    }

    /**
     * Sampling decision for a freshly started root: ratio once the runtime is active, sampled
     * while pending, dropped when disabled.
     */
    private fun sampleLocked(traceId: String): Boolean = when (val state = state) {
        is RuntimeState.Active -> TraceIdRatioSampler.isSampled(traceId, state.runtime.sampleRate)
        // Roots started while Pending are sampled so they can be buffered; drainPendingBuffer
        // applies the real rate later.
        RuntimeState.Pending -> true
        RuntimeState.Disabled -> false
    }

    // Calls the provider on every use, so one recording may read it several times.
    private fun sensitiveValuesLocked(): List<String> = sensitiveValuesProvider()

    // Maps each SDK log level to the OTLP severity carrying the number that the threshold checks
    // compare.
    private fun severityFor(level: LogLevel): LogSeverity = when (level) {
        LogLevel.DEBUG -> LogSeverity.Debug
        LogLevel.INFO -> LogSeverity.Info
        LogLevel.WARN -> LogSeverity.Warn
        LogLevel.ERROR -> LogSeverity.Error
    }

    // Takes the snapshot under the lock and enqueues outside it. Nothing is snapshotted while
    // tracing is off. Callers already run on the dispatcher, so it enqueues directly.
    private fun snapshotMetrics(runtime: Runtime) {
        val snapshot = lock.withLock {
            if (!activation.tracing) return@withLock emptyList()
            meter.snapshot()
        }
        snapshot.forEach { metric ->
            runtime.batcher.enqueue(TelemetrySignal.METRICS, encode(metric.toJson()))
        }
    }

    /** Start (or replace) the periodic metrics ticker for [runtime]. */
    private fun startMetricsTickerLocked(runtime: Runtime) {
        // Cancelling first ensures the old runtime's ticker stops feeding a batcher that is being
        // replaced.
        metricsJob?.cancel()
        metricsJob = coroutineScope.launch(dispatcher) {
            while (isActive) {
                // Waits before each snapshot, so the first one comes one interval after
                // activation, one minute with the default 60_000 ms.
                delay(metricsTickerIntervalMillis)
                snapshotMetrics(runtime)
            }
        }
    }

    /** Stop the current runtime's batcher and the metrics ticker. */
    private fun teardownRuntimeLocked() {
        (state as? RuntimeState.Active)?.runtime?.batcher?.stop()
        // Cleared so a later startMetricsTickerLocked has nothing to cancel.
        metricsJob?.cancel()
        metricsJob = null
    }

    fun applyBackendConfiguration(wireSection: JsonElement?, configuredFontNames: List<String>) {
        // Applied synchronously; persisting the section and the follow-up reports run on
        // [coroutineScope].
        val fresh = TelemetryConfiguration.from(wireSection)
        // Failures while applying are swallowed so the cache write and follow-up reports below
        // still run.
        runCatching {
            applyConfiguration(
                configuration = TelemetryDebugOverride.fromContext(contextProvider()).mergedOver(fresh),
                environment = buildEnvironment,
                wireMode = fresh.mode,
            )
        }
        // These steps run in order on the dispatcher, each in its own runCatching, so one failure
        // does not skip the rest.
        coroutineScope.launch(dispatcher) {
            runCatching { TelemetryConfigCache.write(directoryProvider(), wireSection) }
            // Best-effort font availability report.
            runCatching { reportFontAvailability(contextProvider(), configuredFontNames) }
            // ANR report, after the cache write and the font report.
            runCatching { anrReporter.reportIfEligible() }
            // Install the crash handler once eligible, then report persisted crashes.
            runCatching {
                // The handler is installed only if capture is already eligible when this job runs;
                // otherwise it waits for a later applyBackendConfiguration.
                if (isEligibleForCrashCaptureLockFree()) {
                    jvmCrashExceptionHandler.install()
                }
                jvmCrashReporter.reportIfEligible()
            }
        }
    }

    /**
     * Re-applies the cached configuration section in the background, only when an API key is
     * set and no configuration was applied yet.
     */
    fun applyCachedConfiguration() {
        // With onlyIfUnapplied, a backend configuration applied before this job runs takes
        // precedence and the cached one is ignored.
        coroutineScope.launch(dispatcher) {
            val apiKey = runCatching { resourceAttributesProvider().sdkApiKey }.getOrNull()
            if (apiKey.isNullOrBlank()) return@launch
            runCatching {
                val cached = TelemetryConfigCache.read(directoryProvider())
                if (cached != null) {
                    val configuration = TelemetryConfiguration.from(cached)
                    applyConfiguration(
                        configuration = TelemetryDebugOverride.fromContext(contextProvider()).mergedOver(configuration),
                        environment = buildEnvironment,
                        wireMode = configuration.mode,
                        onlyIfUnapplied = true,
                    )
                }
            }
        }
    }

    // Works in three locked phases. First it records the inputs and resolves the activation; if
    // inactive, it disables everything in one step. Otherwise it updates the activation and
    // compares fingerprints. Only a changed fingerprint builds a new runtime, outside the lock,
    // which is then re-checked and activated.
    fun applyConfiguration(
        configuration: TelemetryConfiguration,
        environment: BuildEnvironment,
        wireMode: TelemetryMode,
        resetTornDown: Boolean = true,
        onlyIfUnapplied: Boolean = false,
    ) {
        // [configLock] serializes configuration changes; [lock] guards the runtime state.
        configLock.withLock {
            // `onlyIfUnapplied` skips when a configuration was already applied.
            if (onlyIfUnapplied && lastAppliedConfiguration != null) return@withLock
            // The default true lets a new configuration revive a torn-down controller; regate
            // passes false so it cannot.
            if (resetTornDown) tornDown = false
            // Remembered for [regate].
            lastAppliedConfiguration = configuration
            lastAppliedWireMode = wireMode
            lastAppliedEnvironment = environment
            val resolvedActivation = resolveActivation(configuration, environment, wireMode)
            // The inactive path tears down the runtime, clears the stack, buffer and meter, and
            // switches on the fast path, all under one lock hold.
            if (!resolvedActivation.isActive) {
                val dropJournal = lock.withLock {
                    currentEnvironment = environment
                    activation = TelemetryActivation.OFF
                    teardownRuntimeLocked()
                    state = RuntimeState.Disabled
                    disabledFastPath = true
                    operationStack.clear()
                    refreshOpenOperationsSnapshotLocked()
                    pendingBuffer.clear()
                    meter.reset()
                    // Only a backend-disabled wire mode purges persisted items; other inactive
                    // outcomes keep the queue on disk.
                    val purgeQueue = wireMode == TelemetryMode.DISABLED
                    refreshCrashCaptureSnapshotLocked()
                    purgeQueue
                }
                // A backend-disabled mode also purges the persisted queue.
                if (dropJournal) coroutineScope.launch(dispatcher) { queue.purgeAll() }
                // Leaves both configLock.withLock and applyConfiguration; the purge, if any, was
                // only launched.
                return
            }
            // Computed outside the lock from the inputs alone, then compared with the active
            // runtime's fingerprint.
            val fingerprint = fingerprintOf(configuration, environment)
            val (unchanged, generationAtLaunch) = lock.withLock {
                currentEnvironment = environment
                // Reset the meter when tracing leaves the active set, or stays off once pending ends.
                if ((activation.tracing || state is RuntimeState.Pending) && !resolvedActivation.tracing) meter.reset()
                // The activation changes even when the runtime is kept, so a toggle change with
                // the same fingerprint still takes effect.
                activation = resolvedActivation
                refreshCrashCaptureSnapshotLocked()
                ((state as? RuntimeState.Active)?.runtime?.fingerprint == fingerprint) to teardownGeneration
            }
            // With the same fingerprint, the running batcher and ticker continue untouched.
            if (unchanged) return@withLock
            // Built outside the lock, so teardown or toggle changes may happen meanwhile; the next
            // block checks for them.
            val runtime = buildRuntime(configuration, environment, fingerprint)
            val activated = lock.withLock {
                // Resolved again because the client toggle or debug providers may have changed
                // while the runtime was being built.
                val fresh = resolveActivation(configuration, environment, wireMode)
                // If a teardown happened (tornDown set or the generation bumped) or the activation
                // became inactive, the built batcher is discarded without being started.
                if (!tornDown && teardownGeneration == generationAtLaunch && fresh.isActive) {
                    // Stops the previous runtime's batcher and ticker before the replacement is
                    // installed.
                    teardownRuntimeLocked()
                    if ((activation.tracing || state is RuntimeState.Pending) && !fresh.tracing) meter.reset()
                    activation = fresh
                    state = RuntimeState.Active(runtime)
                    disabledFastPath = false
                    // The batcher starts before the ticker, so the first metrics snapshot has a
                    // running target.
                    runtime.batcher.start()
                    startMetricsTickerLocked(runtime)
                    refreshCrashCaptureSnapshotLocked()
                    return@withLock true
                }
                return@withLock false
            }
            // A discarded runtime leaves the state unchanged, including any Pending buffer.
            if (!activated) return@withLock
            // Drain items buffered while pending into the new runtime, then flush.
            coroutineScope.launch(dispatcher) {
                // If another runtime replaced this one before the job ran, it returns null and
                // leaves the buffer alone. The call takes the lock again, which is allowed because
                // ReentrantLock is reentrant.
                val snapshot = lock.withLock {
                    if (!isCurrentBatcher(runtime.batcher)) return@withLock null
                    val items = pendingBuffer.toList()
                    pendingBuffer.clear()
                    items to activation
                } ?: return@launch
                drainPendingBuffer(runtime, snapshot.first, snapshot.second)
                // Flushes only if this runtime is still current after the drain.
                if (isCurrentBatcher(runtime.batcher)) runtime.batcher.flush("activation")
            }
        }
    }

    /** Registers the log bridge and, once, the background-flush lifecycle observer. */
    fun attach() {
        // The sink is added on every call; only the lifecycle registration is guarded against
        // repeats.
        PLYLogger.addLogger(logSink)
        // Lifecycle observers must be added on the main thread; failures are ignored.
        if (lifecycleObserved.compareAndSet(false, true)) {
            // Posted to the main looper because lifecycle observers must be added on the main
            // thread; failures are ignored by runCatching.
            val mainHandler = Handler(Looper.getMainLooper())
            mainHandler.post {
                runCatching {
                    ProcessLifecycleOwner.get().lifecycle.addObserver(lifecycleObserver)
                }
            }
        }
    }

    /** Snapshot metrics and flush the active runtime; called when the app goes to background. */
    fun flushForBackground() {
        // Does nothing unless a runtime is active. Metrics are enqueued before the flush is
        // requested.
        coroutineScope.launch(dispatcher) {
            val runtime = lock.withLock { (state as? RuntimeState.Active)?.runtime } ?: return@launch
            snapshotMetrics(runtime)
            runtime.batcher.flush("background")
        }
    }

    /** Records a processed ANR as a CRASH-family log. */
    fun recordAnrSignal(record: AnrProcessedRecord, exitTimestampMillis: Long, onDurablyEnqueued: () -> Unit) {
        val observedTimeUnixNano = OtlpTime.unixNanoFromEpochMillis(clock())
        val sessionId = sessionIdProvider()
        val identity = identityNow()
        val routed = lock.withLock {
            // Activation is OFF before any configuration, so ANRs reported then are dropped here
            // rather than buffered.
            if (state is RuntimeState.Disabled || !activation.crashDetection) return
            // The OS description is cut to its text after "dat=" and sanitized; the message
            // attribute is omitted when nothing is left.
            val message = TelemetryLogSanitizer.sanitize(cutOsDescription(record.description), sensitiveValuesLocked())
            val attrs = buildList {
                add(KeyValue("fenteno.crash.reason", AnyValue.StringValue("anr")))
                add(KeyValue("fenteno.crash.attribution", AnyValue.StringValue(record.attribution.wireValue)))
                if (message.isNotEmpty()) {
                    add(KeyValue("exception.message", AnyValue.StringValue(message)))
                }
                add(KeyValue("exception.stacktrace", AnyValue.StringValue(record.stacktraceJson)))
                record.faultingFrame?.let {
                    add(KeyValue("fenteno.crash.faulting_frame", AnyValue.StringValue(it)))
                }
                addAll(perSignalAttributesLocked(sessionId, identity))
            }
            // The event time is the process exit time and the observed time is now, so the delay
            // between the two stays visible.
            val logRecord = OtlpLogRecord(
                OtlpTime.unixNanoFromEpochMillis(exitTimestampMillis),
                observedTimeUnixNano,
                LogSeverity.Error,
                "Fenteno SDK hang detected (${record.attribution.wireValue})",
                attrs,
                null,
                null,
                "device.hang",
            )
            // The callback goes into the buffered item too, so a pending ANR is marked only when
            // its drained enqueue is accepted.
            routeLogLocked(logRecord, LogSeverity.Error.number, SignalFamily.CRASH, onDurablyEnqueued)
                ?.let { it to logRecord }
        }
        routed?.let { (target, logRecord) ->
            enqueueAsync(target, TelemetrySignal.LOGS, logRecord.toJson(), SignalFamily.CRASH, onDurablyEnqueued)
        }
    }

    /** Records a persisted crash as a CRASH-family log, plus the operations it aborted. */
    fun recordCrashSignal(record: JvmCrashPersistedRecord, onDurablyEnqueued: () -> Unit) {
        // A thread context is built only when the record carries a thread id; a missing name
        // becomes empty.
        val threadContext = record.threadId?.let { threadId ->
            TelemetryThreadContext(threadId, record.threadName ?: "")
        }
        val observedTimeUnixNano = OtlpTime.unixNanoFromEpochMillis(clock())
        // Uses the session id stored in the record, that of the crashed process, not the current
        // one.
        val sessionId = record.sessionId
        val identity = identityNow()
        // The last open operation is the innermost; its ids link the crash log to that trace and
        // span.
        val operation = record.openOperations.lastOrNull()
        val routed = lock.withLock {
            if (state is RuntimeState.Disabled || !activation.crashDetection) return
            val message = TelemetryLogSanitizer.sanitize(record.message, sensitiveValuesLocked())
            val attrs = buildList {
                add(KeyValue("fenteno.crash.reason", AnyValue.StringValue("crash")))
                add(KeyValue("fenteno.crash.attribution", AnyValue.StringValue(record.attribution.wireValue)))
                add(KeyValue("exception.type", AnyValue.StringValue(record.exceptionType)))
                if (message.isNotEmpty()) {
                    add(KeyValue("exception.message", AnyValue.StringValue(message)))
                }
                add(KeyValue("exception.stacktrace", AnyValue.StringValue(record.stacktraceJson)))
                record.faultingFrame?.let {
                    add(KeyValue("fenteno.crash.faulting_frame", AnyValue.StringValue(it)))
                }
                addAll(perSignalAttributesLocked(sessionId, identity))
                if (threadContext != null) {
                    addAll(threadContext.toAttributes(sensitiveValuesLocked()))
                }
            }
            val logRecord = OtlpLogRecord(
                OtlpTime.unixNanoFromEpochMillis(record.timestampMillis),
                observedTimeUnixNano,
                LogSeverity.Fatal,
                "Fenteno SDK crash detected (${record.attribution.wireValue})",
                attrs,
                operation?.traceId,
                operation?.spanId,
                "device.crash",
            )
            routeLogLocked(logRecord, LogSeverity.Fatal.number, SignalFamily.CRASH)?.let { it to logRecord }
        }
        routed?.let { (target, logRecord) ->
            enqueueAsync(target, TelemetrySignal.LOGS, logRecord.toJson(), SignalFamily.CRASH, onDurablyEnqueued)
        }
        // Reached only after the disabled and crash-detection checks above passed; abandoned spans
        // are emitted after the crash log is routed.
        recordAbortedOperations(record, sessionId, identity)
    }

    /** Records an SDK log at or above the active log threshold (WARN while pending). */
    fun recordLog(level: LogLevel, message: String, sensitiveValues: List<String> = emptyList()) {
        // The fast path skips thread capture and the providers entirely once disabled.
        if (disabledFastPath) return
        val threadContext = TelemetryThreadContext.capture()
        val nowMillis = clock()
        val sessionId = sessionIdProvider()
        val identity = identityNow()
        val routed = lock.withLock {
            if (state is RuntimeState.Disabled) return
            val severity = severityFor(level)
            // With no active runtime the threshold is WARN's number, so for example an INFO log
            // recorded while Pending is dropped.
            val logsMinSeverity = (state as? RuntimeState.Active)?.runtime?.logsMinSeverity
                ?: LogSeverity.Warn.number
            if (severity.number < logsMinSeverity) return
            // The log is linked to the innermost open operation, if any.
            val reference = operationStack.lastOrNull()
            val timeUnixNano = OtlpTime.unixNanoFromEpochMillis(nowMillis)
            val logRecord = OtlpLogRecord(
                timeUnixNano,
                timeUnixNano,
                severity,
                TelemetryLogSanitizer.sanitize(message, sensitiveValues + sensitiveValuesLocked()),
                perSignalAttributesLocked(sessionId, identity) + threadContext.toAttributes(sensitiveValuesLocked()),
                reference?.traceId,
                reference?.spanId,
            )
            // Tracing-family routing, so in the Active state the log also needs tracing to be on.
            routeLogLocked(logRecord, severity.number)?.let { it to logRecord }
        }
        routed?.let { (target, logRecord) ->
            enqueueAsync(target, TelemetrySignal.LOGS, logRecord.toJson())
        }
    }

    /** Re-resolves the activation from the last applied inputs, unless torn down. */
    fun regate() {
        // Checked before taking configLock; a teardown after this point is still caught by
        // applyConfiguration's generation check.
        if (tornDown) return
        configLock.withLock {
            // Each of these returns leaves regate when no configuration has been applied yet.
            val configuration = lastAppliedConfiguration ?: return
            val environment = lastAppliedEnvironment ?: return
            val wireMode = lastAppliedWireMode ?: return
            // Passes resetTornDown false so regating never revives a torn-down controller.
            applyConfiguration(configuration, environment, wireMode, resetTornDown = false)
        }
    }

    fun regateAsync() {
        // Runs regate on the dispatcher, discarding any failure.
        coroutineScope.launch(dispatcher) {
            runCatching { regate() }
        }
    }

    /** Logs the configured fonts' availability, at most once per controller. */
    fun reportFontAvailability(context: Context?, fontNames: List<String>) {
        // The compareAndSet is evaluated last, so a disabled controller, a null context or an
        // empty list does not use up the single report.
        if (disabledFastPath || context == null || fontNames.isEmpty() ||
            !fontAvailabilityPending.compareAndSet(true, false)
        ) {
            return
        }
        // A probe failure ends the report silently, and the once-only flag stays cleared.
        val report = runCatching { FontAvailabilityProbe.inspect(context, fontNames) }.getOrNull() ?: return
        // Goes through recordLog, so while Pending this DEBUG summary falls below the WARN
        // threshold, unlike the missing-fonts warning.
        recordLog(LogLevel.DEBUG, report.summary)
        if (report.missing.isNotEmpty()) {
            recordLog(
                LogLevel.WARN,
                "Configured fonts missing from the app: " + report.missing.joinToString(", "),
            )
        }
    }

    /**
     * Stops the active runtime and disables the controller until a configuration is applied
     * with `resetTornDown`.
     */
    fun teardown() {
        // Set before the lock so an applyConfiguration building a runtime concurrently sees it in
        // its activation check.
        tornDown = true
        lock.withLock {
            // Bumping the generation makes any runtime built before this point be discarded
            // instead of activated.
            teardownGeneration += 1
            teardownRuntimeLocked()
            state = RuntimeState.Disabled
            disabledFastPath = true
            operationStack.clear()
            refreshOpenOperationsSnapshotLocked()
            refreshCrashCaptureSnapshotLocked()
        }
    }
}
