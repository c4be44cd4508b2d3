/*
 * Static helpers for the video editor: they supply the application context, check the API level,
 * and grab a single frame from a video file.
 */
package com.aldenor.android.bach.videoeditor;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Build;

import com.aldenor.android.bach.app.BachApplication;

public class VideoUtils {
  public static Context getContext() {
    return BachApplication.Companion.getApp();
  }

  public static boolean isJellyBeanMr2OrAbove() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
  }

  public static Bitmap extractFrame(String originPath) {
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try {
      retriever.setDataSource(originPath);
      Bitmap bitmap = retriever.getFrameAtTime();
      return bitmap;
    } finally {
      // The retriever is released even if setDataSource throws, and a failure inside release is
      // swallowed so it cannot hide the result.
      try {
        retriever.release();
      } catch (Exception ignored) {
      }
    }
  }
}
