/*
 * Pairs a frame thumbnail with its index and video position; only thumbnail is public.
 */
package com.aldenor.android.bach.share.lyricsvideo.trim

import android.graphics.Bitmap

data class FrameMetadata(private val frameIndex: Int, val thumbnail: Bitmap, private val positionInVideo: Int)
