/*
 * Telemetry identifying the app by name, version and build.
 */
package com.calbera.mvmonitor

data class ClientApp(
  val name: String = "mobile-app",
  val appVersion: String,
  val buildVersion: String
)
