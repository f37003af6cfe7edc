package com.calbera

// playlist
const val MAX_PLAYLIST_ITEM_COUNT = 5

// states
const val PLAYING = "playing"
const val PAUSED = "paused"
const val NO_VIDEO = "no_video"

const val ON_TICK = 1
