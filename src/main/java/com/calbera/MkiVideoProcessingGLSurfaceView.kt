package com.calbera

import android.content.Context
import android.graphics.SurfaceTexture
import android.opengl.GLES11Ext.GL_TEXTURE_EXTERNAL_OES
import android.opengl.GLES20.*
import android.opengl.GLSurfaceView
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.Surface
import androidx.media3.exoplayer.ExoPlayer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10
import kotlin.math.acos
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin

/**
 * Shows the player's video through an external-OES texture, as it is or dewarped by a grid mesh
 * whose texture coordinates come from DewarpMapping. Pinching zooms from 1x to 4x.
 */
class MkiVideoProcessingGLSurfaceView(context: Context, private val videoView: MkiVideoView) :
  GLSurfaceView(context), GLSurfaceView.Renderer {
  private var player: ExoPlayer? = null
  @Volatile private var surface: Surface? = null
  private var texture: SurfaceTexture? = null
  private var processing = false
  private var wallMounted = false
  private var orientation = Orientation.landscape
  private var mesh: FloatBuffer? = null
  private var program = 0
  private val stMatrix = FloatArray(16)
  @Volatile private var scale = 1f
  private val scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
    override fun onScale(detector: ScaleGestureDetector): Boolean {
      scale = (scale * detector.scaleFactor).coerceIn(1f, 4f)
      requestRender()
      videoView.onPinch(true, scale.toDouble())
      return true
    }

    override fun onScaleEnd(detector: ScaleGestureDetector) {
      videoView.onPinch(false, scale.toDouble())
    }
  })

  init {
    setEGLContextClientVersion(2)
    setRenderer(this)
    renderMode = RENDERMODE_WHEN_DIRTY
    rebuildMesh()
  }

  fun setPlayer(player: ExoPlayer) {
    this.player = player
    // Without a GL surface yet, onSurfaceCreated hands the surface over.
    surface?.let { player.setVideoSurface(it) }
  }

  fun setProcessorEnabled(enabled: Boolean) {
    processing = enabled
    rebuildMesh()
  }

  fun setWallMounted(wallMounted: Boolean) {
    this.wallMounted = wallMounted
    rebuildMesh()
  }

  fun setOrientation(orientation: Orientation) {
    this.orientation = orientation
    rebuildMesh()
  }

  override fun onTouchEvent(event: MotionEvent): Boolean {
    scaleDetector.onTouchEvent(event)
    return true
  }

  private fun rebuildMesh() {
    val p = processing
    val w = wallMounted
    val o = orientation
    queueEvent {
      val data = DewarpMapping.mesh(GRID, p, w, o)
      mesh = ByteBuffer.allocateDirect(data.size * 4).order(ByteOrder.nativeOrder()).asFloatBuffer().put(data)
    }
    requestRender()
  }

  override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
    program = glCreateProgram()
    glAttachShader(program, shader(GL_VERTEX_SHADER, VERTEX_SHADER))
    glAttachShader(program, shader(GL_FRAGMENT_SHADER, FRAGMENT_SHADER))
    glBindAttribLocation(program, 0, "aPos")
    glBindAttribLocation(program, 1, "aTex")
    glLinkProgram(program)
    val tex = IntArray(1)
    glGenTextures(1, tex, 0)
    glBindTexture(GL_TEXTURE_EXTERNAL_OES, tex[0])
    glTexParameteri(GL_TEXTURE_EXTERNAL_OES, GL_TEXTURE_MIN_FILTER, GL_LINEAR)
    glTexParameteri(GL_TEXTURE_EXTERNAL_OES, GL_TEXTURE_MAG_FILTER, GL_LINEAR)
    glTexParameteri(GL_TEXTURE_EXTERNAL_OES, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE)
    glTexParameteri(GL_TEXTURE_EXTERNAL_OES, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE)
    // A new GL context (view re-attached) needs a new texture, so the player gets a new surface.
    val oldTexture = texture
    val oldSurface = surface
    val st = SurfaceTexture(tex[0]).apply { setOnFrameAvailableListener { requestRender() } }
    val s = Surface(st)
    texture = st
    surface = s
    // The player is used on the main thread only.
    post {
      player?.setVideoSurface(s)
      oldSurface?.release()
      oldTexture?.release()
    }
  }

  override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
    glViewport(0, 0, width, height)
  }

  override fun onDrawFrame(gl: GL10?) {
    val st = texture ?: return
    val m = mesh ?: return
    st.updateTexImage()
    st.getTransformMatrix(stMatrix)
    glClear(GL_COLOR_BUFFER_BIT)
    glUseProgram(program)
    glUniformMatrix4fv(glGetUniformLocation(program, "uSt"), 1, false, stMatrix, 0)
    glUniform1f(glGetUniformLocation(program, "uScale"), scale)
    for (i in 0..1) {
      m.position(i * 2)
      glVertexAttribPointer(i, 2, GL_FLOAT, false, 16, m)
      glEnableVertexAttribArray(i)
    }
    glDrawArrays(GL_TRIANGLES, 0, m.capacity() / 4)
  }

  private fun shader(type: Int, source: String): Int =
    glCreateShader(type).also { glShaderSource(it, source); glCompileShader(it) }

  companion object {
    private const val GRID = 32
    // The mesh's t grows downwards; the SurfaceTexture matrix expects GL's upward t.
    private const val VERTEX_SHADER = """
      attribute vec2 aPos; attribute vec2 aTex; uniform mat4 uSt; uniform float uScale; varying vec2 vTex;
      void main() {
        gl_Position = vec4(aPos * uScale, 0.0, 1.0);
        vTex = (uSt * vec4(aTex.x, 1.0 - aTex.y, 0.0, 1.0)).xy;
      }"""
    private const val FRAGMENT_SHADER = """#extension GL_OES_EGL_image_external : require
      precision mediump float; varying vec2 vTex; uniform samplerExternalOES uTex;
      void main() { gl_FragColor = texture2D(uTex, vTex); }"""
  }
}

/**
 * Maps an output point (u, v) in [0,1]^2, v downwards, to the fisheye texture point (s, t): the
 * circle of centre (0.5, 0.5) and radius 0.5, t downwards. Portrait stacks the panorama's two
 * halves, the first half on top.
 */
internal object DewarpMapping {
  private const val PI = Math.PI.toFloat()

  fun map(u: Float, v: Float, wallMounted: Boolean, orientation: Orientation): FloatArray {
    val bands = bands(orientation)
    val band = minOf((v * bands).toInt(), bands - 1)
    return panorama((u + band) / bands, v * bands - band, wallMounted)
  }

  /**
   * Triangles of an n x n grid per band, each vertex as clip-space x, y and texture s, t. With
   * processing off the texture is laid out as it is.
   */
  fun mesh(n: Int, processing: Boolean, wallMounted: Boolean, orientation: Orientation): FloatArray {
    val bands = if (processing) bands(orientation) else 1
    val out = FloatArray(bands * n * n * CORNERS.size * 4)
    var k = 0
    for (b in 0 until bands) for (i in 0 until n) for (j in 0 until n) for (c in CORNERS) {
      val x = (j + c / 2) / n.toFloat()
      val y = (i + c % 2) / n.toFloat()
      val st = if (processing) panorama((x + b) / bands, y, wallMounted) else floatArrayOf(x, y)
      out[k++] = 2 * x - 1
      out[k++] = 1 - 2 * (b + y) / bands
      out[k++] = st[0]
      out[k++] = st[1]
    }
    return out
  }

  private fun bands(orientation: Orientation) = if (orientation == Orientation.portrait) 2 else 1

  // Corners of a cell's two triangles, coded as 2 * dx + dy.
  private val CORNERS = intArrayOf(0, 2, 1, 2, 3, 1)

  // x runs along the panorama, y from its top to its bottom.
  private fun panorama(x: Float, y: Float, wallMounted: Boolean): FloatArray {
    if (!wallMounted) {
      // Ceiling: all 360 degrees around the centre, the rim (horizon) on top.
      val a = 2 * PI * x
      val r = 0.5f * (1 - y)
      return floatArrayOf(0.5f + r * cos(a), 0.5f + r * sin(a))
    }
    // Wall: an equidistant 180-degree lens looking ahead; 180 degrees across, 90 up and down.
    val lon = PI * (x - 0.5f)
    val lat = PI / 2 * (0.5f - y)
    val dx = cos(lat) * sin(lon)
    val dy = sin(lat)
    val r = acos((cos(lat) * cos(lon)).coerceIn(-1f, 1f)) / PI
    val h = hypot(dx, dy)
    return if (h < 1e-6f) floatArrayOf(0.5f, 0.5f) else floatArrayOf(0.5f + r * dx / h, 0.5f - r * dy / h)
  }
}
