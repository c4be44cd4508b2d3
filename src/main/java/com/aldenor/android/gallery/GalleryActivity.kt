package com.aldenor.android.gallery

import android.app.Activity
import android.content.ContentUris
import android.content.Intent
import android.os.Bundle
import android.provider.MediaStore
import android.widget.ArrayAdapter
import android.widget.ListView
import com.aldenor.android.gallery.entity.GalleryItem

/**
 * Lists the device's pictures or videos (newest first); a tap selects one. Once maxCount are
 * selected the picks are cropped first when the config asks for it, then handed back.
 */
class GalleryActivity : Activity() {
    private lateinit var config: GalleryConfig

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        config = GalleryConfig.fromIntent(intent)
        val source = if (config.mediaType == MediaType.VIDEO) MediaStore.Video.Media.EXTERNAL_CONTENT_URI
            else MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        val items = ArrayList<GalleryItem>()
        val names = ArrayList<String>()
        contentResolver.query(source, arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME),
            null, null, MediaStore.MediaColumns.DATE_ADDED + " DESC")?.use {
            while (it.moveToNext()) {
                items.add(GalleryItem(ContentUris.withAppendedId(source, it.getLong(0))))
                names.add(it.getString(1) ?: "")
            }
        }
        val list = ListView(this)
        list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, names)
        list.setOnItemClickListener { _, _, position, _ ->
            config.selectItem(items[position])
            if (config.selectedCount < config.maxCount) return@setOnItemClickListener
            if (config.isCropEnabled) config.startCrop(this, REQ_CROP) else finishWithResult(RESULT_OK)
        }
        setContentView(list)
    }

    private fun finishWithResult(resultCode: Int) {
        setResult(resultCode, Intent().putExtra("param_gallery_id", config.galleryId))
        finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQ_CROP && resultCode == RESULT_OK) finishWithResult(RESULT_OK)
        else if (requestCode == REQ_CROP) config.clearSelectedItems()
        else super.onActivityResult(requestCode, resultCode, data)
    }

    companion object {
        private const val REQ_CROP = 1
    }
}
