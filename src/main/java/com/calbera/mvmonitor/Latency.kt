package com.calbera.mvmonitor

/**
 * Live offsets in milliseconds.
 */
data class Latency(
    val average: Int,
    val max: Int?,
    val min: Int?
)
