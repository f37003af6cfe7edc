package com.calbera

// commands
const val COMMAND_PLAY = 0
/**
 * Commands are told apart only by these integer values, so each one must stay unique.
 */
const val COMMAND_PAUSE = 1
const val COMMAND_SEEK = 2

// methods
const val METHOD_PLAY = "play"
const val METHOD_PAUSE = "pause"
const val METHOD_SEEK = "seek"

// props
const val REGISTRATION_NAME = "registrationName"
const val SOURCE = "source"
const val RATE = "rate"
const val IS_MUTED = "isMuted"
const val DEWARP = "dewarp"
const val PLAY_ON_LOAD = "playOnLoad"
const val WALL_MOUNTED = "wallMounted"
const val ORIENTATION = "orientation"

// MV Monitor
const val CAN_USE_MV_MONITOR = "canUseMvMonitor"
const val TELEMETRY_DATA = "telemetryData"

const val ADD_NEW_SOURCE_FILE_TO_QUEUE = "addNewSourceFileToQueue"

const val REACT_CLASS = "MkiVideoView"
