/*
 * Stream format in Stream and StreamProperties, serialized by its lowercase name.
 */
package com.calbera.mvmonitor

enum class StreamType { unknown, hls, mp4 }
