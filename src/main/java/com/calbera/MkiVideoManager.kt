/*
 * Exposes MkiVideoView to React Native as the native component named by REACT_CLASS. The manager
 * creates one view per component instance and passes each prop straight to the matching view
 * setter. When React drops a view, the manager releases that view's player. Commands arrive either
 * by string name, which getCommandsMap turns into integer IDs, or by integer directly, and both
 * paths end in the same when block. Each event name in MkiVideoEventEmitter.EVENTS is registered
 * as a direct event under its own name.
 */
package com.calbera

import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp

// commands
const val COMMAND_PLAY = 0
const val COMMAND_PAUSE = 1
const val COMMAND_SEEK = 2

// methods
const val METHOD_PLAY = "play"
const val METHOD_PAUSE = "pause"
const val METHOD_SEEK = "seek"

// props
const val REGISTRATION_NAME = "registrationName"
const val SOURCE = "source"
const val RATE = "rate"
const val IS_MUTED = "isMuted"
const val DEWARP = "dewarp"
const val PLAY_ON_LOAD = "playOnLoad"
const val WALL_MOUNTED = "wallMounted"
const val ORIENTATION = "orientation"

// MV Monitor
const val CAN_USE_MV_MONITOR = "canUseMvMonitor"
const val TELEMETRY_DATA = "telemetryData"

const val ADD_NEW_SOURCE_FILE_TO_QUEUE = "addNewSourceFileToQueue"

const val REACT_CLASS = "MkiVideoView"

class MkiVideoManager : SimpleViewManager<MkiVideoView>() {
  override fun getName() = REACT_CLASS

  override fun createViewInstance(reactContext: ThemedReactContext) = MkiVideoView(reactContext)

  /**
   * Stops the view's player and progress ticks before the superclass drops the view, so playback
   * ends when the component unmounts.
   */
  override fun onDropViewInstance(view: MkiVideoView) {
    view.release()
    super.onDropViewInstance(view)
  }

  @ReactProp(name = SOURCE)
  fun setSource(view: MkiVideoView, source: ReadableMap?) {
    // A null source is ignored, so clearing the prop leaves the current media loaded.
    source?.let { view.setSource(it) }
  }

  @ReactProp(name = RATE, defaultFloat = 1f)
  fun setRate(view: MkiVideoView, rate: Float) = view.setRate(rate)

  @ReactProp(name = IS_MUTED)
  fun setIsMuted(view: MkiVideoView, isMuted: Boolean) = view.setIsMuted(isMuted)

  @ReactProp(name = DEWARP)
  fun setDewarp(view: MkiVideoView, dewarp: Boolean) = view.setDewarp(dewarp)

  @ReactProp(name = PLAY_ON_LOAD, defaultBoolean = true)
  fun setPlayOnLoad(view: MkiVideoView, playOnLoad: Boolean) = view.setPlayOnLoad(playOnLoad)

  @ReactProp(name = WALL_MOUNTED)
  fun setWallMounted(view: MkiVideoView, wallMounted: Boolean) = view.setWallMounted(wallMounted)

  @ReactProp(name = ORIENTATION)
  fun setOrientation(view: MkiVideoView, orientation: String?) {
    // Orientation.valueOf needs the exact enum constant name, and any other string throws
    // IllegalArgumentException.
    orientation?.let { view.setOrientation(Orientation.valueOf(it)) }
  }

  @ReactProp(name = CAN_USE_MV_MONITOR, defaultBoolean = true)
  fun setCanUseMvMonitor(view: MkiVideoView, canUseMvMonitor: Boolean) = view.setCanUseMvMonitor(canUseMvMonitor)

  @ReactProp(name = TELEMETRY_DATA)
  fun setTelemetryData(view: MkiVideoView, telemetryData: ReadableMap?) {
    telemetryData?.let { view.setTelemetryData(it) }
  }

  @ReactProp(name = ADD_NEW_SOURCE_FILE_TO_QUEUE)
  fun setAddNewSourceFileToQueue(view: MkiVideoView, addNewSourceFileToQueue: Boolean) =
    view.setAddNewSourceFileToQueue(addNewSourceFileToQueue)

  override fun getCommandsMap() =
    mapOf(METHOD_PLAY to COMMAND_PLAY, METHOD_PAUSE to COMMAND_PAUSE, METHOD_SEEK to COMMAND_SEEK)

  override fun receiveCommand(view: MkiVideoView, commandId: String, args: ReadableArray?) {
    // Looks up the name's integer ID and hands it to the integer overload. A name not in the map,
    // such as "stop", has no effect.
    commandsMap[commandId]?.let { receiveCommand(view, it, args) }
  }

  @Deprecated("Commands arrive by number from the old architecture's UIManager")
  override fun receiveCommand(view: MkiVideoView, commandId: Int, args: ReadableArray?) {
    when (commandId) {
      COMMAND_PLAY -> view.play()
      COMMAND_PAUSE -> view.pause()
      // The first element of args is the target position in milliseconds within the current item.
      COMMAND_SEEK -> view.seek(args)
    }
  }

  /**
   * Maps each event name x to the entry x → {registrationName: x}.
   */
  override fun getExportedCustomDirectEventTypeConstants(): Map<String, Any> =
    MkiVideoEventEmitter.EVENTS.associateWith { mapOf(REGISTRATION_NAME to it) }
}
