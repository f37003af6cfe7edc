/*
 * Feature of a stream, either Unknown or Dewarp; Gson sends it by name.
 */
package com.calbera.mvmonitor

enum class CameraFeature { Unknown, Dewarp }
