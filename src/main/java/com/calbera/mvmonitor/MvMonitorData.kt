/*
 * Groups the client, app, camera and stream data that MvMonitor reads.
 */
package com.calbera.mvmonitor

data class MvMonitorData(
  val client: Client,
  val clientApp: ClientApp,
  val camera: Camera,
  val stream: Stream,
)
