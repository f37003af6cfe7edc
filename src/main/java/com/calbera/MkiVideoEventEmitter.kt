/*
 * Each public method sends one named event to JavaScript through RCTEventEmitter.receiveEvent,
 * addressed to the view tag held in viewId. Events that carry data get a WritableMap payload, and
 * the others get an empty map. All nine event names are companion constants, and EVENTS gathers
 * them into one list.
 */
package com.calbera

import android.content.Context
import android.view.View
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.events.RCTEventEmitter

/**
 * Sends the video view's events to JavaScript, addressed to the view's id.
 */
class MkiVideoEventEmitter(private val context: Context) {
  /**
   * Every event is sent to this tag. It stays View.NO_ID until the owner assigns the view's tag.
   */
  var viewId = View.NO_ID

  fun onVideoLoadStart() = send(LOAD_START)

  fun onVideoLoadEnd() = send(LOAD_END)

  fun onVideoBufferingStart() = send(BUFFERING_START)

  fun onVideoBufferingEnd() = send(BUFFERING_END)

  fun onQueueEndReached() = send(QUEUE_END_REACHED)

  fun onVideoTick(timestamp: Double) =
    send(TICK, Arguments.createMap().apply { putDouble("timestamp", timestamp) })

  fun onVideoError(error: String) =
    send(ERROR, Arguments.createMap().apply { putString("error", error) })

  fun onVideoPlaybackStatusChanged(status: String) =
    send(PLAYBACK_STATUS_CHANGED, Arguments.createMap().apply { putString("status", status) })

  fun onVideoPinchStatusChanged(isPinching: Boolean, scale: Double) =
    send(PINCH_STATUS_CHANGED, Arguments.createMap().apply {
      putBoolean("isPinching", isPinching)
      putDouble("scale", scale)
    })

  /**
   * The cast throws ClassCastException when the context is not a ReactContext. Leaving out the
   * payload sends a new empty map.
   */
  @Suppress("DEPRECATION")
  private fun send(name: String, payload: WritableMap = Arguments.createMap()) {
    (context as ReactContext).getJSModule(RCTEventEmitter::class.java).receiveEvent(viewId, name, payload)
  }

  companion object {
    const val LOAD_START = "onVideoLoadStart"
    const val LOAD_END = "onVideoLoadEnd"
    const val BUFFERING_START = "onVideoBufferingStart"
    const val BUFFERING_END = "onVideoBufferingEnd"
    const val TICK = "onVideoTick"
    const val ERROR = "onVideoError"
    const val PLAYBACK_STATUS_CHANGED = "onVideoPlaybackStatusChanged"
    const val QUEUE_END_REACHED = "onQueueEndReached"
    const val PINCH_STATUS_CHANGED = "onVideoPinchStatusChanged"
    /**
     * Lists all nine event names in the order they are declared above.
     */
    val EVENTS = listOf(
      LOAD_START, LOAD_END, BUFFERING_START, BUFFERING_END, TICK, ERROR,
      PLAYBACK_STATUS_CHANGED, QUEUE_END_REACHED, PINCH_STATUS_CHANGED
    )
  }
}
