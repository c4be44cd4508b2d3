/*
 * The config read from the intent holds the selection and preview lists. The grid adapter and the
 * preview and crop screens all work on it, and results go back carrying only its gallery id.
 * Loading goes through load, folders first: when they arrive the first folder is shown, and each
 * folder shown starts a new media query whose result replaces the grid.
 */
package com.aldenor.android.gallery

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.aldenor.android.gallery.adapter.GalleryAdapter
import com.aldenor.android.gallery.adapter.ImageFolderAdapter
import com.aldenor.android.gallery.entity.GalleryItem
import com.aldenor.android.gallery.loader.AlbumLoader
import com.aldenor.android.gallery.loader.ImageItemSource
import com.aldenor.android.gallery.loader.MediaItemLoader
import com.aldenor.android.gallery.loader.VideoItemSource
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

/**
 * The picker: the device's folders of the config's media type (all media first), the chosen folder's
 * media in a grid, and a done button. With one pick allowed a tap picks; with more, the check marks pick
 * (up to maxCount) and a tap previews the folder. The picks are cropped first when the config asks.
 */
class GalleryActivity : Activity(), GalleryAdapter.AdapterListener {
    private lateinit var config: GalleryConfig
    private lateinit var folderAdapter: ImageFolderAdapter
    private lateinit var adapter: GalleryAdapter
    private lateinit var done: TextView
    private val disposables = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        config = GalleryConfig.fromIntent(intent)
        // Set before anything else, so leaving by back still returns RESULT_CANCELED with the
        // gallery id.
        setResult(RESULT_CANCELED, resultData())
        adapter = GalleryAdapter(config.mediaType)
        adapter.setGallery(config)
        adapter.setMaxCount(config.maxCount)
        adapter.setListener(this)
        folderAdapter = ImageFolderAdapter(this, config.mediaType)
        val folders = ListView(this)
        folders.adapter = folderAdapter
        folders.setOnItemClickListener { _, _, position, _ -> showAlbum(position) }
        val grid = RecyclerView(this)
        grid.layoutManager = GridLayoutManager(this, 4)
        grid.adapter = adapter
        done = TextView(this)
        done.id = R.id.tvDone
        done.setOnClickListener { pickDone() }
        updateDone()
        val root = LinearLayout(this)
        root.orientation = LinearLayout.VERTICAL
        root.addView(done)
        // The weights split the height below the done button into one part folders and two parts
        // grid.
        root.addView(folders, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        root.addView(grid, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 2f))
        setContentView(root)
        load(AlbumLoader(config)) {
            folderAdapter.setFolders(it)
            if (it.isNotEmpty()) showAlbum(0)
        }
    }

    private fun showAlbum(position: Int) {
        folderAdapter.selectedPosition = position
        folderAdapter.notifyDataSetChanged()
        val album = folderAdapter.getAlbum(position)
        config.album = album
        val now = System.currentTimeMillis()
        // ALL and PICTURE both fall to the image source; the current time is passed to every
        // source.
        val source = when (config.mediaType) {
            MediaType.VIDEO -> VideoItemSource(album.bucketId, now, config)
            MediaType.AUDIO -> MediaItemLoader(album.bucketId, now, config)
            else -> ImageItemSource(album.bucketId, now)
        }
        load(source) { adapter.setImages(it) }
    }

    private fun <T> load(source: Observable<T>, onLoaded: (T) -> Unit) {
        // Queries run on the io scheduler and results arrive on the main thread; an error is
        // dropped, leaving the lists as they were. Each subscription joins disposables so that
        // onDestroy can cut off results that arrive late.
        disposables.add(source.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe({ onLoaded(it) }, { }))
    }

    override fun onItemClick(view: View, item: GalleryItem, position: Int) {
        // With at most one pick allowed, the tapped item replaces the selection and the picker
        // finishes at once, going through the crop first when it is enabled.
        if (config.maxCount <= 1) {
            config.clearSelectedItems()
            config.selectItem(item)
            pickDone()
        } else {
            // The whole grid is copied so that the preview pages through the current folder,
            // starting at the tapped item.
            config.previewItems.clear()
            config.previewItems.addAll(adapter.getImages())
            config.currentPosition = position
            config.startPreview(this, REQ_PREVIEW)
        }
    }

    override fun onItemCheck(item: GalleryItem, position: Int, isCheck: Boolean): Boolean {
        // Returns selectItem's answer for a check and false for an uncheck, and refreshes the done
        // count either way.
        val checked = if (isCheck) config.selectItem(item) else { config.unselectItem(item); false }
        updateDone()
        return checked
    }

    override fun onCameraClick() {
    }

    private fun updateDone() {
        done.text = getString(R.string.gallery_done, config.selectedCount, config.maxCount)
    }

    private fun pickDone() {
        // Does nothing while the selection is empty.
        if (config.selectedCount == 0) return
        if (config.isCropEnabled) config.startCrop(this, REQ_CROP) else finishWithResult(RESULT_OK)
    }

    private fun resultData() = Intent().putExtra("param_gallery_id", config.galleryId)

    private fun finishWithResult(resultCode: Int) {
        setResult(resultCode, resultData())
        finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            // A cancelled or failed crop clears the selection, so the user picks again from
            // nothing; a finished crop closes the picker with RESULT_OK.
            REQ_CROP -> if (resultCode == RESULT_OK) finishWithResult(RESULT_OK) else config.clearSelectedItems()
            REQ_PREVIEW -> {
                // Clearing previewItems makes a later preview without a grid tap fall back to the
                // selection; the grid and the count are redrawn to match the config.
                config.previewItems.clear()
                adapter.notifyDataSetChanged()
                updateDone()
            }
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onDestroy() {
        disposables.dispose()
        super.onDestroy()
    }

    companion object {
        private const val REQ_CROP = 1
        private const val REQ_PREVIEW = 2
    }
}
