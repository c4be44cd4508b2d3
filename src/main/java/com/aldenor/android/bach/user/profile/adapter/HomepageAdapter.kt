/*
 * Builds a homepage list that shows a user's pending uploads followed by their posted activities,
 * both held in one VibeListDataWrapper. Positions 0 to uploadItems.size - 1 are upload rows. The
 * remaining positions are activities, indexed after subtracting that size. Clicks on row controls
 * read the position and item back from view tags written at bind time and forward them to the
 * AlbumListView.Listener given to setListener. Upload holders are also stored by item id when
 * bound, so updateUploadItem can refresh one row's progress in place.
 */
package com.aldenor.android.bach.user.profile.adapter

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.support.v7.widget.RecyclerView
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import com.aldenor.android.bach.R
import com.aldenor.android.bach.common.utils.DisplayFormatter
import com.aldenor.android.bach.user.profile.section.AlbumListView
import com.aldenor.android.bach.user.profile.section.VibeListDataWrapper
import com.aldenor.android.common.thread.ThreadPools
import com.aldenor.android.common.widget.image.AsyncImageView
import com.aldenor.android.db.UploadItem
import com.aldenor.android.db.UserActivity
import com.aldenor.android.entities.RichText
import com.aldenor.android.entities.UrlInfo
import io.reactivex.v

/**
 * Adapter for users' Homepage
 * Display upload and activity items
 */
class HomepageAdapter(private val context: Context, private val isSelfHomepage: Boolean) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    // dataWrapper contains uploadItems and userActivities
    private var dataWrapper = VibeListDataWrapper()
    private val inflater: LayoutInflater = LayoutInflater.from(context)
    private var listener: AlbumListView.Listener? = null
    /**
     * Filled in onBindViewHolder with the upload item id as key. A recycled holder can stay stored
     * under an older id, which is why updateUploadItem checks the holder's current tag before
     * using it.
     */
    private val uploadHolders = android.support.v4.d.a<Long, UploadViewHolder>()

    companion object {
        private val VIEW_TYPE_APP = 0
        private val VIEW_TYPE_SOCIAL = 1
    }

    /**
     * Any view type other than VIEW_TYPE_APP gets the activity layout, which matches
     * getItemViewType returning only these two values.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder: RecyclerView.ViewHolder
        when (viewType) {
            VIEW_TYPE_APP -> {
                val rootView = inflater.inflate(R.layout.user_homepage_item_upload_status, parent, false)
                holder = UploadViewHolder(rootView)
            }
            else -> {
                val rootView = inflater.inflate(R.layout.user_homepage_item_activity, parent, false)
                holder = ActivityViewHolder(rootView)
            }
        }
        return holder
    }

    override fun getItemCount(): Int {
        // Example: 2 uploads and 3 activities give 5 rows, with uploads at positions 0 and 1 and
        // activities at 2 to 4.
        return dataWrapper.userActivities.size + dataWrapper.uploadItems.size
    }

    /**
     * Dispatch is on the holder's class, which onCreateViewHolder chose from getItemViewType for
     * this position.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when(holder) {
            is UploadViewHolder -> {
                // Upload rows use the adapter position directly as the index, which holds because
                // uploads always come first.
                val uploadItem = dataWrapper.uploadItems.get(position)
                uploadHolders.put(uploadItem.itemId, holder)
                holder.bind(uploadItem, position)
            }
            is ActivityViewHolder ->{
                val activityPosition = toActivityPosition(position)
                val activityInfo = dataWrapper.userActivities.get(activityPosition)
                holder.bind(activityInfo, position)
            }
        }
    }

    /**
     * Example: with 2 uploads, adapter position 3 becomes activity index 1.
     */
    private fun toActivityPosition(position: Int) = position - dataWrapper.uploadItems.size

    override fun getItemViewType(position: Int): Int {
        val uploadItemSize = dataWrapper.uploadItems.size
        // When there are no uploads the range is 0..-1, which is empty, so every position becomes
        // an activity row.
        if (position in 0..(uploadItemSize - 1)) {
            return VIEW_TYPE_APP
        }
        return VIEW_TYPE_SOCIAL
    }

    /**
     * Upload Item View Holder
     */
    inner class UploadViewHolder(view: View) : RecyclerView.ViewHolder(view), View.OnClickListener {
        private val cover: AsyncImageView = view.findViewById(R.id.user_aivCover)!!
        private val statusText: TextView = view.findViewById(R.id.user_tvUploadStatus)!!
        val retryButton: AsyncImageView = view.findViewById(R.id.user_aivRetry)!!
        private val deleteButton: AsyncImageView = view.findViewById(R.id.user_aivDelete)!!
        private val progressBar: ProgressBar = view.findViewById(R.id.user_pbUploadProgress)!!

        init {
            retryButton.setOnClickListener(this)
            deleteButton.setOnClickListener(this)
        }

        override fun onClick(view: View?) {
            view ?: return
            // Returns silently if bindUpload has not yet tagged this button, so a tap before
            // binding is ignored.
            val position = view.getTag(R.id.tag_position) as? Int ?: return
            val uploadItem = view.getTag(R.id.tag_data) as? UploadItem ?: return
            when (view.id) {
                R.id.user_aivRetry -> listener?.onUploadItemClick(uploadItem , position)
                R.id.user_aivDelete -> listener?.onUploadItemLongClick(uploadItem, position)
            }
        }

        fun bind(uploadItem: UploadItem, position: Int) {
            bindUpload(uploadItem, position, false)
        }

        /**
         * When progressOnly is true, only the tags, status text, button visibility and progress
         * bar change, and the cover is left as it is. updateUploadItem uses this so a progress
         * update does not reload the image.
         */
        fun bindUpload(uploadItem: UploadItem, position: Int, progressOnly: Boolean) {
            // Tags are rewritten on every bind because a recycled holder would otherwise report a
            // previous item's position and data on click.
            retryButton.setTag(R.id.tag_position, position)
            retryButton.setTag(R.id.tag_data, uploadItem)
            deleteButton.setTag(R.id.tag_position, position)
            deleteButton.setTag(R.id.tag_data, uploadItem)

            // 2 and 3 are shown as still uploading, anything else as failed
            when (uploadItem.progress) {
                2 -> {
                    statusText.setText(R.string.uploading)
                    retryButton.visibility = View.INVISIBLE
                    deleteButton.visibility = View.INVISIBLE
                }
                3 -> {
                    statusText.setText(R.string.uploading)
                    retryButton.visibility = View.INVISIBLE
                    deleteButton.visibility = View.INVISIBLE
                }
                else -> {
                    statusText.setText(R.string.upload_failed)
                    retryButton.visibility = View.VISIBLE
                    deleteButton.visibility = View.VISIBLE
                }
            }
            val progress = uploadItem.createTime
            progressBar.progress = progress.toInt()

            when (progressOnly) {
                false -> {
                    // 1: show the file itself, 2: show a frame extracted from the file
                    when (uploadItem.state) {
                        1 -> {
                            uploadItem.file?.let { cover.setUrl(Uri.fromFile(it).toString()) }
                        }
                        2 -> {
                            if (uploadItem.file != null) {
                                // The frame comes from ThumbnailExtractor and is shown when ready.
                                // If the extractor returns null because the file is missing,
                                // RxJava 2 reports that as an error, so it is only logged and the
                                // cover keeps its earlier image.
                                io.reactivex.Observable.just(uploadItem.file!!)
                                        .subscribeOn(ThreadPools.limitScheduler)
                                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                                        .map(ThumbnailExtractor)
                                        .subscribe(object : v<Bitmap?> {
                                            override fun onNext(t: Bitmap) {
                                                cover.setImageBitmap(t)
                                            }

                                            override fun onError(e: Throwable) {
                                                android.util.Log.w("HomepageAdapter", e)
                                            }

                                            override fun onComplete() {
                                            }

                                            override fun onSubscribe(d: io.reactivex.disposables.Disposable) {
                                            }
                                        })
                            }
                        }
                        else -> {
                        }
                    }
                }
                true -> {
                }
            }
        }
    }

    /**
     * Activity(Media) View Holder
     */
    inner class ActivityViewHolder(view: View) : RecyclerView.ViewHolder(view), View.OnClickListener {
        private val avatar: AsyncImageView = view.findViewById(R.id.user_aivAvatar)!!
        private val title: TextView = view.findViewById(R.id.user_tvTitle)!!
        private val cover: AsyncImageView = view.findViewById(R.id.user_aivCover)!!
        private val videoTag: AsyncImageView = view.findViewById(R.id.user_aivVideoTag)!!
        private val share: AsyncImageView = view.findViewById(R.id.user_aivShare)!!
        private val createTime: TextView = view.findViewById(R.id.user_tvCreateTime)!!
        private val more: AsyncImageView = view.findViewById(R.id.user_aivMore)!!

        init {
            share.setOnClickListener(this)
            more.setOnClickListener(this)
            videoTag.setOnClickListener(this)
            cover.setOnClickListener(this)
        }
        /**
         * set relative tags on views for this user activity
         */
        private fun setViewTags(view: View, position: Int, activityInfo: UserActivity, holder: ActivityViewHolder) {
            view.setTag(R.id.tag_position, position)
            view.setTag(R.id.tag_data, activityInfo)
            view.setTag(R.id.tag_view_holder, holder)
        }

        fun bind(activityInfo: UserActivity, position: Int) {
            setViewTags(share, position, activityInfo, this)
            setViewTags(more, position, activityInfo, this)
            setViewTags(videoTag, position, activityInfo, this)
            setViewTags(cover, position, activityInfo, this)
            val avatarUrl = activityInfo.user.avatarUrl.getImgUrl(avatar)
            avatar.setUrl(avatarUrl)

            // The clickable spans built here forward taps to the listener. LinkMovementMethod on
            // the next line is what lets the TextView deliver those taps.
            val titleText = DisplayFormatter.buildRichText(activityInfo.richTexts,
                    object : DisplayFormatter.OnRichTextClickListener {
                        override fun onRichTextClick(richText: RichText) {
                            listener?.onRichTextClick(richText)
                        }
                    })
            title.movementMethod = LinkMovementMethod.getInstance()
            title.setText(titleText)

            // The cover uses the first video's poster, else the first image, else setUrl is not
            // called. For example, one video and two images show the video poster.
            var coverSrc: UrlInfo? = null
            if (activityInfo.videoInfos.isNotEmpty()) {
                val urlInfo: UrlInfo = activityInfo.videoInfos[0].posterUri
                coverSrc = urlInfo
            } else if (activityInfo.urlInfos.isNotEmpty()) {
                coverSrc = activityInfo.urlInfos[0]
            }
            coverSrc?.run {
                cover.setUrl(this.originImgUrl)
            }

            cover.visibility = View.VISIBLE

            // When the activity has no videos, the video badge is hidden but keeps its layout
            // space.
            if (activityInfo.videoInfos.isEmpty()) {
                videoTag.visibility = View.INVISIBLE
            } else {
                videoTag.visibility = View.VISIBLE
            }
            // Only the owner's own homepage shows the more button, whose click goes to
            // onActivityDelete.
            more.visibility = if (isSelfHomepage) View.VISIBLE else View.INVISIBLE
            val displayTime = activityInfo.timestamp
            // timeFormat
            createTime.text = DisplayFormatter.getTimeAgo(displayTime, context)
        }

        override fun onClick(view: View?) {
            view ?: return
            val position = view.getTag(R.id.tag_position) as? Int ?: return
            val activityInfo = view.getTag(R.id.tag_data) as? UserActivity ?: return
            // The cover and the video badge both open the activity through onActivityClick.
            when (view.id) {
                R.id.user_aivMore -> listener?.onActivityDelete(activityInfo, position)
                R.id.user_aivCover -> listener?.onActivityClick(activityInfo, position)
                R.id.user_aivVideoTag -> listener?.onActivityClick(activityInfo, position)
                R.id.user_aivShare -> listener?.onActivityRetry(activityInfo, position)
            }
        }
    }

    /**
     * DataWrapper set data for this Adapter
     * Decides the content/status display
     */
    fun setDataWrapper(dataWrapper: VibeListDataWrapper) {
        // The wrapper is stored, not copied. Every row is redrawn, since a change in the upload
        // count shifts the position of every activity row.
        this.dataWrapper = dataWrapper
        notifyDataSetChanged()
    }

    /**
     * Update Listeners from outside
     */
    fun setListener(listener: AlbumListView.Listener) {
        // Holders read this field at click time, so a listener set after binding still gets
        // clicks. While none is set, clicks do nothing.
        this.listener = listener
    }

    fun updateUploadItem(uploadItem: UploadItem) {
        // Does nothing if no holder was bound for this id, or if that holder now shows a different
        // item.
        with(uploadHolders.get(uploadItem.itemId)) {
            if (this != null && (retryButton.getTag(R.id.tag_data) as? UploadItem)?.itemId == uploadItem.itemId) {
                // Uses the position saved at the last bind and rebinds progress only, without
                // notifying RecyclerView of a change.
                val position = retryButton.getTag(R.id.tag_position)
                when (position) {
                    is Int -> {
                        bindUpload(uploadItem, position, true)
                    }
                }
            }
        }
    }

}
