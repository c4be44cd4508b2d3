/*
 * Chains its layers: draw takes the manager's own textureId as input, renders each layer into one
 * of two offscreen textures that alternate by position and feeds that texture to the next layer;
 * the last one written is what getOutputTexture returns. The list methods are synchronized so the
 * list can change from a thread other than the GL thread; draw copies the list under the lock and
 * renders outside it. Layers are created, sized and destroyed later, on the GL thread, through
 * pending and removed.
 */
package com.aldenor.android.bach.videoeditor.filter;

import android.content.res.Resources;
import android.opengl.GLES20;

import com.aldenor.android.bach.videoeditor.lyricfilter.BaseLyricFilter;
import com.aldenor.android.bach.videoeditor.utils.EasyGlUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs its layers one after another, each drawing its input into an offscreen texture that the
 * next one reads (two textures used in turn). Layers added before create() are created with it,
 * later ones on the next draw. One lyric filter shows at a time: adding one replaces the one
 * present.
 */
public class OverlayManager extends OverlayLayer {
  private final List<OverlayLayer> filters = new ArrayList<>();
  /**
   * Added layers whose create has not run yet; createPending empties it.
   */
  private final List<OverlayLayer> pending = new ArrayList<>();
  /**
   * Replaced lyric layers waiting to be destroyed on the GL thread.
   */
  private final List<OverlayLayer> removed = new ArrayList<>();
  private final int[] frameBuffer = new int[1];
  /**
   * The ping-pong pair: the layer at position i writes textures[i % 2].
   */
  private final int[] textures = new int[2];
  private int outputTexture;
  private boolean created;
  private boolean ready;

  public OverlayManager(Resources resources) {
    super(resources);
  }

  public synchronized void addFilter(OverlayLayer filter) {
    if (filter instanceof BaseLyricFilter) {
      // Iterates a copy, so removing from filters does not break the loop.
      for (OverlayLayer layer : new ArrayList<>(filters)) {
        if (layer instanceof BaseLyricFilter) {
          filters.remove(layer);
          removed.add(layer);
        }
      }
      // A lyric layer not yet created is only dropped, with no destroy, as its create never ran
      // and it holds no program yet.
      for (OverlayLayer layer : new ArrayList<>(pending)) {
        if (layer instanceof BaseLyricFilter) {
          pending.remove(layer);
        }
      }
    }
    filters.add(filter);
    pending.add(filter);
    // A new lyric layer takes the current ready state at once.
    if (filter instanceof BaseLyricFilter) {
      ((BaseLyricFilter) filter).setHighlighted(ready);
    }
  }

  public synchronized List<OverlayLayer> getFilters() {
    // A copy, so callers neither change the list nor race with draw over it.
    return new ArrayList<>(filters);
  }

  /** Ready: the preview plays, so the lyric filters show their highlighted state. */
  public synchronized void setReady(boolean ready) {
    this.ready = ready;
    for (OverlayLayer layer : filters) {
      if (layer instanceof BaseLyricFilter) {
        ((BaseLyricFilter) layer).setHighlighted(ready);
      }
    }
  }

  public synchronized void start() {
    for (OverlayLayer layer : filters) {
      if (layer instanceof BaseLyricFilter) {
        ((BaseLyricFilter) layer).start();
      }
    }
  }

  @Override
  public void create() {
    super.create();
    synchronized (this) {
      createPending();
    }
    // From here on draw creates late layers itself.
    created = true;
  }

  private void createPending() {
    for (OverlayLayer layer : pending) {
      layer.create();
      // The size is passed only once known; layers created before the first setSize get it from
      // onSizeChanged instead.
      if (width > 0 && height > 0) {
        layer.setSize(width, height);
      }
    }
    pending.clear();
    for (OverlayLayer layer : removed) {
      layer.destroy();
    }
    removed.clear();
  }

  @Override
  protected void onSizeChanged(int width, int height) {
    // Old framebuffer and textures go before new ones are made at the new size; GL ignores name 0,
    // so the first call deletes nothing.
    GLES20.glDeleteFramebuffers(1, frameBuffer, 0);
    GLES20.glDeleteTextures(2, textures, 0);
    GLES20.glGenFramebuffers(1, frameBuffer, 0);
    // Both textures are allocated empty, RGBA, at the new size.
    EasyGlUtils.genTexturesWithParameter(2, textures, 0, GLES20.GL_RGBA, width, height);
    synchronized (this) {
      for (OverlayLayer layer : filters) {
        layer.setSize(width, height);
      }
    }
  }

  @Override
  public void draw() {
    List<OverlayLayer> layers;
    synchronized (this) {
      if (created) {
        createPending();
      }
      layers = new ArrayList<>(filters);
    }
    // With no layers the loop never runs and the output is the input texture itself. With three
    // layers: layer 0 reads textureId and writes textures[0], layer 1 reads textures[0] and writes
    // textures[1], layer 2 reads textures[1] and writes textures[0], which becomes the output.
    int input = textureId;
    int index = 0;
    for (OverlayLayer layer : layers) {
      // The texture written is never the one read, as input always holds the other of the pair or
      // the original texture.
      EasyGlUtils.bindFrameTexture(frameBuffer[0], textures[index % 2]);
      // The viewport matches the offscreen textures, which onSizeChanged made at width x height.
      GLES20.glViewport(0, 0, width, height);
      layer.setTextureId(input);
      layer.draw();
      EasyGlUtils.unBindFrameBuffer();
      input = textures[index % 2];
      index++;
    }
    outputTexture = input;
  }

  @Override
  public int getOutputTexture() {
    return outputTexture;
  }

  @Override
  public void destroy() {
    // The manager's own program first, then each layer's GL objects.
    super.destroy();
    synchronized (this) {
      for (OverlayLayer layer : filters) {
        layer.destroy();
      }
      filters.clear();
    }
    GLES20.glDeleteFramebuffers(1, frameBuffer, 0);
    GLES20.glDeleteTextures(2, textures, 0);
  }
}
