/*
 * Per-file URL, trim bounds, true bounds and quality for onVideoTick.
 */
package com.calbera

data class VideoFileMetadata(
  val url: String,
  val startTime: Long,
  val trueStartTime: Long,
  val endTime: Long,
  val trueEndTime: Long,
  val quality: StreamQuality
)
