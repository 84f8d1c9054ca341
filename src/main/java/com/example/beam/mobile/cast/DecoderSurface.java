/*
 * The video decoder's output: a SurfaceTexture on an external OES texture in the current EGL
 * context (EncoderSurface's). Each frame the decoder renders releases `ready`; after
 * updateTexImage, draw paints the frame over the whole current surface, scaled to its size.
 */
package com.example.beam.mobile.cast;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.concurrent.Semaphore;

/** A surface for the decoder whose frames can be drawn with OpenGL ES 2. */
public final class DecoderSurface {
  private static final String VERTEX =
      "attribute vec2 aPos;\n"
          + "uniform mat4 uTex;\n"
          + "varying vec2 vTex;\n"
          + "void main() {\n"
          + "  gl_Position = vec4(aPos, 0.0, 1.0);\n"
          + "  vTex = (uTex * vec4(aPos * 0.5 + 0.5, 0.0, 1.0)).xy;\n"
          + "}\n";
  private static final String FRAGMENT =
      "#extension GL_OES_EGL_image_external : require\n"
          + "precision mediump float;\n"
          + "varying vec2 vTex;\n"
          + "uniform samplerExternalOES uFrame;\n"
          + "void main() {\n"
          + "  gl_FragColor = texture2D(uFrame, vTex);\n"
          + "}\n";

  public final SurfaceTexture surfaceTexture;
  public final Surface surface;
  /** Released once for every frame that reaches the texture. */
  public final Semaphore ready = new Semaphore(0);
  private final int texture;
  private final int program;
  private final float[] matrix = new float[16];
  private final FloatBuffer quad;

  public DecoderSurface() {
    int[] ids = new int[1];
    GLES20.glGenTextures(1, ids, 0);
    texture = ids[0];
    GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture);
    GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
    GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
    GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
    GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
    program = GLES20.glCreateProgram();
    GLES20.glAttachShader(program, shader(GLES20.GL_VERTEX_SHADER, VERTEX));
    GLES20.glAttachShader(program, shader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT));
    GLES20.glLinkProgram(program);
    int[] linked = new int[1];
    GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linked, 0);
    if (linked[0] == 0) throw new IllegalStateException(GLES20.glGetProgramInfoLog(program));
    float[] corners = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};
    quad = ByteBuffer.allocateDirect(corners.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    quad.put(corners).position(0);
    surfaceTexture = new SurfaceTexture(texture);
    surfaceTexture.setOnFrameAvailableListener(t -> ready.release());
    surface = new Surface(surfaceTexture);
  }

  private static int shader(int type, String source) {
    int s = GLES20.glCreateShader(type);
    GLES20.glShaderSource(s, source);
    GLES20.glCompileShader(s);
    int[] compiled = new int[1];
    GLES20.glGetShaderiv(s, GLES20.GL_COMPILE_STATUS, compiled, 0);
    if (compiled[0] == 0) throw new IllegalStateException(GLES20.glGetShaderInfoLog(s));
    return s;
  }

  /** Draws the latest frame over a surface of width × height. */
  public void draw(int width, int height) {
    surfaceTexture.getTransformMatrix(matrix);
    GLES20.glViewport(0, 0, width, height);
    GLES20.glUseProgram(program);
    GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
    GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture);
    GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "uFrame"), 0);
    GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uTex"), 1, false, matrix, 0);
    int pos = GLES20.glGetAttribLocation(program, "aPos");
    GLES20.glEnableVertexAttribArray(pos);
    GLES20.glVertexAttribPointer(pos, 2, GLES20.GL_FLOAT, false, 0, quad);
    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
  }

  public void release() {
    surface.release();
    surfaceTexture.release();
    GLES20.glDeleteProgram(program);
    GLES20.glDeleteTextures(1, new int[] {texture}, 0);
  }
}
