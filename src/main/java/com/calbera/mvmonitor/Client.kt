/*
 * Telemetry fields for the client operating system and user.
 */
package com.calbera.mvmonitor

data class Client(
  val os: String,
  val osVersion: String,
  val userId: String,
  val userEmail: String
)
