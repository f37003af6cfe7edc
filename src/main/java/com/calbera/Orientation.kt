package com.calbera

/**
 * valueOf is case-sensitive, so the orientation prop must be one of these lowercase names.
 */
enum class Orientation {
  portrait,
  landscape
}
