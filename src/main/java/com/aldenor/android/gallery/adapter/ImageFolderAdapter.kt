/*
 * Backs a list of albums. setFolders copies the given albums and refreshes the list. getView binds
 * each album's name, a count string picked by media type, its cover and a check mark on
 * selectedPosition. Rows are inflated once, and their views are found once into a ViewHolder
 * stored in the row's tag.
 */
package com.aldenor.android.gallery.adapter

import android.app.Activity
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.aldenor.android.common.widget.image.AsyncImageView
import com.aldenor.android.gallery.MediaType
import com.aldenor.android.gallery.R
import com.aldenor.android.gallery.entity.Album
import java.io.File

class ImageFolderAdapter(mActivity: Activity, type: MediaType) : BaseAdapter() {

    private val activity = mActivity
    private val mediaType = type
    private val folders = ArrayList<Album>()
    private val countStringRes : Int

    /**
     * Index of the row that shows the check mark. Setting it doesn't refresh the list; rows change
     * when they are next bound.
     */
    var selectedPosition = 0

    init {
        // Chosen once per adapter; getView formats the chosen string with album.count as its
        // argument.
        countStringRes = when (mediaType) {
            MediaType.PICTURE -> R.string.ip_folder_image_count
            MediaType.VIDEO -> R.string.ip_folder_video_count
            MediaType.AUDIO -> R.string.ip_folder_audio_count
            MediaType.ALL -> R.string.ip_folder_media_count
        }
    }

    override fun getItem(position: Int): Album {
        return getAlbum(position)
    }

    /**
     * Copies the elements, so later changes to the caller's list don't reach the adapter until
     * setFolders is called again.
     */
    fun setFolders(folders: List<Album>) {
        this.folders.clear()
        this.folders.addAll(folders)

        this.notifyDataSetChanged()
    }

    override fun getCount(): Int = folders.size

    fun getAlbum(position: Int): Album {
        return folders[position]
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: inflateItemView(parent)
        // The cast holds because inflateItemView sets the tag on every row it creates, and
        // recycled rows come from there.
        val holder = view.tag as ViewHolder
        val album = getAlbum(position)
        val context = parent.context

        holder.folderName.text = album.getDisplayName(context)
        holder.imageCount.text = activity.getString(countStringRes, album.count)

        // Only albums that have a cover get an image, loaded from a file Uri built from coverPath.
        if (!album.hasNoCover) {
            holder.cover.setImageURI(Uri.fromFile(File(album.coverPath)))
        }

        // Both branches set visibility because a recycled row may still carry the state of another
        // position.
        if (selectedPosition == position) {
            holder.checkIcon.visibility = View.VISIBLE
        }
        else {
            holder.checkIcon.visibility = View.INVISIBLE
        }

        return view
    }

    private fun inflateItemView(group: ViewGroup): View {
        val inflater = LayoutInflater.from(group.context)
        // attachToRoot is false because the AdapterView adds the row itself.
        val view = inflater.inflate(R.layout.adapter_folder_list_item, group, false)
        view.tag = ViewHolder(view)
        return view
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    private inner class ViewHolder(view: View) {
        /**
         * Each !! throws if the row layout lacks that id.
         */
        val cover: AsyncImageView = view.findViewById<AsyncImageView>(R.id.iv_cover)!!
        val folderName: TextView = view.findViewById<TextView>(R.id.tv_folder_name)!!
        val imageCount: TextView = view.findViewById<TextView>(R.id.tv_image_count)!!
        val checkIcon: ImageView = view.findViewById<ImageView>(R.id.iv_folder_check)!!
    }
}
