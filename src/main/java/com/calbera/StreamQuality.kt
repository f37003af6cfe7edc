/*
 * Quality names accepted in a file source's quality field.
 */
package com.calbera

enum class StreamQuality {
  standard,
  high
}
