package com.calbera.mvmonitor

/**
 * Times in milliseconds since the epoch; the error fields are set only for error events.
 */
data class TelemetryEvent(
    val cameraInfo: CameraInfo,
    val streamProperties: StreamProperties,
    val performance: StreamingPerformance?,
    val type: EventType,
    val succeeded: Boolean,
    val failureReason: FailureReason?,
    val startTime: Long,
    val endTime: Long,
    val duration: Long,
    val errorCode: Int? = null,
    val errorCodeName: String? = null,
    val errorMessage: String? = null
)
