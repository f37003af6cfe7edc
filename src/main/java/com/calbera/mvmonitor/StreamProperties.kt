/*
 * Stream description inside each TelemetryEvent; Gson leaves bitrate out while it is null.
 */
package com.calbera.mvmonitor

data class StreamProperties(
    val streamId: String,
    val videoMode: VideoMode,
    val streamType: StreamType,
    val feature: CameraFeature,
    val bitrate: Int?,
    val height: Int,
    val connectionType: String
)
