/*
 * Playback mode of a stream, live or historical, sent by name.
 */
package com.calbera.mvmonitor

enum class VideoMode { live, historical }
