/*
 * Draws the OES texture through a matrix built from two parts: the fit matrix set from outside and
 * a turn about z by minus the stored degrees. setMatrix and setRotation each rebuild mvpMatrix
 * from a copy of the fit matrix, so calling them in either order gives the same result.
 */
package com.aldenor.android.bach.videoeditor.filter;

import android.content.res.Resources;
import android.opengl.GLES11Ext;

import com.aldenor.android.bach.videoeditor.utils.MatrixUtils;

/**
 * The first pass: samples the decoder's external OES texture, turned by the video's rotation and
 * fitted by the show matrix.
 */
public class VideoFilter2 extends OverlayLayer {
  /**
   * Sampling a GL_TEXTURE_EXTERNAL_OES texture needs this extension and samplerExternalOES; a
   * plain sampler2D cannot read it.
   */
  private static final String OES_FRAGMENT =
      "#extension GL_OES_EGL_image_external : require\n" +
      "precision mediump float;\n" +
      "varying vec2 textureCoordinate;\n" +
      "uniform samplerExternalOES vTexture;\n" +
      "void main() {\n" +
      "  gl_FragColor = texture2D(vTexture, textureCoordinate);\n" +
      "}\n";

  private int rotation;
  private float[] showMatrix = MatrixUtils.getOriginalMatrix();

  public VideoFilter2(Resources resources) {
    super(resources);
  }

  @Override
  protected String fragmentShader() {
    return OES_FRAGMENT;
  }

  @Override
  protected int textureTarget() {
    return GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
  }

  public void setRotation(int rotation) {
    this.rotation = rotation;
    updateMatrix();
  }

  public int getRotation() {
    return rotation;
  }

  /** The show matrix; the rotation is applied on top of it. */
  @Override
  public void setMatrix(float[] matrix) {
    this.showMatrix = matrix;
    updateMatrix();
  }

  private void updateMatrix() {
    // The clone leaves the fit matrix untouched, so rotations never stack: setRotation(90) twice
    // still turns once by -90.
    float[] m = showMatrix.clone();
    // The decoder hands frames as stored; a clockwise rotation in the metadata is undone here.
    MatrixUtils.rotate(m, -rotation);
    this.mvpMatrix = m;
  }
}
