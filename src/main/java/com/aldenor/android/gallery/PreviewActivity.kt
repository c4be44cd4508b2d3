package com.aldenor.android.gallery

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.ImageView

/** Shows the first selected picture; leaving hands the selection back unchanged. */
class PreviewActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val config = GalleryConfig.fromIntent(intent)
        val image = ImageView(this)
        config.selectedItems.firstOrNull()?.let { image.setImageURI(it.uri) }
        setContentView(image)
        setResult(RESULT_OK, Intent().putExtra("param_gallery_id", config.galleryId))
    }
}
