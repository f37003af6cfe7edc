/*
 * Camera description embedded in every TelemetryEvent, with all eight fields non-null strings.
 */
package com.calbera.mvmonitor

data class CameraInfo(
    val nodeId: String,
    val nodeGroupId: String,
    val orgId: String,
    val videoChannelId: String,
    val model: String,
    val firmwareVersion: String,
    val firmwareBuild: String,
    val tunnelHost: String
)
