/*
 * Immutable value holding a camera's string identifiers, integer shard number, model, firmware and
 * tunnel host.
 */
package com.calbera.mvmonitor

data class Camera(
    val orgId: String,
    val nodeId: String,
    val shardId: Int,
    val networkEid: String,
    val nodeGroupId: String,
    val videoChannelId: String,
    val model: String,
    val firmwareVersion: String,
    val firmwareBuild: String,
    val tunnelHost: String
)
