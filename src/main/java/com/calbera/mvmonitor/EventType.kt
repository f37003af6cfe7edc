/*
 * Kind of a TelemetryEvent; Gson writes the lowercase constant name as is.
 */
package com.calbera.mvmonitor

enum class EventType { initialization, streaming, error }
