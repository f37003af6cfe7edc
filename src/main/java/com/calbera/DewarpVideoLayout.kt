package com.calbera

import android.content.Context
import android.widget.FrameLayout

open class DewarpVideoLayout(context: Context) : FrameLayout(context) {
  private var isSquare = false

  fun setSquare(square: Boolean) {
    if (isSquare == square) return
    isSquare = square
    requestLayout()
    // React Native measures and lays out its views only in its own layout pass, so this is done here.
    measure(
      MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
      MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
    )
    layout(left, top, right, bottom)
  }

  override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    if (!isSquare) return
    // The side is the width measured above; children are measured again to fill the square.
    val side = MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY)
    super.onMeasure(side, side)
  }
}
