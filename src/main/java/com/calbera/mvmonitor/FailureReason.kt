/*
 * Optional failure cause of a TelemetryEvent; Gson sends Timeout or Abort by name.
 */
package com.calbera.mvmonitor

enum class FailureReason { Timeout, Abort }
