package com.calbera

import android.content.Context
import android.widget.FrameLayout

open class DewarpVideoLayout(context: Context) : FrameLayout(context) {
  private var isSquare = false

  fun setSquare(square: Boolean) {
    if (isSquare == square) return
    isSquare = square
    requestLayout()
  }

  override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    if (!isSquare) return
    // The side is the width measured above; children are measured again to fill the square.
    val side = MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY)
    super.onMeasure(side, side)
  }
}
