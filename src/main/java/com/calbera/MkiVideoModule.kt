/*
 * Gives JavaScript promise-returning calls that act on a mounted MkiVideoView, found by its React
 * tag. Each method queues a UIBlock on UIManagerModule, so the view lookup runs with access to the
 * native view hierarchy. The method then hands the promise to the view, which settles it. If
 * UIManagerModule is not available, no block is queued and the promise stays pending.
 */
package com.calbera

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.uimanager.NativeViewHierarchyManager
import com.facebook.react.uimanager.UIBlock
import com.facebook.react.uimanager.UIManagerModule

class MkiVideoModule(private val reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  @ReactMethod
  fun trySeekHls(reactTag: Int, ts: Double, promise: Promise) {
    reactContext.getNativeModule(UIManagerModule::class.java)?.addUIBlock(object : UIBlock {
      override fun execute(nativeViewHierarchyManager: NativeViewHierarchyManager) {
        // resolveView throws for an unknown tag, and the cast throws ClassCastException for any
        // other view type. Both reject with code "Error" and return before the view is used.
        val view = try {
          nativeViewHierarchyManager.resolveView(reactTag) as MkiVideoView
        } catch (e: Exception) {
          promise.reject("Error", e.message)
          return
        }
        view.trySeekHls(ts, promise)
      }
    })
  }

  @ReactMethod
  fun trySeekMp4(reactTag: Int, offset: Double, promise: Promise) {
    reactContext.getNativeModule(UIManagerModule::class.java)?.addUIBlock(object : UIBlock {
      override fun execute(nativeViewHierarchyManager: NativeViewHierarchyManager) {
        val view = try {
          nativeViewHierarchyManager.resolveView(reactTag) as MkiVideoView
        } catch (e: Exception) {
          promise.reject("Error", e.message)
          return
        }
        view.trySeekMp4(offset, promise)
      }
    })
  }

  @ReactMethod
  fun getPlaylistLength(reactTag: Int, promise: Promise) {
    reactContext.getNativeModule(UIManagerModule::class.java)?.addUIBlock(object : UIBlock {
      override fun execute(nativeViewHierarchyManager: NativeViewHierarchyManager) {
        val view = try {
          nativeViewHierarchyManager.resolveView(reactTag) as MkiVideoView
        } catch (e: Exception) {
          promise.reject("Error", e.message)
          return
        }
        view.getPlaylistLength(promise)
      }
    })
  }

  override fun getName(): String {
    return "MkiVideoModule"
  }
}
