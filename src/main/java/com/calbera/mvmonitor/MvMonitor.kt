/*
 * Collects playback telemetry from an ExoPlayer and queues it as events of three kinds:
 * initialization from stream open until playback starts, streaming periods with smoothness,
 * buffering and latency, and player errors. The class registers as player and analytics listener
 * on construction, and the player callbacks set and clear shared start-time references that the
 * end methods turn into events. A 30-second timer slices open streaming and buffering periods, and
 * a report timer hands queued events to sendStreamTelemetry. A main-looper handler samples the
 * live offset every 3 seconds. No event can be built until monitorStream has given it a stream ID,
 * and release stops the timers, flushes the events and detaches the listeners.
 */
package com.calbera.mvmonitor

import android.os.Handler
import android.os.Looper
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.source.MediaLoadData
import java.util.Timer
import java.util.UUID
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicReference
import kotlin.concurrent.fixedRateTimer

@UnstableApi
class MvMonitor(exoPlayer: ExoPlayer) : Player.Listener, AnalyticsListener {
    private var stream: Stream? = null
    private var camera: Camera? = null
    private var clientApp: ClientApp? = null
    private var client: Client? = null

    /**
     * Set only by monitorStream, and each event built for a stream carries it.
     */
    private var streamId: String? = null
    /**
     * Start of the initialization phase in ms; null once an init event has been queued.
     */
    private var initStartTime = AtomicReference<Long?>(null)
    /**
     * Start of the current streaming period; null means no period is open, either still
     * initializing or stopped.
     */
    private var streamStartTime = AtomicReference<Long?>(null)
    /**
     * Start of the current buffering stall; onPlaybackStateChanged sets it only while a streaming
     * period is open.
     */
    private var bufferStartTime = AtomicReference<Long?>(null)

    // Thread-safe collections
    private var bufferingEvents = ConcurrentLinkedQueue<BufferingEvent>()
    /**
     * Events wait here until a report's callback removes the ones it sent, or until clearEvents
     * runs.
     */
    private var events = ConcurrentLinkedQueue<TelemetryEvent>()
    /**
     * Live offsets in ms, sampled during the current streaming period and cleared when that period
     * closes.
     */
    private var latencies = ConcurrentLinkedQueue<Int>()

    private var eventReportTimer: Timer? = null
    private var eventSliceTimer: Timer? = null
    private var latencySamplingHandler: Handler? = null

    private var player: ExoPlayer? = exoPlayer

    /**
     * Timers start at once, before any monitorStream call, but with no start times or stream data
     * the slices and reports they trigger add and send nothing.
     */
    init {
        player?.addListener(this)
        this.player?.addAnalyticsListener(this)
        setupTimers()
    }

    /**
     * Replaces the descriptive data only, keeping open periods, the init start and the stream ID,
     * so later events still group under the current stream.
     */
    fun setData(mvMonitorData: MvMonitorData) {
        this.stream = mvMonitorData.stream
        this.camera = mvMonitorData.camera
        this.clientApp = mvMonitorData.clientApp
        this.client = mvMonitorData.client
    }

    fun monitorStream(mvMonitorData: MvMonitorData) {
        // Closes the previous stream's periods without slicing, so they are queued under the old
        // stream ID before it is replaced.
        if (streamId !== null) {
            endOngoingEvents(false)
        }

        this.stream = mvMonitorData.stream
        this.camera = mvMonitorData.camera
        this.clientApp = mvMonitorData.clientApp
        this.client = mvMonitorData.client

        // We start measuring the init time as soon as we are asked to open the stream
        val initStartTime = System.currentTimeMillis() - mvMonitorData.stream.initializationTime
        // Backdates the start, for example an open at 1,000,000 ms with initializationTime 2,000
        // starts init at 998,000, so that time counts toward the 10-second timeout.
        this.initStartTime.set(initStartTime)

        // Clear the stream start time so that we know we are in init
        this.streamStartTime.set(null)
        // Generate a new stream ID so the telemetry events can be grouped together.
        this.streamId = "${UUID.randomUUID()}"
    }

    fun clearEvents() {
        events.clear()
    }

    private fun dispatchPendingEvents(viewRemoved: Boolean = true) {
        // Release passes true to close every open period first; the report timer passes false so
        // running periods carry on.
        if (viewRemoved) {
            endOngoingEvents(false)
        }

        if (events.isEmpty()) {
            return
        }

        val nodeId = camera?.networkEid
        val clientApp = this.clientApp
        val client = this.client
        // Missing identity data leaves the events queued for a later report instead of dropping
        // them.
        if (nodeId == null || clientApp == null || client == null) {
            return
        }

        // Sends a snapshot of the queue; only the sent events leave it, through the callback, so
        // events queued while the report is in flight wait for the next one.
        val sentEvents = events.toTypedArray()
        sendStreamTelemetry(camera?.shardId,nodeId, client, clientApp, sentEvents, { events.removeIf { event -> sentEvents.any { it === event } } })
    }

    /**
     * Fraction of the open period not spent buffering; for example, 30,000 ms streamed with 3,000
     * ms of buffering gives 0.9. With no open period it returns 1.0.
     */
    private fun getSmoothness(endTime: Long): Double {
        val startTime = streamStartTime.get();
        if (startTime != null) {
            val streamingTime = (endTime - startTime).toDouble();
            var bufferingTime: Long = 0L;
            bufferingEvents.forEach { event ->
                bufferingTime += event.duration;
            }
            return (streamingTime - bufferingTime) / streamingTime;
        }

        return 1.0;
    }

    private fun recordLatency() {
        // Only live streams that are playing are sampled; a C.TIME_UNSET offset is skipped.
        if (this.player?.isPlaying != true || this.stream?.videoMode !== VideoMode.live) {
            return
        }

        val currentLiveOffset = this.player?.currentLiveOffset
        if (currentLiveOffset != null && currentLiveOffset != C.TIME_UNSET) {
            this.latencies.add(currentLiveOffset.toInt())
        }
    }

    private fun getCameraInfo(): CameraInfo? {
        val camera = this.camera
        if (camera != null) {
            return CameraInfo(
                camera.nodeId,
                camera.nodeGroupId,
                camera.orgId,
                camera.videoChannelId,
                camera.model,
                camera.firmwareVersion,
                camera.firmwareBuild,
                camera.tunnelHost,
            )
        }

        return null
    }

    /**
     * Returns null until monitorStream has set a stream ID.
     */
    private fun getStreamProperties(): StreamProperties? {
        val stream = this.stream
        val streamId = this.streamId

        if (stream !== null && streamId !== null) {
            return StreamProperties(
                streamId,
                stream.videoMode,
                stream.streamType,
                stream.feature,
                stream.bitrate,
                stream.height,
                stream.connectionType
            )
        }

        return null
    }

    /**
     * Succeeds only when playback started within 10,000 ms. Otherwise it is a Timeout at 10,000 ms
     * or more, or an Abort when the stream ended sooner: a close at 4,000 ms gives Abort, and
     * playing at 12,000 ms gives Timeout.
     */
    private fun endOngoingInitEvent(streamEnded: Boolean = false) {
        val startTime = initStartTime.get()
        val cameraInfo = getCameraInfo()
        val streamProperties = getStreamProperties()

        if (startTime !== null && cameraInfo !== null && streamProperties !== null) {
            val endTime = System.currentTimeMillis()
            val duration = endTime - startTime
            val succeeded = !streamEnded && duration < 10000
            var failureReason: FailureReason? = null;

            if (!succeeded) {
                failureReason = if (duration >= 10000) FailureReason.Timeout else FailureReason.Abort
            }

            val initEvent = TelemetryEvent(
                cameraInfo,
                streamProperties,
                performance = null,
                type = EventType.initialization,
                succeeded = succeeded,
                failureReason = failureReason,
                startTime = startTime,
                endTime = endTime,
                duration = duration,
            )

            events.add(initEvent)
            // Makes later calls no-ops until monitorStream records a new start.
            this.initStartTime.set(null)
        }
    }

    /**
     * When slicing, the next period starts at the closed period's end time, so no time falls
     * between slices; in both cases the closed period's buffering and latency samples are dropped.
     */
    private fun clearStreamEventData(slice: Boolean, streamEndTime: Long) {
        if (slice) {
            streamStartTime.set(streamEndTime);
        } else {
            this.streamStartTime.set(null);
        }

        bufferingEvents.clear()
        latencies.clear()
    }

    /**
     * Synchronized because the slice timer thread and the player callbacks both reach it.
     */
    @Synchronized
    private fun endOngoingStreamEvent(slice: Boolean) {
        val startTime = this.streamStartTime.get()
        val cameraInfo = getCameraInfo()
        val streamProperties = getStreamProperties()

        if (startTime !== null && cameraInfo !== null && streamProperties !== null) {
            val endTime = System.currentTimeMillis()

            // A zero-length period yields no event, which also keeps getSmoothness from dividing
            // by zero.
            if (startTime == endTime) {
                clearStreamEventData(slice, endTime);
                return;
            }

            // With no samples in the period the event carries no latency.
            val latency: Latency? = if (latencies.isEmpty()) null else Latency(
                latencies.average().toInt(),
                latencies.maxOrNull(),
                latencies.minOrNull(),
            )

            val performance = StreamingPerformance(
                getSmoothness(endTime),
                bufferingEvents.size,
                bufferingEvents.toTypedArray(),
                latency
            )

            val streamEndEvent = TelemetryEvent(
                cameraInfo,
                streamProperties,
                type = EventType.streaming,
                succeeded = true,
                failureReason = null,
                performance = performance,
                startTime = startTime,
                endTime = endTime,
                duration = endTime - startTime,
            )

            this.events.add(streamEndEvent)
            clearStreamEventData(slice, endTime);
        }
    }

    /**
     * When slicing, a new stall starts right away, so a long stall is split across slices rather
     * than ended.
     */
    @Synchronized
    private fun endOngoingBufferingEvent(slice: Boolean) {
        val startTime = this.bufferStartTime.get()

        if (startTime !== null) {
            val endTime = System.currentTimeMillis()
            val event = BufferingEvent(
                startTime,
                endTime - startTime,
            )

            this.bufferingEvents.add(event)

            if (slice) {
                bufferStartTime.set(System.currentTimeMillis())
            } else {
                bufferStartTime.set(null)
            }
        }
    }

    private fun endOngoingEvents(slice: Boolean) {
        // Buffering closes first so its event is in bufferingEvents before the streaming event
        // reads and clears them.
        endOngoingBufferingEvent(slice)
        endOngoingStreamEvent(slice)

        if (!slice) {
            // Init is closed only on a full stop, and then counts as not succeeded.
            endOngoingInitEvent(true)
        }
    }

    private fun setupTimers() {
        // Cancelling first keeps a repeated call from leaving duplicate timers running.
        cancelTimers();

        // Slice the current events every 30 seconds to ensure events do not get too long
        eventSliceTimer = fixedRateTimer(name = "slice", daemon = false, initialDelay = 0L, period = 30000L) {
            endOngoingEvents(true)
        }

        // Send the events every 5 minutes (add 1 second to be out of sync of slices)
        eventReportTimer = fixedRateTimer(name = "report", daemon = false, initialDelay = 0L, period = 301000L) {
            dispatchPendingEvents(false)
        }

        // Capture the latency value every 3 seconds
        this.latencySamplingHandler = Handler(Looper.getMainLooper())
        // The runnable reposts itself every 3,000 ms until cancelTimers removes the handler's
        // callbacks.
        this.latencySamplingHandler?.postDelayed(object: Runnable {
            override fun run() {
                recordLatency()
                latencySamplingHandler?.postDelayed(this, 3000L)
            }
        }, 3000L)
    }

    private fun cancelTimers() {
        eventReportTimer?.cancel()
        eventSliceTimer?.cancel()
        latencySamplingHandler?.removeCallbacksAndMessages(null)
    }

    override fun onDownstreamFormatChanged(
        eventTime: AnalyticsListener.EventTime,
        mediaLoadData: MediaLoadData
    ) {
        // Keeps the reported bitrate in step with the format being played; a null track format
        // sets it to null.
        this.stream?.bitrate = mediaLoadData.trackFormat?.bitrate
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        when (playbackState) {
            Player.STATE_BUFFERING -> {
                // Buffering before a streaming period opens is left to the init time; READY below
                // closes a stall without slicing.
                if (streamStartTime.get() !== null) {
                    bufferStartTime.set(System.currentTimeMillis())
                }
            }
            Player.STATE_READY -> {
                endOngoingBufferingEvent(false)
            }
        }
    }

    /**
     * Errors are instant events timed by the exception's own timestamp; they are dropped while
     * camera or stream data is missing.
     */
    override fun onPlayerError(error: PlaybackException) {
        val cameraInfo = getCameraInfo()
        val streamProperties = getStreamProperties()

        if (cameraInfo !== null && streamProperties !== null) {
            val errorEvent = TelemetryEvent(
                cameraInfo,
                streamProperties,
                performance = null,
                type = EventType.error,
                succeeded = true,
                failureReason = null,
                startTime = error.timestampMs,
                endTime = error.timestampMs,
                duration = 0L,
                errorCode = error.errorCode,
                errorCodeName = error.errorCodeName,
                errorMessage = error.message,
            )

            this.events.add(errorEvent)
        }
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        // Playing ends init as a success, or a Timeout, and opens a streaming period unless one is
        // open. Stopping closes the period, except when a buffering stall is open, so the stall
        // counts against smoothness.
        if (isPlaying) {
            endOngoingInitEvent(false)

            if (streamStartTime.get() === null) {
                streamStartTime.set(System.currentTimeMillis())
            }
        } else if (streamStartTime.get() !== null) {
            if (bufferStartTime.get() === null) {
                endOngoingStreamEvent(false)
            }
        }
    }

    fun release() {
        // Timers stop first so no slice or report runs during the final flush, which closes open
        // periods before sending.
        cancelTimers()
        dispatchPendingEvents()
        this.player?.removeListener(this)
        this.player?.removeAnalyticsListener(this)
    }
}
