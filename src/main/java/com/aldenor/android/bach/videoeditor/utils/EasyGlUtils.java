/*
 * Static helpers without state, all needing a current GL context except floatBuffer.
 * genTexturesWithParameter makes empty textures, bindFrameTexture attaches one to a framebuffer as
 * the draw target and unBindFrameBuffer returns drawing to the surface. createProgram builds on
 * loadShader and turns any failure into a 0 handle.
 */
package com.aldenor.android.bach.videoeditor.utils;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Small GL helpers of the renderer: offscreen textures, binding a texture to a framebuffer, shader
 * programs and float buffers.
 */
public class EasyGlUtils {
  private EasyGlUtils() {
  }

  /** Sets linear filtering and edge clamping on the bound 2D texture. */
  public static void useTexParameter() {
    // Linear filtering without mipmaps keeps a single-level texture complete; clamp to edge is
    // required for non-power-of-two sizes in GLES 2.0.
    GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
    GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
    GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
    GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
  }

  /** Generates size textures from start, each allocated empty at width x height in the given format. */
  public static void genTexturesWithParameter(int size, int[] textures, int start, int gl_format, int width, int height) {
    GLES20.glGenTextures(size, textures, start);
    for (int i = 0; i < size; i++) {
      GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[start + i]);
      // Null data allocates storage without filling it; the format serves as both internal and
      // pixel format, which GLES 2.0 requires to match.
      GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, gl_format, width, height, 0, gl_format, GLES20.GL_UNSIGNED_BYTE, null);
      useTexParameter();
    }
    // Unbound so later texture calls do not change the last texture made.
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
  }

  /** Binds the framebuffer and attaches the texture as its colour target, so draws go into it. */
  public static void bindFrameTexture(int frameBufferId, int textureId) {
    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBufferId);
    // Attaches level 0; the texture's size becomes the drawing area, so the viewport should match
    // it.
    GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, textureId, 0);
  }

  /** Back to the default framebuffer (the surface). */
  public static void unBindFrameBuffer() {
    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
  }

  public static FloatBuffer floatBuffer(float[] values) {
    // Four bytes per float, in native order so GL reads the values as the CPU wrote them.
    FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    buffer.put(values);
    // Rewound after put, so readers start at the first value.
    buffer.position(0);
    return buffer;
  }

  /** Compiles one shader; 0 when it does not compile. */
  public static int loadShader(int type, String source) {
    int shader = GLES20.glCreateShader(type);
    // 0 means GL could not create the shader object.
    if (shader == 0) {
      return 0;
    }
    GLES20.glShaderSource(shader, source);
    GLES20.glCompileShader(shader);
    int[] compiled = new int[1];
    GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
    if (compiled[0] == 0) {
      // Deleted on failure, so no shader object is kept.
      GLES20.glDeleteShader(shader);
      return 0;
    }
    return shader;
  }

  /** Links a program from the two shader sources; 0 when it does not compile or link. */
  public static int createProgram(String vertexSource, String fragmentSource) {
    int vertex = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource);
    int fragment = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
    if (vertex == 0 || fragment == 0) {
      return 0;
    }
    int program = GLES20.glCreateProgram();
    if (program == 0) {
      return 0;
    }
    GLES20.glAttachShader(program, vertex);
    GLES20.glAttachShader(program, fragment);
    GLES20.glLinkProgram(program);
    int[] linked = new int[1];
    GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linked, 0);
    // A link failure deletes the program and reports 0, as a failed compile does.
    if (linked[0] != GLES20.GL_TRUE) {
      GLES20.glDeleteProgram(program);
      return 0;
    }
    return program;
  }
}
