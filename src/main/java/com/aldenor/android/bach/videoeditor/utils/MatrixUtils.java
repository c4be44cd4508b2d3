/*
 * Builds and changes 4x4 column-major float[16] matrices with android.opengl.Matrix; flip and
 * rotate change the array in place and return it for chaining, while getShowMatrix overwrites its
 * output.
 */
package com.aldenor.android.bach.videoeditor.utils;

import android.opengl.Matrix;

/**
 * Matrices of the renderer's quads.
 */
public class MatrixUtils {
  private MatrixUtils() {
  }

  public static float[] getOriginalMatrix() {
    float[] m = new float[16];
    Matrix.setIdentityM(m, 0);
    return m;
  }

  /**
   * Fills matrix so an image of imgWidth x imgHeight covers a view of viewWidth x viewHeight
   * keeping its aspect (centre crop): the side that overflows is scaled past the quad's edge.
   */
  public static void getShowMatrix(float[] matrix, int imgWidth, int imgHeight, int viewWidth, int viewHeight) {
    if (imgHeight > 0 && imgWidth > 0 && viewWidth > 0 && viewHeight > 0) {
      float sWhView = (float) viewWidth / viewHeight;
      float sWhImg = (float) imgWidth / imgHeight;
      float[] projection = new float[16];
      float[] camera = new float[16];
      // A 1920x1080 image (ratio 1.78) in a 1080x1920 view (0.56) is wider, so x spans ±0.56 /
      // 1.78 ≈ ±0.32 and the quad's ±1 reaches past the view, cropping the sides.
      if (sWhImg > sWhView) {
        Matrix.orthoM(projection, 0, -sWhView / sWhImg, sWhView / sWhImg, -1, 1, 1, 3);
      } else {
        Matrix.orthoM(projection, 0, -1, 1, -sWhImg / sWhView, sWhImg / sWhView, 1, 3);
      }
      // Camera at z 1 looking at the origin, which puts the quad at z 0 one unit ahead, on the
      // near plane of the projection.
      Matrix.setLookAtM(camera, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0);
      Matrix.multiplyMM(matrix, 0, projection, 0, camera, 0);
    } else {
      // Any zero or negative size gives identity, so the quad fills the view unscaled.
      Matrix.setIdentityM(matrix, 0);
    }
  }

  /** Mirrors the matrix on x and/or y. */
  public static float[] flip(float[] m, boolean x, boolean y) {
    if (x || y) {
      // A scale of -1 mirrors that axis; with both flags false the matrix is left as it was.
      Matrix.scaleM(m, 0, x ? -1 : 1, y ? -1 : 1, 1);
    }
    return m;
  }

  public static float[] rotate(float[] m, float angle) {
    // Turns by angle degrees about z, counter-clockwise for positive values, multiplied onto m.
    Matrix.rotateM(m, 0, angle, 0, 0, 1);
    return m;
  }
}
