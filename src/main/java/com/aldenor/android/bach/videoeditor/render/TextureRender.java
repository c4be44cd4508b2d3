/*
 * Renders video frames from an external OES texture in two passes. The video filter draws into an
 * offscreen texture through a framebuffer, the overlay chain processes that texture, and a final
 * overlay draws the chain's output. GL objects exist only after initTextures, which needs a
 * current GL context and should follow setViewportSize because the offscreen texture is sized from
 * the viewport. setVideoInfo also reads the viewport to build the display matrix, and drawFrame
 * relies on all of this being set up.
 */
package com.aldenor.android.bach.videoeditor.render;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import com.aldenor.android.bach.videoeditor.VideoUtils;
import com.aldenor.android.bach.videoeditor.filter.DefaultOverlay;
import com.aldenor.android.bach.videoeditor.filter.OverlayLayer;
import com.aldenor.android.bach.videoeditor.filter.OverlayManager;
import com.aldenor.android.bach.videoeditor.filter.VideoFilter2;
import com.aldenor.android.bach.videoeditor.media.VideoInfo;
import com.aldenor.android.bach.videoeditor.utils.EasyGlUtils;
import com.aldenor.android.bach.videoeditor.utils.MatrixUtils;
import com.bytedance.common.utility.DebugLogger;

import javax.microedition.khronos.opengles.GL10;

public class TextureRender {
  /**
   * Stays -1 until initTextures stores the generated OES texture name.
   */
  private int textureId = -1;
  VideoFilter2 filter;
  OverlayManager overlays;
  private OverlayLayer baseOverlay;
  int videoWidth;
  int videoHeight;
  int viewportWidth;
  int viewportHeight;
  /**
   * These are one-element arrays because the GL gen calls write their results into arrays.
   */
  private int[] frameBufferIds = new int[1];
  private int[] frameTextureIds = new int[1];

  public void setViewportSize(int width, int height) {
    this.viewportWidth = width;
    this.viewportHeight = height;
  }

  public int getTextureId() {
    return textureId;
  }

  public TextureRender() {
    Context mContext = VideoUtils.getContext();
    Resources res = mContext.getResources();
    baseOverlay = new DefaultOverlay(res);
    filter = new VideoFilter2(res);
    overlays = new OverlayManager(res);
  }

  public void initTextures() {
    int[] textures = new int[1];
    GLES20.glGenTextures(1, textures, 0);
    textureId = textures[0];

    GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
    checkGlError("glBindTexture mTextureID");

    GLES20.glTexParameterf(
        GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
        GL10.GL_TEXTURE_MIN_FILTER,
        GL10.GL_LINEAR);
    GLES20.glTexParameterf(
        GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
        GL10.GL_TEXTURE_MAG_FILTER,
        GL10.GL_LINEAR);
    // External OES textures only allow clamp-to-edge wrapping and linear or nearest filtering,
    // which is why these settings are used.
    GLES20.glTexParameteri(
        GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
        GL10.GL_TEXTURE_WRAP_S,
        GL10.GL_CLAMP_TO_EDGE);
    GLES20.glTexParameteri(
        GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
        GL10.GL_TEXTURE_WRAP_T,
        GL10.GL_CLAMP_TO_EDGE);
    checkGlError("glTexParameter");

    GLES20.glGenFramebuffers(1, frameBufferIds, 0);
    // Only negative sizes throw here; a zero viewport, the default before setViewportSize, passes
    // this check.
    checkViewport();
    EasyGlUtils.genTexturesWithParameter(
        1,
        frameTextureIds,
        0,
        GLES20.GL_RGBA,
        viewportWidth,
        viewportHeight);
    filter.create();
    filter.setTextureId(textureId);
    overlays.create();
    baseOverlay.create();
  }

  public void setVideoInfo(VideoInfo info) {
    videoWidth = info.getShowWidth();
    videoHeight = info.getShowHeight();
    if (filter != null) {
      filter.setRotation(info.rotation);
      float[] mtx = new float[16];
      // The matrix maps the displayed video size into the current viewport, so a later viewport
      // change needs another setVideoInfo call.
      MatrixUtils.getShowMatrix(
          mtx,
          videoWidth,
          videoHeight,
          viewportWidth,
          viewportHeight);
      filter.setMatrix(mtx);
    }
    DebugLogger.info(
        "TextureRender",
        "videoWidth : " + videoWidth + ", videoHeight : " + videoHeight +
            ", viewportWidth : " + viewportWidth + ", viewportHeight : " + viewportHeight);
    checkViewport();
    overlays.setSize(viewportWidth, viewportHeight);
  }

  public void drawFrame(SurfaceTexture st) {
    // First pass: the filter renders the OES video texture into frameTextureIds[0] through the
    // offscreen framebuffer.
    EasyGlUtils.bindFrameTexture(frameBufferIds[0], frameTextureIds[0]);
    GLES20.glViewport(0, 0, viewportWidth, viewportHeight);
    filter.draw();
    EasyGlUtils.unBindFrameBuffer();
    overlays.setTextureId(frameTextureIds[0]);
    overlays.draw();
    // The final pass sets the full viewport again after the overlay passes, then draws the chain's
    // output texture.
    GLES20.glViewport(0, 0, viewportWidth, viewportHeight);
    baseOverlay.setTextureId(overlays.getOutputTexture());
    baseOverlay.draw();
  }

  public void addOverlay(OverlayLayer overlay) {
    overlays.addFilter(overlay);
  }

  public void addEffect(OverlayLayer effect) {
    overlays.addFilter(effect);
  }

  public void checkGlError(String op) {
    // glGetError reports one pending error flag; any error is logged and thrown, which aborts the
    // caller's setup.
    int error = GLES20.glGetError();
    if (error != GLES20.GL_NO_ERROR) {
      String msg = op + ": glError " + error;
      DebugLogger.error("TextureRender", msg);
      throw new RuntimeException(msg);
    }
  }

  private void checkViewport() {
    if (viewportWidth < 0 || viewportHeight < 0) {
      throw new RuntimeException("viewport size error");
    }
  }
}
