/*
 * Lists lyric font styles, each tied to a font file tracked as a Media record, and lets the user
 * pick one. Binding stores position, style, holder and vid as view tags and registers the holder
 * under the vid, so a download result can find and rebind the right cell and a click can read its
 * data without adapter lookups. Position 0 needs no download; other positions start a download or
 * are ignored when clicked, depending on media status, and reach LyricsFontListener only when the
 * status lets them through. showHint keeps at most one check mark visible through a weak
 * reference.
 */
package com.aldenor.android.bach.share.fragment

import android.animation.Animator
import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.PointF
import android.support.v4.util.ArrayMap
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieProperty
import com.airbnb.lottie.model.KeyPath
import com.aldenor.android.bach.R
import com.aldenor.android.bach.device.DownloadManager as FileDownloader
import com.airbnb.lottie.a
import com.airbnb.lottie.b
import com.aldenor.android.bach.device.result.MediaResult
import com.aldenor.android.common.widget.image.AsyncImageView
import com.aldenor.android.db.Media
import com.aldenor.android.entities.share.LyricsPosterFontStyle
import com.bytedance.apm.agent.instrumentation.ClickInstrumentation
import java.lang.ref.WeakReference

class LyricsFontAdapter(
    private val context: Context,
    private var fonts: List<LyricsPosterFontStyle>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var listener: LyricsFontListener? = null
    /**
     * Position drawn with a check mark on bind; only setFonts changes it.
     */
    private var selectedIndex: Int = 0
    private var hintView: WeakReference<View>? = null

    /**
     * Maps a media vid to the holder that last bound it; entries are never removed, so one may
     * point at a holder since recycled for another font.
     */
    private val holderMap: ArrayMap<String, FontViewHolder> =
        ArrayMap()

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) =
        bindFontHolder(holder as FontViewHolder, position)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        createFontHolder(parent, viewType)

    fun createFontHolder(parent: ViewGroup, viewType: Int): FontViewHolder {
        val view =
            LayoutInflater.from(context).inflate(R.layout.share_item_lyrics_font, parent, false)
        return FontViewHolder(view)
    }

    override fun getItemCount(): Int = fonts.size

    fun bindFontHolder(holder: FontViewHolder, position: Int) {
        val item = fonts[position]
        // Fetches or creates the Media record for the font's URL so the cell reflects its current
        // status and progress; a normal bind never plays the done animation.
        val vid = FileDownloader.getOrCreateMediaByUrl(item.fontResource.originUrl, 4)

        holder.bind(vid, item, position, false)
        holderMap[vid.vid] = holder
    }

    /**
     * Hides the previously tracked check mark before showing and tracking the new one, so one is
     * visible at a time.
     */
    fun showHint(hintView: View) {
        this.hintView?.get()?.visibility = View.INVISIBLE
        this.hintView = WeakReference(hintView)
        hintView.visibility = View.VISIBLE
    }

    fun setFonts(fonts: List<LyricsPosterFontStyle>, selectedIndex: Int) {
        this.fonts = fonts
        this.selectedIndex = selectedIndex
        notifyDataSetChanged()
    }

    fun setListener(listener: LyricsFontListener) {
        this.listener = listener
    }

    /**
     * Returns false when no holder currently shows that vid or its tags are missing; otherwise
     * rebinds with the result's media and play set, which can run the done animation.
     */
    fun onDownloadEvent(result: MediaResult): Boolean {
        val holder = findHolderByVid(result.media.vid) ?: return false
        val position = holder.itemView.getTag(R.id.tag_position) as? Int ?: return false
        val data = holder.itemView.getTag(R.id.tag_data) as? LyricsPosterFontStyle ?: return false
        holder.bind(result.media, data, position, true)
        return true
    }

    private fun findHolderByVid(vid: String): FontViewHolder? {
        val assumedHolder = holderMap[vid] ?: return null
        val holderTag = assumedHolder.itemView.getTag(R.id.tag_vid)
        // The tag check rejects a stale map entry: a holder recycled for another font carries a
        // different vid tag, so it is not rebound with the wrong media.
        return if (holderTag is String && holderTag == vid) return assumedHolder else null
    }

    inner class FontViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView), View.OnClickListener {
        private val cover: AsyncImageView = itemView.findViewById(R.id.aivCover)!!
        private val checkHint: View = itemView.findViewById(R.id.viewCheckHint)!!
        private val progressView: LottieAnimationView = itemView.findViewById(R.id.share_lavProgress)!!
        val doneView: LottieAnimationView = itemView.findViewById(R.id.share_lavDone)!!
        private val notDownloadHint: View = itemView.findViewById(R.id.share_viewNotDownloadHint)!!

        init {
            itemView.setOnClickListener(this)
            progressView.setAnimation("anim_download_progress.json")
            doneView.setAnimation("anim_download_done.json")
        }

        fun bind(media: Media, fontStyle: LyricsPosterFontStyle, position: Int, play: Boolean) {
            // onClick and onDownloadEvent read these tags back, so every bind must set them.
            itemView.setTag(R.id.tag_position, position)
            itemView.setTag(R.id.tag_data, fontStyle)
            itemView.setTag(R.id.tag_view_holder, this)
            itemView.setTag(R.id.tag_vid, media.vid)

            cover.setUrl(fontStyle.coverImage.getImgUrl())
            if (position == selectedIndex) {
                showHint(checkHint)
            } else {
                checkHint.visibility = View.INVISIBLE
            }

            // Position 0 never shows download indicators; other cells show the not-downloaded hint
            // and progress until status is 3, then hide them.
            if (position == 0) {
                doneView.visibility = View.INVISIBLE
                progressView.visibility = View.INVISIBLE
                notDownloadHint.visibility = View.INVISIBLE
            } else if (media.status != 3) {
                notDownloadHint.visibility = View.VISIBLE
                progressView.visibility = View.VISIBLE
                doneView.visibility = View.INVISIBLE
            } else {
                progressView.visibility = View.INVISIBLE
                notDownloadHint.visibility = View.GONE
                // With play set, once the done animation ends the view fades from alpha 1 to 0
                // over 1000 ms after a 1000 ms delay, then is hidden and reset to alpha 1 so its
                // next showing starts opaque.
                if (play) {
                    doneView.visibility = View.VISIBLE
                    doneView.b()
                    doneView.a(object : Animator.AnimatorListener {
                        override fun onAnimationRepeat(animation: Animator) = Unit
                        override fun onAnimationEnd(animation: Animator) {
                            val anim = ObjectAnimator.ofFloat(doneView, "alpha", 1f, 0f)
                            anim.duration = 1000
                            anim.addListener(object : Animator.AnimatorListener {
                                override fun onAnimationRepeat(animation: Animator) = Unit
                                override fun onAnimationEnd(animation: Animator) {
                                    doneView.visibility = View.INVISIBLE
                                    doneView.alpha = 1f
                                }

                                override fun onAnimationCancel(animation: Animator) = Unit
                                override fun onAnimationStart(animation: Animator) = Unit
                            })
                            anim.startDelay = 1000
                            anim.start()
                        }

                        override fun onAnimationCancel(animation: Animator) = Unit
                        override fun onAnimationStart(animation: Animator) = Unit
                    })
                } else {
                    doneView.visibility = View.INVISIBLE
                }
            }

            // Shifts the Lottie layer under key path Progress vertically by minus the progress, so
            // progress 40 places it at (0, -40); applied only when progress is at least 0.
            if (position != 0 && media.progress >= 0) {
                progressView.addValueCallback(
                    KeyPath("Progress"),
                    LottieProperty.TRANSFORM_POSITION,
                    com.airbnb.lottie.e.c(PointF(0f, -media.progress.toFloat())))
            }
        }

        override fun onClick(v: View?) {
            ClickInstrumentation.onClick(v)
            // Reads state from the tags set in bind and returns silently if any tag is missing or
            // of the wrong type.
            val position = v?.getTag(R.id.tag_position) as? Int ?: return
            val fontStyle = v.getTag(R.id.tag_data) as? LyricsPosterFontStyle ?: return
            val holder = v.getTag(R.id.tag_view_holder) as? FontViewHolder ?: return

            if (position != 0) {
                val media = FileDownloader.getOrCreateMediaByUrl(
                    fontStyle.fontResource.originUrl,
                    4
                )
                // Statuses 1 and 2 ignore the click; 0 and 4 start a download without selecting;
                // any other status falls through to selection.
                when (media.status) {
                    1, 2 -> return
                    4 -> {
                        FileDownloader.downloadUrl(
                            context,
                            fontStyle.fontResource.originUrl,
                            4
                        )
                        return
                    }
                    0 -> {
                        FileDownloader.downloadUrl(
                            context,
                            fontStyle.fontResource.originUrl,
                            4
                        )
                        return
                    }
                }
            }

            // Reached for position 0 or any status not handled above; marks this cell and reports
            // the choice.
            showHint(holder.checkHint)
            listener?.onFontSelected(position, fontStyle)
        }
    }

    interface LyricsFontListener {
        fun onFontSelected(position: Int, fontStyle: LyricsPosterFontStyle)
    }
}
