/*
 * The crop takes the largest centred region with the target's aspect ratio, then scales it to the
 * exact crop size. With no selected item, or a stream that cannot be opened or decoded, it returns
 * RESULT_CANCELED. Otherwise the crop file replaces the selection and the gallery id goes back to
 * the caller.
 */
package com.aldenor.android.gallery

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import com.aldenor.android.gallery.entity.GalleryItem

/**
 * Crops the selected picture to the config's crop size (centred, scaled to fill), writes it to the
 * config's crop file and makes that file the selection.
 */
class CropActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val config = GalleryConfig.fromIntent(intent)
        val source = config.selectedItems.firstOrNull()?.let { item ->
            contentResolver.openInputStream(item.uri)?.use { BitmapFactory.decodeStream(it) }
        }
        if (source == null) {
            setResult(RESULT_CANCELED)
            finish()
            return
        }
        // For a 400×200 picture and a 100×100 crop, scale is max(0.25, 0.5) = 0.5, so w and h are
        // 200 and the cut starts at x 100, y 0 before being shrunk to 100×100. A smaller source is
        // enlarged instead. The minOf calls keep rounding from reaching past the source's edge.
        val scale = maxOf(config.cropWidth.toFloat() / source.width, config.cropHeight.toFloat() / source.height)
        val w = minOf(source.width, Math.round(config.cropWidth / scale))
        val h = minOf(source.height, Math.round(config.cropHeight / scale))
        val cut = Bitmap.createBitmap(source, (source.width - w) / 2, (source.height - h) / 2, w, h)
        val cropped = Bitmap.createScaledBitmap(cut, config.cropWidth, config.cropHeight, true)
        val file = config.getCropFile(this)
        file.outputStream().use { cropped.compress(Bitmap.CompressFormat.JPEG, config.quality, it) }
        config.clearSelectedItems()
        config.selectItem(GalleryItem(Uri.fromFile(file)))
        setResult(RESULT_OK, Intent().putExtra("param_gallery_id", config.galleryId))
        finish()
    }
}
