/*
 * Shows each GalleryItem as a zoomable PhotoView page in a ViewPager. Pages are built on demand
 * from the item's uri and removed on destroy. Every page counts as changed, so
 * notifyDataSetChanged rebuilds them all.
 */
package com.aldenor.android.gallery.adapter

import android.app.Activity
import android.support.v4.view.PagerAdapter
import android.view.View
import android.view.ViewGroup
import com.aldenor.android.gallery.MediaType
import com.aldenor.android.gallery.entity.GalleryItem
import com.github.chrisbanes.photoview.OnPhotoTapListener
import com.github.chrisbanes.photoview.PhotoView

class PreviewPagerAdapter(mActivity: Activity, type: MediaType) : PagerAdapter() {

    private val activity = mActivity
    private val mediaType = type
    private var images: List<GalleryItem> = emptyList()
    private var tapListener: OnPhotoTapListener? = null

    /**
     * Keeps the given list reference without notifying; the pager only sees the change after
     * notifyDataSetChanged.
     */
    fun setImages(images: List<GalleryItem>) {
        this.images = images
    }

    /**
     * Read when a page is created, so pages that already exist keep the listener they were built
     * with.
     */
    fun setTapListener(listener: OnPhotoTapListener) {
        tapListener = listener
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val photoView = PhotoView(activity)
        photoView.setImageURI(images[position].uri)
        photoView.setOnPhotoTapListener(tapListener)

        container.addView(photoView)
        return photoView
    }

    override fun getCount(): Int = images.size

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)
    }

    /**
     * POSITION_NONE makes the pager destroy and recreate every page on notifyDataSetChanged, which
     * picks up a new images list.
     */
    override fun getItemPosition(obj: Any): Int {
        return POSITION_NONE
    }

    /**
     * The page key returned by instantiateItem is the PhotoView itself, so identity comparison is
     * enough.
     */
    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return view == obj
    }
}
