// Stand-in for PhotoView 2.x (com.github.chrisbanes.photoview, not served): an ImageView that reports taps
// with the tap's place as a fraction of the view; no pinch zoom.
package com.github.chrisbanes.photoview

import android.content.Context
import android.view.MotionEvent
import android.widget.ImageView

interface OnPhotoTapListener {
    fun onPhotoTap(view: ImageView, x: Float, y: Float)
}

class PhotoView(context: Context) : ImageView(context) {
    private var tapListener: OnPhotoTapListener? = null

    fun setOnPhotoTapListener(listener: OnPhotoTapListener?) {
        tapListener = listener
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP && width > 0 && height > 0) {
            // Fractions of the whole view here; PhotoView measures them against the shown image
            // instead.
            tapListener?.onPhotoTap(this, event.x / width, event.y / height)
        }
        return true
    }
}
