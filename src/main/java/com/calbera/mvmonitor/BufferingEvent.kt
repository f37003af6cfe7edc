/*
 * Value pairing a buffering start time with its duration, as listed in StreamingPerformance.
 */
package com.calbera.mvmonitor

data class BufferingEvent(
    val startTime: Long,
    val duration: Long
)
