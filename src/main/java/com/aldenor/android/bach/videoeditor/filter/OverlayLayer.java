/*
 * Holds the GL state of one pass and the template its subclasses fill. create compiles the program
 * from the two shader hooks, looks up its handles and then calls onCreate. setSize stores the size
 * and calls onSizeChanged. draw binds textureId on unit 0 for the target from textureTarget, draws
 * the quad through mvpMatrix, then calls onDrawExtra. create must run on the GL thread before
 * draw, and destroy frees the program.
 */
package com.aldenor.android.bach.videoeditor.filter;

import android.content.res.Resources;
import android.opengl.GLES20;

import com.aldenor.android.bach.videoeditor.utils.EasyGlUtils;
import com.aldenor.android.bach.videoeditor.utils.MatrixUtils;

import java.nio.FloatBuffer;

/**
 * One GL pass: draws its input texture on a full-view quad through its program. Subclasses change
 * the shaders, the texture target or add their own drawing in onDrawExtra. create() needs a
 * current GL context.
 */
public abstract class OverlayLayer {
  protected static final String BASE_VERTEX =
      "attribute vec4 vPosition;\n" +
      "attribute vec2 vCoord;\n" +
      "uniform mat4 vMatrix;\n" +
      "varying vec2 textureCoordinate;\n" +
      "void main() {\n" +
      "  gl_Position = vMatrix * vPosition;\n" +
      "  textureCoordinate = vCoord;\n" +
      "}\n";
  protected static final String BASE_FRAGMENT =
      "precision mediump float;\n" +
      "varying vec2 textureCoordinate;\n" +
      "uniform sampler2D vTexture;\n" +
      "void main() {\n" +
      "  gl_FragColor = texture2D(vTexture, textureCoordinate);\n" +
      "}\n";

  /**
   * Four corners in triangle-strip order, in clip space: top left, bottom left, top right, bottom
   * right.
   */
  private static final float[] POSITIONS = {-1.0f, 1.0f, -1.0f, -1.0f, 1.0f, 1.0f, 1.0f, -1.0f};
  /**
   * Paired index by index with POSITIONS, so texture coordinate (0,0) lands at clip (-1,1), the
   * top left corner.
   */
  private static final float[] COORDS = {0.0f, 0.0f, 0.0f, 1.0f, 1.0f, 0.0f, 1.0f, 1.0f};

  protected final Resources resources;
  protected int program;
  protected int hPosition;
  protected int hCoord;
  protected int hMatrix;
  protected int hTexture;
  protected int textureId;
  protected int width;
  protected int height;
  /**
   * Identity until setMatrix or a subclass changes it; setMatrix keeps the caller's array itself,
   * not a copy.
   */
  protected float[] mvpMatrix = MatrixUtils.getOriginalMatrix();
  /**
   * Direct buffers in native order, as glVertexAttribPointer reads client memory from them.
   */
  protected FloatBuffer vertexBuffer = EasyGlUtils.floatBuffer(POSITIONS);
  protected FloatBuffer coordBuffer = EasyGlUtils.floatBuffer(COORDS);

  public OverlayLayer(Resources resources) {
    this.resources = resources;
  }

  public void create() {
    // The handle names looked up below must match the names in the shader sources, so a subclass
    // shader that renames vPosition, vCoord, vMatrix or vTexture loses that binding.
    program = EasyGlUtils.createProgram(vertexShader(), fragmentShader());
    hPosition = GLES20.glGetAttribLocation(program, "vPosition");
    hCoord = GLES20.glGetAttribLocation(program, "vCoord");
    hMatrix = GLES20.glGetUniformLocation(program, "vMatrix");
    hTexture = GLES20.glGetUniformLocation(program, "vTexture");
    // Runs last, so a subclass hook already sees the program and handles set.
    onCreate();
  }

  protected String vertexShader() {
    return BASE_VERTEX;
  }

  protected String fragmentShader() {
    return BASE_FRAGMENT;
  }

  protected int textureTarget() {
    return GLES20.GL_TEXTURE_2D;
  }

  protected void onCreate() {
  }

  public void setSize(int width, int height) {
    this.width = width;
    this.height = height;
    onSizeChanged(width, height);
  }

  protected void onSizeChanged(int width, int height) {
  }

  public void setTextureId(int textureId) {
    this.textureId = textureId;
  }

  public int getTextureId() {
    return textureId;
  }

  /** This pass's result; a pass drawing onto its target hands its input on. */
  public int getOutputTexture() {
    return textureId;
  }

  public void setMatrix(float[] mvpMatrix) {
    this.mvpMatrix = mvpMatrix;
  }

  public void draw() {
    // onDrawExtra runs with the same framebuffer still bound, so whatever it draws lands over the
    // quad.
    drawQuad(textureTarget(), textureId, mvpMatrix);
    onDrawExtra();
  }

  /** Draws the texture of the target on the full quad through this layer's program. */
  protected void drawQuad(int target, int texture, float[] quadMatrix) {
    GLES20.glUseProgram(program);
    // One matrix, not transposed; GLES 2.0 accepts only false here.
    GLES20.glUniformMatrix4fv(hMatrix, 1, false, quadMatrix, 0);
    GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
    GLES20.glBindTexture(target, texture);
    // The sampler reads unit 0, the unit made active above.
    GLES20.glUniform1i(hTexture, 0);
    GLES20.glEnableVertexAttribArray(hPosition);
    // Two floats per vertex with stride 0, that is, tightly packed pairs read from the buffer's
    // position 0.
    GLES20.glVertexAttribPointer(hPosition, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer);
    GLES20.glEnableVertexAttribArray(hCoord);
    GLES20.glVertexAttribPointer(hCoord, 2, GLES20.GL_FLOAT, false, 0, coordBuffer);
    // Four vertices as a strip make two triangles covering the whole quad.
    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    // Disabled again so the next pass, with its own handles, reads no arrays left on from this
    // one.
    GLES20.glDisableVertexAttribArray(hPosition);
    GLES20.glDisableVertexAttribArray(hCoord);
  }

  /** Drawn after the quad, on the same target (lyrics, watermarks). */
  protected void onDrawExtra() {
  }

  public void destroy() {
    // A second destroy, or one before create, finds 0 and does nothing.
    if (program != 0) {
      GLES20.glDeleteProgram(program);
      program = 0;
    }
  }
}
