/*
 * A plain pass through the base program whose only change is a y-mirror applied once, at
 * construction, to its own matrix.
 */
package com.aldenor.android.bach.videoeditor.filter;

import android.content.res.Resources;

import com.aldenor.android.bach.videoeditor.utils.MatrixUtils;

/**
 * The last pass: draws the finished frame onto the bound target. Offscreen textures are stored
 * upside down relative to the surface, so the quad is mirrored on y.
 */
public class DefaultOverlay extends OverlayLayer {
  public DefaultOverlay(Resources resources) {
    super(resources);
    // flip scales mvpMatrix in place, so a later setMatrix replaces the array and drops the
    // mirror.
    MatrixUtils.flip(mvpMatrix, false, true);
  }
}
