package com.calbera.mvmonitor

/**
 * smoothness is the share of streaming time not spent buffering (0.0 to 1.0).
 */
data class StreamingPerformance(
    val smoothness: Double,
    val bufferingCount: Int,
    val bufferingEvents: Array<BufferingEvent>,
    val latency: Latency?
)
