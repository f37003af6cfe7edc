/*
 * Wraps an ExoPlayer in a React Native view that plays either a live HLS stream or a queue of
 * recorded file segments. It reports progress, buffering, errors and playlist changes through
 * MkiVideoEventEmitter. setSource picks the path: HLS URLs go straight to initializePlayer, while
 * file URLs need four time bounds and then either replace or extend the playlist. While the player
 * is ready, OnProgressHandler calls onVideoTick on a timer. onVideoTick turns the player position
 * into an absolute timestamp using each item's VideoFileMetadata. The player is built lazily,
 * drawn through MkiVideoProcessingGLSurfaceView, and torn down by release.
 */
package com.calbera

import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Message

import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.C.TYPE_HLS
import androidx.media3.common.C.TYPE_OTHER
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.common.util.Util
import androidx.media3.datasource.HttpDataSource
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.MediaSource

import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.modules.network.CookieJarContainer
import com.facebook.react.modules.network.ForwardingCookieHandler
import com.facebook.react.modules.network.OkHttpClientProvider
import com.calbera.mvmonitor.Camera
import com.calbera.mvmonitor.CameraFeature
import com.calbera.mvmonitor.Client
import com.calbera.mvmonitor.ClientApp
import com.calbera.mvmonitor.MvMonitor
import com.calbera.mvmonitor.MvMonitorData
import com.calbera.mvmonitor.Stream
import com.calbera.mvmonitor.StreamType
import com.calbera.mvmonitor.VideoMode

import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit

import okhttp3.JavaNetCookieJar

// playlist
const val MAX_PLAYLIST_ITEM_COUNT = 5

// states
const val PLAYING = "playing"
const val PAUSED = "paused"
/**
 * Source URL value that setSource reports as an error event instead of loading anything.
 */
const val NO_VIDEO = "no_video"

const val ON_TICK = 1

class MkiVideoView(context: Context) :
  DewarpVideoLayout(context), Player.Listener, LifecycleEventListener {
  /**
   * Self-rescheduling timer: each message calls onVideoTick and then posts the next message. The
   * view is held weakly, so a queued message does not keep a dropped view reachable.
   */
  class OnProgressHandler(private val mkiVideoView: WeakReference<MkiVideoView>) : Handler() {
    override fun handleMessage(msg: Message) {
      if (msg.what == ON_PROGRESS_MESSAGE) {
        val view = mkiVideoView.get()
        view?.onVideoTick()
        val speed = view?.rate ?: 1.0f
        // Live streams tick once per second. Files tick every 500 ms of played time, so rate 2
        // gives a 250 ms delay and rate 0.5 gives 1000 ms.
        val delayMillis = if (view?.isLive() == true) 1000L else (500 / speed).toLong()
        sendMessageDelayed(obtainMessage(ON_PROGRESS_MESSAGE), delayMillis)
      }
    }
  }

  /**
   * Set by setDewarp and checked when the player becomes ready. While it is true, the square
   * layout is not applied.
   */
  internal var processingEnabled = false
  /**
   * Built on first access. release stops and releases this same instance, and later calls on the
   * view still reach it.
   */
  private val exoPlayer: ExoPlayer by lazy { ExoPlayer.Builder(context).build() }
  private val mvMonitor: MvMonitor by lazy { MvMonitor(exoPlayer) }
  private var source: ReadableMap? = null
  private var telemetryData: ReadableMap? = null
  private var rate = 1.0f
  private var playOnLoad = true
  private var currentMediaType = TYPE_OTHER
  private val eventEmitter: MkiVideoEventEmitter by lazy { MkiVideoEventEmitter(context) }
  private var canUseMvMonitor = true
  /**
   * Links each file MediaItem to its time bounds. onVideoTick looks up the current item here, and
   * a file item with no entry emits no ticks.
   */
  private var mediaItemMetadata: MutableMap<MediaItem, VideoFileMetadata> = mutableMapOf()
  private val onProgressHandler: OnProgressHandler by lazy { OnProgressHandler(WeakReference(this)) }
  /**
   * Created in init, where it gets a generated ID and is added as a child. It receives the player
   * in initializePlayer.
   */
  private val processingGLSurfaceView: MkiVideoProcessingGLSurfaceView by lazy { MkiVideoProcessingGLSurfaceView(context, this) }
  private var addNewSourceFileToQueue = false
  /**
   * Last source built by buildMediaSource. resetLiveVideo sets it on the player again to restart a
   * stream.
   */
  private var currentMediaSource: MediaSource? = null
  /**
   * True when the last ready video had equal width and height. setDewarp uses it to bring back the
   * square layout when dewarping is switched off.
   */
  private var hasSquareAspectRatio = false

  init {
    (context as ReactContext).addLifecycleEventListener(this)
    processingGLSurfaceView.id = generateViewId()
    this.addView(processingGLSurfaceView)
  }

  /**
   * Builds telemetry from the telemetryData prop, or returns null if no prop was set. Missing
   * strings become empty, and stream type, feature and connection type have named defaults. The
   * valueOf lookups throw IllegalArgumentException for any name that is not an enum constant.
   */
  private fun getMonitorData(): MvMonitorData? {
    return telemetryData?.let { telemetryData->
      val app = ClientApp(
        "mobile-app",
        telemetryData.getString("appVersion") ?: "",
        telemetryData.getString("buildVersion") ?: ""
      )
      val client = Client(
        "Android",
        "${Build.VERSION.SDK_INT}",
        telemetryData.getString("userId") ?: "",
        telemetryData.getString("userEmail") ?: ""
      )
      val camera = Camera(
        telemetryData.getString("orgId") ?: "",
        telemetryData.getString("nodeId") ?: "",
        telemetryData.getInt("shardId"),
        telemetryData.getString("networkEid") ?: "",
        telemetryData.getString("nodeGroupId") ?: "",
        telemetryData.getString("videoChannelId") ?: "",
        telemetryData.getString("model") ?: "",
        telemetryData.getString("firmwareVersion") ?: "",
        telemetryData.getString("firmwareBuild") ?: "",
        telemetryData.getString("tunnelHost") ?: ""
      )
      val stream = Stream(
        VideoMode.valueOf(telemetryData.getString("videoMode") ?: ""),
        StreamType.valueOf(telemetryData.getString("streamType") ?: "unknown"),
        telemetryData.getInt("initializationTime"),
        CameraFeature.valueOf(telemetryData.getString("feature") ?: "Unknown"),
        telemetryData.getInt("height"),
        telemetryData.getString("connectionType") ?: "unknown"
      )

      MvMonitorData(
        client = client,
        clientApp = app,
        camera = camera,
        stream = stream
      )
    }
  }

  /**
   * Follows the type inferred for the most recently built source, which may be a queued file
   * rather than the item now playing.
   */
  private fun isLive(): Boolean {
    return currentMediaType == TYPE_HLS
  }

  private fun isLive(url: String): Boolean {
    val uri = Uri.parse(url)
    // Util.inferContentType decides mainly from the URI path, so a URL ending in .m3u8 counts as
    // live and one ending in .mp4 does not.
    return Util.inferContentType(uri) == TYPE_HLS
  }

  internal fun onPinch(isPinching: Boolean, scale: Double) {
    eventEmitter.onVideoPinchStatusChanged(isPinching, scale)
  }

  /**
   * Turning dewarp on always removes the square layout. Turning it off restores the square layout
   * only if the last ready video was square.
   */
  fun setDewarp(dewarp: Boolean) {
    processingEnabled = dewarp
    processingGLSurfaceView.setProcessorEnabled(processingEnabled)
    setSquare(!processingEnabled && hasSquareAspectRatio)
  }

  fun setWallMounted(wallMounted: Boolean) {
    processingGLSurfaceView.setWallMounted(wallMounted)
  }

  fun setSource(source: ReadableMap) {
    this.source = source
    // A source without a url is stored but nothing is loaded.
    val url = source.getString("url") ?: return
    // offsetMs is optional, and only values above zero cause a seek in initializePlayer.
    val offsetMs: Int? = if (source.hasKey("offsetMs")) source.getInt("offsetMs") else null

    if (url == NO_VIDEO) {
      eventEmitter.onVideoError(NO_VIDEO)
      return
    }

    // Live streams need no time bounds and always replace the whole playlist.
    if (this.isLive(url)) {
      this.initializePlayer(url, offsetMs)
    } else {
      // A file needs all four bounds. If any is missing, the error event fires and nothing is
      // loaded or queued.
      if (!source.hasKey("startTime") ||
        !source.hasKey("trueStartTime") ||
        !source.hasKey("endTime") ||
        !source.hasKey("trueEndTime")
      ) {
        eventEmitter.onVideoError("Video file is missing metadata")
        return
      }
      // Bounds are truncated to whole numbers, for example 1234.9 becomes 1234. They share units
      // with the player position in milliseconds, because onVideoTick adds the two together.
      val startTime = source.getDouble("startTime").toLong()
      val trueStartTime = source.getDouble("trueStartTime").toLong()
      val endTime = source.getDouble("endTime").toLong()
      val trueEndTime = source.getDouble("trueEndTime").toLong()
      // A missing quality defaults to standard, and any other string that is not a StreamQuality
      // constant throws.
      val streamQuality = StreamQuality.valueOf(source.getString("quality") ?: "standard")
      val videoFileMetadata = VideoFileMetadata(
        url,
        startTime,
        trueStartTime,
        endTime,
        trueEndTime,
        streamQuality
      )
      // Queueing appends the file without prepare, offset seek or playOnLoad handling, so offsetMs
      // is ignored.
      if (addNewSourceFileToQueue) {
        addUrlToQueue(videoFileMetadata)
      } else {
        this.initializePlayer(url, offsetMs, videoFileMetadata)
      }
    }
  }

  fun setAddNewSourceFileToQueue(addNewSourceFileToQueue: Boolean) {
    this.addNewSourceFileToQueue = addNewSourceFileToQueue
  }

  fun setRate(rate: Float) {
    this.rate = rate
    setPlaybackSpeed()
  }

  fun setIsMuted(isMuted: Boolean) {
    exoPlayer.volume = if (isMuted) 0f else 1f
    if (isMuted) {
      // When muting, the player also gets media/movie audio attributes with audio focus handling
      // turned on. Unmuting does not change these attributes.
      val audioAttributes = AudioAttributes.Builder().setUsage(C.USAGE_MEDIA)
        .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).build()
      exoPlayer.setAudioAttributes(audioAttributes, true)
    }
  }

  fun setPlayOnLoad(playOnLoad: Boolean) {
    this.playOnLoad = playOnLoad
  }

  fun setTelemetryData(telemetryData: ReadableMap) {
    this.telemetryData = telemetryData
    // Telemetry reaches the monitor immediately only when monitoring is allowed. monitorStream
    // reads the stored prop again on the next initializePlayer.
    if (this.canUseMvMonitor) {
      getMonitorData()?.let {
        this.mvMonitor.setData(it)
      }
    }
  }

  fun setOrientation(orientation: Orientation) {
    processingGLSurfaceView.setOrientation(orientation)
  }

  /**
   * Appends a file to the end of the playlist. The item is read back from the player at the last
   * index, so the metadata key is the player's own MediaItem that currentMediaItem later returns.
   */
  private fun addUrlToQueue(videoFileMetadata: VideoFileMetadata) {
    val uri = Uri.parse(videoFileMetadata.url)
    val mediaSource = buildMediaSource(uri)
    exoPlayer.addMediaSource(mediaSource)
    val addedMediaItem = exoPlayer.getMediaItemAt(exoPlayer.mediaItemCount - 1)
    mediaItemMetadata[addedMediaItem] = videoFileMetadata
  }

  fun setCanUseMvMonitor(canUseMvMonitor: Boolean) {
    this.canUseMvMonitor = canUseMvMonitor
  }

  /**
   * A live stream restarts by reloading its source. A file resumes from its current position at
   * the current rate.
   */
  fun play() {
    if (isLive()) {
      resetLiveVideo()
    } else {
      playVideo()
    }
    // Ticks start right away, but onVideoTick does nothing until the player reports STATE_READY.
    startOnProgressHandler()
  }

  fun pause() {
    exoPlayer.pause()
    clearOnProgressHandler()
  }

  fun seek(args: ReadableArray?) {
    val seek = args!!.getInt(0)
    exoPlayer.seekTo(exoPlayer.currentMediaItemIndex, seek.toLong())
  }

  /**
   * Resolves true only when ts falls strictly inside the current live window, measured on the same
   * clock as windowStartTimeMs. It then seeks to ts minus the window start. Example: a window
   * starting at 10000 with duration 6000 accepts 10001 to 15999, and ts 12500 seeks to 2500. An
   * empty timeline resolves false.
   */
  fun trySeekHls(ts: Double, promise: Promise) {
    val currentWindow = Timeline.Window()
    if (exoPlayer.currentTimeline.isEmpty) {
      promise.resolve(false)
      return
    }
    exoPlayer.currentTimeline.getWindow(exoPlayer.currentMediaItemIndex, currentWindow)
    if (ts <= currentWindow.windowStartTimeMs ||
      ts >= currentWindow.windowStartTimeMs + currentWindow.getDurationMs()
    ) {
      promise.resolve(false)
      return
    }
    val relativeTime = ts - currentWindow.windowStartTimeMs
    exoPlayer.seekTo(exoPlayer.currentMediaItemIndex, relativeTime.toLong())
    promise.resolve(true)
  }

  /**
   * Moves offset seconds from the current position and can cross at most one item boundary,
   * resolving false past the first or last item. Example: at 50000 ms in a 60000 ms item, offset
   * 20 gives 70000, which becomes 10000 in the next item. Offset -60 gives -10000, which becomes
   * 50000 in the previous item, using the current item's duration.
   */
  fun trySeekMp4(offset: Double, promise: Promise) {
    // offset.toLong() drops the fraction first, so 2.9 seconds moves 2000 ms.
    var desiredTime = TimeUnit.SECONDS.toMillis(offset.toLong()) + exoPlayer.currentPosition
    var desiredMediaItemIndex = exoPlayer.currentMediaItemIndex
    val currentWindow = Timeline.Window()
    if (exoPlayer.currentTimeline.isEmpty) {
      promise.resolve(false)
      return
    }
    exoPlayer.currentTimeline.getWindow(exoPlayer.currentMediaItemIndex, currentWindow)

    if (desiredTime > currentWindow.getDurationMs()) {
      if (exoPlayer.currentMediaItemIndex == exoPlayer.mediaItemCount - 1) {
        promise.resolve(false)
        return
      }
      desiredTime -= currentWindow.getDurationMs()
      desiredMediaItemIndex++
    } else if (desiredTime < 0) {
      if (exoPlayer.currentMediaItemIndex == 0) {
        promise.resolve(false)
        return
      }
      desiredTime += currentWindow.getDurationMs()
      desiredMediaItemIndex--
    }

    exoPlayer.seekTo(desiredMediaItemIndex, desiredTime)
    promise.resolve(true)
  }

  fun getPlaylistLength(promise: Promise) {
    promise.resolve(exoPlayer.mediaItemCount)
  }

  /**
   * For files, the timestamp is trueStartTime plus the position in the item, and playback is kept
   * within [startTime, endTime). Reaching endTime jumps to the start of the next item, and being
   * before startTime seeks forward. Example: trueStartTime 1000, startTime 3000 and position 500
   * give 1500, so the player seeks to 2000. Each bound is enforced only when it differs from its
   * true value.
   */
  fun onVideoTick() {
    if (exoPlayer.playbackState != Player.STATE_READY) return
    if (!isLive()) {
      val currentVideoFileMetadata = mediaItemMetadata[exoPlayer.currentMediaItem]
      currentVideoFileMetadata?.let {
        val currentTimestamp =
          currentVideoFileMetadata.trueStartTime + exoPlayer.currentPosition
        if (currentVideoFileMetadata.endTime != currentVideoFileMetadata.trueEndTime && currentTimestamp >= currentVideoFileMetadata.endTime) {
          exoPlayer.seekTo(exoPlayer.currentMediaItemIndex + 1, 0L)
        }
        if (currentVideoFileMetadata.startTime != currentVideoFileMetadata.trueStartTime && currentTimestamp < currentVideoFileMetadata.startTime) {
          exoPlayer.seekTo(currentVideoFileMetadata.startTime - currentVideoFileMetadata.trueStartTime)
        }
        eventEmitter.onVideoTick(currentTimestamp.toDouble())
      }
    } else {
      // currentLiveOffset is how far playback trails the live edge. Now minus an offset of 4000
      // gives the time of the frame on screen. When the offset is unknown, the wall clock is used
      // as it is.
      val liveOffset = exoPlayer.currentLiveOffset
      if (liveOffset == C.TIME_UNSET) {
        eventEmitter.onVideoTick(System.currentTimeMillis().toDouble())
      } else {
        eventEmitter.onVideoTick(System.currentTimeMillis().toDouble() - liveOffset)
      }
    }
  }

  private fun startOnProgressHandler() {
    // One chain of ticks at a time, also when a seek from a tick restarts them.
    clearOnProgressHandler()
    onProgressHandler.sendEmptyMessage(ON_PROGRESS_MESSAGE)
  }

  private fun clearOnProgressHandler() {
    onProgressHandler.removeMessages(ON_PROGRESS_MESSAGE)
  }

  /**
   * Replaces the whole playlist with one source and attaches this view as listener and the GL view
   * as renderer. It then starts monitoring, prepares the player, and plays if playOnLoad is set.
   */
  private fun initializePlayer(url: String, offset: Int?, videoFileMetadata: VideoFileMetadata? = null) {
    val uri = Uri.parse(url)
    exoPlayer.addListener(this)
    this.monitorStream()
    processingGLSurfaceView.setPlayer(exoPlayer)
    exoPlayer.setMediaSource(buildMediaSource(uri))
    videoFileMetadata?.let {
      // After setMediaSource the playlist holds exactly one item, so the last index is the new
      // file.
      val addedMediaItem = exoPlayer.getMediaItemAt(exoPlayer.mediaItemCount - 1)
      mediaItemMetadata[addedMediaItem] = it
    }
    eventEmitter.onVideoLoadStart()
    exoPlayer.prepare()
    // The seek happens after prepare and before play, so playback starts at the offset.
    offset?.let {
      if (it > 0) {
        exoPlayer.seekTo(exoPlayer.currentMediaItemIndex, it.toLong())
      }
    }
    if (playOnLoad) {
      playVideo()
    }
  }

  /**
   * Does nothing unless monitoring is allowed and telemetry has been set.
   */
  private fun monitorStream() {
    if (this.canUseMvMonitor) {
      getMonitorData()?.let {
        this.mvMonitor.monitorStream(it)
      }
    }
  }

  private fun resetLiveVideo() {
    // Does nothing until some source has been built.
    if (currentMediaSource != null) {
      exoPlayer.setMediaSource(currentMediaSource!!)
      eventEmitter.onVideoLoadStart()
      exoPlayer.play()
    }
  }

  /**
   * Infers HLS or other from the URI and stores both the type and the source in fields that isLive
   * and resetLiveVideo read. Queueing a file therefore also changes what isLive reports. Any other
   * inferred type, such as DASH, throws IllegalStateException.
   */
  @Suppress("DEPRECATION")
  private fun buildMediaSource(uri: Uri): MediaSource {
    val mediaItem = MediaItem.fromUri(uri)
    val type = Util.inferContentType(uri)
    currentMediaType = type
    currentMediaSource = when (type) {
      TYPE_HLS -> {
        HlsMediaSource.Factory(getDataSourceFactory()).createMediaSource(mediaItem)
      }

      TYPE_OTHER -> {
        DefaultMediaSourceFactory(getDataSourceFactory()).createMediaSource(mediaItem)
      }

      else -> {
        throw IllegalStateException("Unsupported type: $currentMediaType")
      }
    }

    return currentMediaSource!!
  }
  // Produces DataSource instances using cookies from RN
  private fun getDataSourceFactory(): HttpDataSource.Factory {
    // Reuses React Native's shared OkHttp client and points its cookie jar at this context on
    // every call. The cast requires the client's cookie jar to be a CookieJarContainer.
    val client = OkHttpClientProvider.getOkHttpClient()
    val cookieContainer = client.cookieJar as CookieJarContainer
    cookieContainer.setCookieJar(JavaNetCookieJar(ForwardingCookieHandler(context as ReactContext)))

    return OkHttpDataSource.Factory(client)
  }

  override fun setId(id: Int) {
    // Keeps the emitter's target ID equal to the ID React assigns, so events reach this component.
    super.setId(id)
    eventEmitter.viewId = id
  }

  override fun onPlaybackStateChanged(playbackState: Int) {
    // Ticks stop on buffering, ended and idle, and restart on ready, which also recomputes the
    // square flag.
    when (playbackState) {
      Player.STATE_BUFFERING -> {
        eventEmitter.onVideoBufferingStart()
        clearOnProgressHandler()
      }
      Player.STATE_READY -> {
        hasSquareAspectRatio =
          exoPlayer.videoFormat?.width == exoPlayer.videoFormat?.height
        if (!processingEnabled && hasSquareAspectRatio) {
          setSquare(true)
        }
        eventEmitter.onVideoBufferingEnd()
        eventEmitter.onVideoLoadEnd()
        startOnProgressHandler()
      }
      Player.STATE_ENDED -> {
        clearOnProgressHandler()
      }
      Player.STATE_IDLE -> {
        clearOnProgressHandler()
      }
    }
  }

  override fun onIsPlayingChanged(isPlaying: Boolean) {
    if (isPlaying) eventEmitter.onVideoPlaybackStatusChanged(PLAYING) else eventEmitter.onVideoPlaybackStatusChanged(PAUSED)
  }

  override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
    // Live streams skip playlist trimming and the queue-end event.
    if (isLive()) return

    // Keeps at most MAX_PLAYLIST_ITEM_COUNT items by dropping the oldest one. With 6 items, a
    // transition removes index 0 and leaves 5.
    if (exoPlayer.mediaItemCount > MAX_PLAYLIST_ITEM_COUNT) {
      exoPlayer.removeMediaItem(0)
    }

    eventEmitter.onQueueEndReached()
  }

  override fun onPlayerError(error: PlaybackException) {
    eventEmitter.onVideoError(error.toString())
    // Errors also stop ticks until the player is ready again.
    clearOnProgressHandler()
  }

  override fun onHostPause() {
    // Leaving the app pauses playback and ticks, and onHostResume starts them again.
    exoPlayer.pause()
    clearOnProgressHandler()
  }

  /**
   * Resumes playback on return and reloads a live stream. Ticks restart here only if the player is
   * already ready, and otherwise onPlaybackStateChanged starts them.
   */
  override fun onHostResume() {
    if (isLive()) {
      resetLiveVideo()
    } else {
      playVideo()
    }
    if (exoPlayer.playbackState == Player.STATE_READY) {
      startOnProgressHandler()
    }
  }

  override fun onHostDestroy() {
    release()
  }

  private fun playVideo() {
    setPlaybackSpeed()
    exoPlayer.play()
  }

  private fun setPlaybackSpeed() {
    // Live playback always runs at 1x, and the rate prop applies only to files.
    val playbackParameters = if (isLive()) {
      PlaybackParameters(1f)
    } else {
      PlaybackParameters(rate)
    }
    exoPlayer.playbackParameters = playbackParameters
  }

  /**
   * The monitor is released only if monitoring is allowed at this moment. Ticks are cleared and
   * the listener removed before stop, so the idle change that stop causes reaches no handler in
   * this view.
   */
  fun release() {
    if (this.canUseMvMonitor) {
      this.mvMonitor.release()
    }
    exoPlayer.pause()
    clearOnProgressHandler()
    exoPlayer.removeListener(this)
    exoPlayer.stop()
    exoPlayer.release()
  }

  companion object {
    /**
     * The what value of each timer message, used when posting, matching and removing messages.
     */
    private const val ON_PROGRESS_MESSAGE = 1
  }
}
