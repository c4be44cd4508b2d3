/*
 * A plain holder filled by its users; the two getters give the size as displayed, so a 1920x1080
 * video with rotation 90 shows 1080 wide and 1920 high, and any other rotation value keeps the
 * stored sides.
 */
package com.aldenor.android.bach.videoeditor.media;

/**
 * A video's stored size and its rotation in degrees (0, 90, 180, 270); the shown size swaps the
 * sides for 90 and 270.
 */
public class VideoInfo {
  public String path;
  public int width;
  public int height;
  public int rotation;
  public long duration;

  public int getShowWidth() {
    return rotation == 90 || rotation == 270 ? height : width;
  }

  public int getShowHeight() {
    return rotation == 90 || rotation == 270 ? width : height;
  }
}
