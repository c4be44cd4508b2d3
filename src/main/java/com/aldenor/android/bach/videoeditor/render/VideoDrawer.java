/*
 * Drives a GLSurfaceView that shows decoded video with overlays such as lyrics. onSurfaceCreated
 * makes the OES texture wrapped by the SurfaceTexture that getSurfaceTexture hands out, and
 * onSurfaceChanged sizes the offscreen texture to the view. Each onDrawFrame latches the newest
 * frame, then runs the filter pass, the overlay chain and the final overlay. The ready flag, lyric
 * sentences and bitmaps are pushed into BaseLyricFilter layers, while release destroys the three
 * GL stages and nulls them so later calls skip those stages.
 */
package com.aldenor.android.bach.videoeditor.render;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import com.aldenor.android.bach.playing.lyrics.Sentence;
import com.aldenor.android.bach.videoeditor.filter.DefaultOverlay;
import com.aldenor.android.bach.videoeditor.filter.OverlayLayer;
import com.aldenor.android.bach.videoeditor.filter.OverlayManager;
import com.aldenor.android.bach.videoeditor.filter.VideoFilter2;
import com.aldenor.android.bach.videoeditor.lyricfilter.BaseLyricFilter;
import com.aldenor.android.bach.videoeditor.gl.notify.GLNotificationCenter;
import com.aldenor.android.bach.videoeditor.media.VideoInfo;
import com.aldenor.android.bach.videoeditor.utils.EasyGlUtils;
import com.aldenor.android.bach.videoeditor.utils.MatrixUtils;
import com.bytedance.common.utility.DebugLogger;

import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class VideoDrawer implements GLSurfaceView.Renderer {
  /**
   * Volatile so a value written by setReady is visible to any thread that later reads it.
   */
  private volatile boolean ready = false;

  private VideoFilter2 filter;
  private OverlayLayer baseOverlay;
  private OverlayManager overlays;
  private SurfaceTexture surfaceTexture;
  private int[] frameBufferIds = new int[1];
  private int[] frameTextureIds = new int[1];

  private int viewWidth;
  private int viewHeight;

  public VideoDrawer(Resources resources) {
    filter = new VideoFilter2(resources);
    baseOverlay = new DefaultOverlay(resources);
    overlays = new OverlayManager(resources);
  }

  public boolean isReady() {
    return ready;
  }

  public void addOverlay(OverlayLayer overlay) {
    if (overlays != null) {
      // New lyric layers take their highlight state from the current ready flag.
      if (overlay instanceof BaseLyricFilter) {
        ((BaseLyricFilter) overlay).setHighlighted(ready);
      }
      overlays.addFilter(overlay);
    }
  }

  public void setReady(boolean ready) {
    this.ready = ready;
    if (overlays != null) overlays.setReady(ready);
  }

  public void startOverlays() {
    if (overlays != null) overlays.start();
  }

  public void setLyrics(List<Sentence> sentences) {
    if (overlays != null) {
      // Every lyric layer gets the same sentence list; all other layer types are skipped.
      for (OverlayLayer layer : overlays.getFilters()) {
        if (layer instanceof BaseLyricFilter) {
          ((BaseLyricFilter) layer).setSentences(sentences);
        }
      }
    }
  }

  public void setOverlayBitmap(Bitmap bitmap, int type) {
    if (overlays != null) {
      for (OverlayLayer layer : overlays.getFilters()) {
        if (layer instanceof BaseLyricFilter) {
          BaseLyricFilter filter = (BaseLyricFilter) layer;
          // Only lyric layers whose style equals type get the bitmap, so several layers sharing a
          // style all receive the same one.
          if (filter.getStyle() == type) {
            ((BaseLyricFilter) filter).setSourceBitmap(bitmap);
          }
        }
      }
    }
  }

  public void setVideoInfo(VideoInfo info) {
    if (filter != null) {
      filter.setRotation(info.rotation);
      float[] mtx = new float[16];
      // For 90 or 270 degree rotations, width and height are swapped, so a 1920x1080 stream
      // rotated 90 is fitted as 1080 wide by 1920 tall. The view size comes from onSurfaceChanged
      // and is 0 before it runs.
      if (info.rotation == 0 || info.rotation == 180) {
        MatrixUtils.getShowMatrix(
            mtx,
            info.width,
            info.height,
            viewWidth,
            viewHeight);
      } else {
        MatrixUtils.getShowMatrix(
            mtx,
            info.height,
            info.width,
            viewWidth,
            viewHeight);
      }
      filter.setMatrix(mtx);
    }
  }

  @Override
  public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    int[] textures = new int[1];
    int textureID;
    GLES20.glGenTextures(1, textures, 0);
    GLNotificationCenter.checkGlError("GLES20.glGenTextures");
    textureID = textures[0];

    GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureID);
    GLNotificationCenter.checkGlError("GLES20.glBindTexture");

    GLES20.glTexParameterf(
        GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
        GL10.GL_TEXTURE_MIN_FILTER,
        GL10.GL_LINEAR
    );
    GLES20.glTexParameterf(
        GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
        GL10.GL_TEXTURE_MAG_FILTER,
        GL10.GL_LINEAR
    );
    GLNotificationCenter.checkGlError("GLES20.glTexParameterf");

    // Frames written to this SurfaceTexture land in the OES texture when updateTexImage runs.
    surfaceTexture = new SurfaceTexture(textureID);
    // A non-positive id means texture creation failed; it is reported with code -1000, and setup
    // still continues.
    if (textureID <= 0) {
      DebugLogger.error("VideoDrawer", "create oes texture failure");
      GLNotificationCenter.dispatchError(-1000, "create oes texture failure");
    }

    // Generate the framebuffer used for offscreen rendering
    GLES20.glGenFramebuffers(1, frameBufferIds, 0);
    GLNotificationCenter.checkGlError("GLES20.glGenFramebuffers");

    if (filter != null) {
      filter.create();
      filter.setTextureId(textureID);
    }
    if (overlays != null) overlays.create();
    if (baseOverlay != null) baseOverlay.create();
  }

  @Override
  public void onSurfaceChanged(GL10 gl, int width, int height) {
    viewWidth = width;
    viewHeight = height;
    // Frees the previous offscreen texture before making one at the new size; on the first call
    // the array holds 0, which glDeleteTextures ignores.
    GLES20.glDeleteTextures(1, frameTextureIds, 0);
    GLNotificationCenter.checkGlError("GLES20.glDeleteTextures");
    // Generate the texture to where will render onto
    EasyGlUtils.genTexturesWithParameter(
        1,
        frameTextureIds,
        0,
        GLES20.GL_RGBA,
        viewWidth,
        viewHeight);

    GLNotificationCenter.checkGlError("EasyGlUtils.genTexturesWithParameter");

    // The overlay chain is resized to the view, so its passes match the offscreen texture's
    // dimensions.
    if (overlays != null) overlays.setSize(viewWidth, viewHeight);
  }

  @Override
  public void onDrawFrame(GL10 gl) {
    // Any exception during a frame is caught and printed, so one failed frame does not end the
    // render loop.
    try {
      // Runs on the GL thread before drawing so the OES texture holds the newest decoded frame.
      surfaceTexture.updateTexImage();
      EasyGlUtils.bindFrameTexture(frameBufferIds[0], frameTextureIds[0]);
      {
        GLES20.glViewport(0, 0, viewWidth, viewHeight);
        if (filter != null) {
          filter.draw();
        }
      }
      EasyGlUtils.unBindFrameBuffer();
      if (overlays != null) {
        overlays.setTextureId(frameTextureIds[0]);
        overlays.draw();
      }
      GLES20.glViewport(0, 0, viewWidth, viewHeight);
      if (baseOverlay != null) {
        // If the overlay chain is gone, texture 0 is bound for the final pass.
        baseOverlay.setTextureId(overlays != null ? overlays.getOutputTexture() : 0);
        baseOverlay.draw();
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  public SurfaceTexture getSurfaceTexture() {
    return surfaceTexture;
  }

  /**
   * Each stage is destroyed once and then nulled, so repeated release calls and the null-checked
   * setters skip it afterwards.
   */
  public void release() {
    if (filter != null) {
      filter.destroy();
      filter = null;
    }
    if (overlays != null) {
      overlays.destroy();
      overlays = null;
    }
    if (baseOverlay != null) {
      baseOverlay.destroy();
      baseOverlay = null;
    }
  }
}
