/*
 * The items are copied into a new list, so GalleryActivity clearing previewItems on return leaves
 * the pager untouched. RESULT_OK is set at the start, so every way of leaving returns OK with the
 * gallery id.
 */
package com.aldenor.android.gallery

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.view.ViewPager
import com.aldenor.android.gallery.adapter.PreviewPagerAdapter

/**
 * Pages through the media the gallery handed over (its folder when previewing from the grid, else the
 * selection), starting at the config's current position; leaving hands the selection back.
 */
class PreviewActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val config = GalleryConfig.fromIntent(intent)
        val adapter = PreviewPagerAdapter(this, config.mediaType)
        adapter.setImages(ArrayList(if (config.previewItems.isEmpty()) config.selectedItems else config.previewItems))
        val pager = ViewPager(this)
        pager.adapter = adapter
        pager.currentItem = config.currentPosition
        setContentView(pager)
        setResult(RESULT_OK, Intent().putExtra("param_gallery_id", config.galleryId))
    }
}
