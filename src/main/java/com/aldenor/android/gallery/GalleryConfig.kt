/*
 * Holds the options and selection state of one gallery session, and passes them to the gallery,
 * crop and preview activities by id alone. Builder copies its options into a new instance, gives
 * it the next id from an atomic counter and registers it in a static SparseArray. Each start
 * method validates the crop options, then puts only that id into an Intent. The launched screen
 * gets the same instance back through fromIntent or fromBundle, which also set openCamera from the
 * extras. The instance, with its previewItems and selectedItems, stays reachable from the static
 * array until release removes it.
 */
package com.aldenor.android.gallery

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.util.SparseArray
import com.aldenor.android.gallery.entity.Album
import com.aldenor.android.gallery.entity.GalleryItem
import com.aldenor.android.gallery.widget.CropImageView
import java.io.File
import java.util.LinkedList
import java.util.concurrent.atomic.AtomicInteger

class GalleryConfig {
    var galleryId: Int = 0
        private set
    /**
     * Upper bound checked by selectItem; with the Builder default of 0, selectItem refuses every
     * new item.
     */
    var maxCount: Int = 0
        private set
    var mediaType: MediaType = MediaType.ALL
        private set
    var cropWidth: Int = 100
        private set
    var cropHeight: Int = 100
        private set
    /**
     * 0 turns cropping off; 1 and 2 get checked by validateCropOptions, while any other non-zero
     * value passes validation and still makes isCropEnabled true.
     */
    var cropMode: Int = 0
        private set
    var quality: Int = 100
    var minFileSize: Long = 1
    var maxFileSize: Long = Long.MAX_VALUE
        private set
    var cropStyle: CropImageView.Style = CropImageView.Style.RECTANGLE
        private set
    /**
     * Written only by fromIntent and fromBundle, so it holds the extra of the Intent or Bundle
     * that resolved this instance most recently.
     */
    var openCamera = false
        private set

    var album: Album? = null
    var currentPosition: Int = 0
    private var pendingFlag = false
    val previewItems = LinkedList<GalleryItem>()
    val selectedItems = LinkedList<GalleryItem>()

    val isCropEnabled: Boolean
        get() = cropMode != 0

    val isPending: Boolean
        get() = pendingFlag

    val selectedCount: Int
        get() = selectedItems.size

    /**
     * Returns whether the item is selected afterwards, matching by equals. With maxCount 3 and
     * three items selected, a new item returns false, but one of those three returns true and is
     * not added twice.
     */
    fun selectItem(imageItem: GalleryItem): Boolean {
        if (selectedItems.contains(imageItem)) {
            return true
        }

        if (selectedItems.size >= maxCount) {
            return false
        }

        selectedItems.add(imageItem)
        return true
    }

    /**
     * Removing an item that isn't selected leaves the list unchanged.
     */
    fun unselectItem(imageItem: GalleryItem) {
        selectedItems.remove(imageItem)
    }

    fun isSelected(item: GalleryItem): Boolean = selectedItems.contains(item)

    /** The length range (ms) of the videos and songs listed; no builder option narrows it. */
    fun getMotionMinDuration(): Long = 0

    fun getMotionMaxDuration(): Long = Long.MAX_VALUE

    /**
     * Throws IllegalArgumentException on a bad crop setup. For example, Builder().setCropMode(1)
     * without setCropSize leaves 0x0 and throws; size 200x200 with MediaType.PICTURE and maxCount
     * 1 passes.
     */
    private fun validateCropOptions() {
        when (cropMode) {
            // crop modes that require a single picture with a non-zero crop size
            1, 2 -> {
                if (cropWidth == 0 || cropHeight == 0)
                    throw IllegalArgumentException("crop size can't be zero, but width:$cropWidth, height:$cropHeight be set")

                if (mediaType != MediaType.PICTURE) {
                    throw IllegalArgumentException("crop option can't be used to MediaType:$mediaType")
                }

                if (maxCount != 1) {
                    throw IllegalArgumentException("crop option only can be used to single picture mode")
                }
            }

            else -> {

            }
        }
    }

    /**
     * Unlike the other start methods, this one sets the open-camera extra to true, so fromIntent
     * later sets openCamera to true.
     */
    fun startGallery(activity: Activity, requestCode: Int) {
        validateCropOptions()

        val intent = Intent(activity, GalleryActivity::class.java)
        intent.putExtra("param_gallery_id", galleryId)
        intent.putExtra("param_open_camera", true)

        activity.startActivityForResult(intent, requestCode)
    }

    fun startGalleryNoCamera(activity: Activity, requestCode: Int) {
        validateCropOptions()

        val intent = Intent(activity, GalleryActivity::class.java)
        intent.putExtra("param_gallery_id", galleryId)

        activity.startActivityForResult(intent, requestCode)
    }

    /**
     * If the fragment has no activity, this returns before validating and launches nothing.
     * Otherwise the result goes to the fragment, not to its activity.
     */
    fun startGalleryFromFragment(fragment: Fragment, requestCode: Int) {
        val mActivity = fragment.activity ?: return

        validateCropOptions()

        val intent = Intent(mActivity, GalleryActivity::class.java)
        intent.putExtra("param_gallery_id", galleryId)

        fragment.startActivityForResult(intent, requestCode)
    }

    fun startCrop(activity: Activity, requestCode: Int) {
        validateCropOptions()

        val intent = Intent(activity, CropActivity::class.java)
        intent.putExtra("param_gallery_id", galleryId)

        activity.startActivityForResult(intent, requestCode)
    }

    fun startPreview(activity: Activity, requestCode: Int) {
        validateCropOptions()

        val intent = Intent(activity, PreviewActivity::class.java)
        intent.putExtra("param_gallery_id", galleryId)

        activity.startActivityForResult(intent, requestCode)
    }

    /**
     * The name comes from the id, so id 3 gives crop_3 in the external cache directory, and each
     * registered config gets its own file name.
     */
    fun getCropFile(context: Context) : File {
        return File(context.externalCacheDir, "crop_$galleryId")
    }

    /**
     * After this, fromIntent and fromBundle throw for this id.
     */
    fun release() {
        release(this)
    }

    fun clearSelectedItems() {
        selectedItems.clear()
    }


    companion object {
        /**
         * Keeps a strong reference to every built config, keyed by galleryId, until release.
         */
        private val instances = SparseArray<GalleryConfig>()
        private val idCounter = AtomicInteger()

        /**
         * A missing id extra defaults to 0. incrementAndGet makes the first id 1, so an Intent
         * without the extra finds nothing and throws.
         */
        fun fromIntent(intent: Intent): GalleryConfig {
            val galleryId = intent.getIntExtra("param_gallery_id", 0)
            val openCamera = intent.getBooleanExtra("param_open_camera", false)

            val gallery = instances[galleryId, null]
                    ?: throw IllegalArgumentException("illegal gallery invoke, Please use Gallery Builder")

            gallery.openCamera = openCamera
            return gallery
        }

        /**
         * Same lookup as fromIntent, reading the same keys from a Bundle.
         */
        fun fromBundle(intent: Bundle): GalleryConfig {
            val galleryId = intent.getInt("param_gallery_id", 0)
            val openCamera = intent.getBoolean("param_open_camera", false)

            val gallery = instances[galleryId, null]
                    ?: throw IllegalArgumentException("illegal gallery invoke, Please use Gallery Builder")

            gallery.openCamera = openCamera
            return gallery
        }

        fun release(gallery: GalleryConfig) {
            instances.remove(gallery.galleryId)
        }
    }

    /**
     * Its defaults differ from GalleryConfig's field initializers (crop size 0x0, minFileSize 0),
     * and build overwrites those fields, so a built config uses these defaults.
     */
    class Builder {

        private var maxCount: Int = 0
        private var cropWidth: Int = 0
        private var cropHeight: Int = 0
        private var cropMode: Int = 0
        private var mediaType: MediaType = MediaType.ALL
        private var quality: Int = 100
        private var minFileSize: Long = 0
        private var maxFileSize: Long = Long.MAX_VALUE

        fun setMaxCount(maxCount: Int): Builder {
            this.maxCount = maxCount
            return this
        }

        fun setCropSize(cropWidth: Int, cropHeight: Int): Builder {
            this.cropWidth = cropWidth
            this.cropHeight = cropHeight
            return this
        }

        fun setCropMode(cropMode: Int): Builder {
            this.cropMode = cropMode
            return this
        }

        fun setMediaType(type: MediaType): Builder {
            this.mediaType = type
            return this
        }

        fun setQuality(quality: Int): Builder {
            this.quality = quality
            return this
        }

        fun setFileSizeRange(minFileSize: Long, maxFileSize: Long): Builder {
            this.minFileSize = minFileSize
            this.maxFileSize = maxFileSize
            return this
        }

        fun build(): GalleryConfig {
            val gallery = GalleryConfig()
            gallery.maxCount = this.maxCount
            gallery.cropWidth = this.cropWidth
            gallery.cropHeight = this.cropHeight
            gallery.mediaType = this.mediaType
            gallery.cropMode = this.cropMode
            gallery.quality = this.quality
            gallery.minFileSize = this.minFileSize
            gallery.maxFileSize = this.maxFileSize
            // Every build registers a new instance, even one that is never started.
            gallery.galleryId = idCounter.incrementAndGet()
            instances.put(gallery.galleryId, gallery)
            return gallery
        }

        /**
         * Starts through startGalleryNoCamera, so the resolved config has openCamera false.
         */
        fun start(activity: Activity, requestCode: Int): GalleryConfig {
            val gallery = build()
            gallery.startGalleryNoCamera(activity, requestCode)
            return gallery
        }
    }
}
