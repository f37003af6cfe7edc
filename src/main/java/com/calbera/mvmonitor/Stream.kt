package com.calbera.mvmonitor

/**
 * bitrate is unknown until the player reports the format it plays.
 */
data class Stream(
    val videoMode: VideoMode,
    val streamType: StreamType,
    val initializationTime: Int,
    val feature: CameraFeature,
    val height: Int,
    val connectionType: String,
    var bitrate: Int? = null
)
