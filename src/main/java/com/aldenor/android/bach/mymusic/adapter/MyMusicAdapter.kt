/*
 * Drives the my-music list. It shows a fixed run of header rows from infoItems, followed by either
 * one row per playlist or a single empty-playlist row. getItemViewType maps a position to a type
 * by checking infoItems first and then playlists. onCreateViewHolder inflates the matching layout,
 * and onBindViewHolder fills it from the same two lists, so all three must agree on the index
 * arithmetic. Every holder reports clicks to the shared MyMusicListener, reading the row's data
 * back from the view tag that binding stored, while swipeLayout and defaultPlaylist are adapter
 * state shared by the playlist rows.
 */
package com.aldenor.android.bach.mymusic.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.aldenor.android.account.AccountManager
import com.aldenor.android.bach.R
import com.aldenor.android.bach.mymusic.stats.TypeCount
import com.aldenor.android.common.extensions.setVisible
import com.aldenor.android.common.widget.image.AsyncImageView
import com.aldenor.android.db.PlaylistEntity
import com.bytedance.apm.agent.instrumentation.ClickInstrumentation
import com.daimajia.swipe.SwipeLayout

// View types: 0 saved, 1 recently played, 2 downloads, 3 playlist header,
// 4 empty playlist row, 5 playlist row, 6 profile, 7 invisible spacer
class MyMusicAdapter(private val context: Context, private var listener: MyMusicListener?) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * The playlist row whose swipe menu last finished opening. The swipe listener in
     * PlaylistViewHolder uses it to close that row when a different row starts to open.
     */
    private var swipeLayout: SwipeLayout? = null

    private val inflater: LayoutInflater
    /**
     * Header rows in display order. Each TypeCount's type picks the view type, and its count is
     * the number shown in brackets. updateData replaces the whole list.
     */
    private val infoItems = ArrayList<TypeCount>()
    /**
     * Playlists shown after the header rows; the entry at index i appears at adapter position
     * infoItems.size + i.
     */
    private val playlists = ArrayList<PlaylistEntity>()

    /**
     * The playlist picked for deletion. A tap on a row's delete area sets it before
     * onDeletePlaylist fires, so the listener can fetch it with getPlaylist. It starts as a blank
     * PlaylistEntity.
     */
    private var defaultPlaylist = PlaylistEntity()

    init {
        // Default order until updateData: profile, spacer, downloads, recently played, saved,
        // playlist header, so playlist rows begin at position 6.
        infoItems.add(TypeCount(6, 0))
        infoItems.add(TypeCount(7, 0))
        infoItems.add(TypeCount(2, 0))
        infoItems.add(TypeCount(1, 0))
        infoItems.add(TypeCount(0, 0))
        infoItems.add(TypeCount(3, 0))
        inflater = LayoutInflater.from(this.context)
    }

    fun getPlaylist(): PlaylistEntity {
        return defaultPlaylist
    }

    fun setPlaylist(playlist: PlaylistEntity) {
        this.defaultPlaylist = playlist
    }

    /**
     * Types 3 to 7 get their own layouts; every other type, including 0, 1 and 2, falls through to
     * the shared info-row layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        when (viewType) {
            3 -> {
                val view = inflater.inflate(R.layout.list_my_music_playlist, parent, false)
                return PlusPlaylistViewHolder(view)
            }
            4 -> {
                val view = inflater.inflate(R.layout.list_my_music_playlist_empty, parent, false)
                return CreateViewHolder(view)
            }
            5 -> {
                val view = inflater.inflate(R.layout.list_my_music_playlist_item, parent, false)
                return PlaylistViewHolder(view)
            }
            6 -> {
                val view = inflater.inflate(R.layout.layout_my_music_profile, parent, false)
                return UserViewHolder(view)
            }
            7 -> {
                val view = inflater.inflate(R.layout.list_my_music_holder_item, parent, false)
                return HiddenViewHolder(view)
            }
        }
        val view = inflater.inflate(R.layout.list_my_music_item, parent, false)
        return InfoViewHolder(view)
    }

    /**
     * An empty playlist list still takes one position, for the create-playlist row. Example: with
     * six header rows, no playlists gives 7 items and three playlists give 9.
     */
    override fun getItemCount(): Int {
        if (playlists.isEmpty()) {
            return infoItems.size + 1
        } else {
            return infoItems.size + playlists.size
        }
    }

    /**
     * Positions inside infoItems return that entry's own type. Beyond them the type is 4 when
     * there are no playlists and 5 otherwise. Example: with six header rows and three playlists,
     * position 7 returns 5 and is bound to playlist index 1.
     */
    override fun getItemViewType(position: Int): Int {
        if (position < infoItems.size) {
            val item = infoItems[position]
            return item.type
        } else {
            if (playlists.isEmpty()) {
                return 4
            }
            return 5
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is InfoViewHolder) {
            val item = infoItems[position]
            val infoHolder = holder
            var icon = 0
            var title = 0

            // Only types 0, 1 and 2 choose an icon and title here.
            when (item.type) {
                1 -> {
                    icon = R.drawable.me_recently_played_icon
                    title = R.string.mymusic_recent_play_text
                }
                2 -> {
                    icon = R.drawable.me_download_icon
                    title = R.string.mymusic_download_text
                }
                0 -> {
                    icon = R.drawable.me_collect_icon
                    title = R.string.mymusic_collect_text
                }
            }
            infoHolder.icon.setImageResource(icon)
            infoHolder.label.setText(title)
            // The count is shown in brackets, so a count of 12 becomes "(12)".
            infoHolder.count.text = "(" + item.count + ")"
            // InfoViewHolder.onClick reads this tag back and passes it to onInfoItemClick.
            infoHolder.itemView.tag = item
        } else if (holder is UserViewHolder) {

            val loggedIn = AccountManager.isLoggedIn()
            val user = AccountManager.getCurrentUser()
            val profileHolder = holder
            profileHolder.itemView.tag = infoItems[position]
            // The row is disabled while logged in, so tapping the row body does nothing. The name,
            // avatar, label and arrow keep their own listeners and still call onLoginClick.
            profileHolder.itemView.isEnabled = !loggedIn
            if (loggedIn && user != null) {
                // An empty nickname falls back to the default display name string.
                if (user.nickname.length > 0) {
                    profileHolder.userName.text = user.nickname
                } else {
                    profileHolder.userName.setText(R.string.default_display_name)
                }
                val imageUrl = user.avatarUrl.getImgUrl()
                profileHolder.avatar.setUrl(imageUrl)
            } else {
                // This branch covers being logged out, and being logged in with no current user;
                // the name shows the login string instead of a nickname.
                profileHolder.avatar.setUrl("")
                profileHolder.userName.setText(R.string.mymusic_login)
            }
        } else if (holder is PlusPlaylistViewHolder) {
            val item = infoItems[position]
            val infoHolder = holder
            infoHolder.icon.setImageResource(R.drawable.me_playlist_icon)
            infoHolder.label.setText(R.string.my_music_my_playlist_text)
            infoHolder.itemView.tag = item
            // With no playlists, the plus button and count are hidden and the empty-playlist row
            // below offers creation instead. Otherwise the count shows the number of playlists,
            // e.g. "(3)".
            if (playlists.isEmpty()) {
                infoHolder.plusView.visibility = View.GONE
                infoHolder.count.visibility = View.GONE
            } else {
                infoHolder.count.text = "(" + playlists.size + ")"
                infoHolder.count.visibility = View.VISIBLE
                infoHolder.plusView.visibility = View.VISIBLE
            }
        } else if (holder is PlaylistViewHolder) {
            val eventsHolder = holder
            // Header rows come first, so the playlist index is the position minus their number. An
            // out-of-range index leaves the row unbound.
            val listIndex = position - infoItems.size
            if (playlists.isEmpty() || listIndex >= playlists.size) {
                return
            }
            val item = playlists[listIndex]
            // Both tags carry the playlist, so PlaylistViewHolder.onClick can tell which playlist
            // was opened or is to be deleted.
            eventsHolder.contentView.tag = item
            eventsHolder.deleteView.tag = item
            eventsHolder.cover.setUrl(item.urlCover.getImgUrl())
            eventsHolder.title.text = item.title
            eventsHolder.countView.text = context.getString(R.string.playlist_song_count, item.countTracks)
            if (item.featured) {
                eventsHolder.featureIcon.setVisible(true)
            } else {
                eventsHolder.featureIcon.setVisible(false)
            }
        }
    }

    /**
     * A null list keeps the current playlists and replaces only the header rows. An empty list
     * clears the playlists, which switches the playlist area to the single empty row.
     */
    fun updateData(data: List<TypeCount>, list: List<PlaylistEntity>?) {
        infoItems.clear()
        infoItems.addAll(data)
        if(list != null) {
            playlists.clear()
            playlists.addAll(list)
        }
        notifyDataSetChanged()
    }

    inner class InfoViewHolder internal constructor(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {

        val icon: ImageView
        val label: TextView
        val count: TextView

        init {
            icon = itemView.findViewById(R.id.ivIcon)!!
            label = itemView.findViewById(R.id.labelView)!!
            count = itemView.findViewById(R.id.tvCountView)!!
            itemView.setOnClickListener(this)
        }

        override fun onClick(v: View?) {
            ClickInstrumentation.onClick(v)
            // The tag is set in onBindViewHolder; a view without one is ignored.
            if (v == null || v.tag == null) {
                return
            }
            val item = v.tag as TypeCount
            if (listener != null) {
                listener!!.onInfoItemClick(item)
            }
        }
    }

    /**
     * Holder for the spacer row. INVISIBLE keeps the row's space in the layout while drawing
     * nothing, unlike GONE.
     */
    inner class HiddenViewHolder internal constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val hiddenView: View = itemView

        init {
            hiddenView.visibility = View.INVISIBLE
        }
    }

    /**
     * The row and every child view share one handler, so any accepted tap on the profile row calls
     * onLoginClick.
     */
    inner class UserViewHolder internal constructor(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {

        val userName: TextView = itemView.findViewById(R.id.tvUserName)!!
        val avatar: AsyncImageView = itemView.findViewById(R.id.ivUser)!!
        private val arrow: View = itemView.findViewById(R.id.arrow)!!
        private val loginLabel: View = itemView.findViewById(R.id.label1)!!

        init {
            itemView.setOnClickListener(this)
            userName.setOnClickListener(this)
            avatar.setOnClickListener(this)
            loginLabel.setOnClickListener(this)
            arrow.setOnClickListener(this)
        }

        override fun onClick(v: View?) {
            ClickInstrumentation.onClick(v)
            if (listener != null) {
                listener!!.onLoginClick()
            }
        }
    }

    inner class PlusPlaylistViewHolder internal constructor(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {

        val plusView: ImageView
        val icon: ImageView
        val label: TextView
        val count: TextView

        init {
            plusView = itemView.findViewById(R.id.plusView)!!
            icon = itemView.findViewById(R.id.ivIcon)!!
            label = itemView.findViewById(R.id.labelView)!!
            count = itemView.findViewById(R.id.tvCountView)!!
            // Only the plus button gets a listener; the rest of the header row has none here.
            plusView.setOnClickListener(this)
        }

        override fun onClick(v: View?) {
            ClickInstrumentation.onClick(v)
            if (listener != null) {
                listener!!.onCreatePlaylist()
            }
        }
    }

    inner class PlaylistViewHolder internal constructor(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {

        val cover: AsyncImageView = itemView.findViewById(R.id.ivImage)!!
        val title: TextView = itemView.findViewById(com.aldenor.android.chopin.R.id.tvTitle)!!
        val countView: TextView = itemView.findViewById(R.id.tvCount)!!
        val deleteView: View = itemView.findViewById(R.id.rlDelete)!!
        private val swipeLayout: SwipeLayout = itemView.findViewById(R.id.sdPlaylist)!!
        val contentView: View = itemView.findViewById(R.id.playlistContent)!!
        val featureIcon:View = itemView.findViewById(com.aldenor.android.chopin.R.id.featureIcon)!!

        init {
            contentView.setBackgroundColor(itemView.context.resources.getColor(R.color.color_transparent))
            contentView.setOnClickListener(this)
            deleteView.setOnClickListener(this)
            // Together these callbacks keep one swipe menu open at a time. onStartOpen on a
            // different row closes the row recorded in swipeLayout and clears the field, then
            // onOpen records the row that finished opening.
            swipeLayout.addSwipeListener(object : SwipeLayout.SwipeListener {
                override fun onOpen(sl: SwipeLayout?) {
                    this@MyMusicAdapter.swipeLayout = sl
                }

                override fun onHandRelease(sl: SwipeLayout?, xvel: Float, yvel: Float) {

                }

                override fun onUpdate(swipeLayout: SwipeLayout?, left: Int, top: Int) {

                }

                override fun onStartClose(sl: SwipeLayout?) {

                }

                override fun onStartOpen(swipeLayout: SwipeLayout?) {
                    // If the row already recorded as open starts opening again, nothing needs
                    // closing.
                    if (swipeLayout == this@MyMusicAdapter.swipeLayout) {
                        return
                    }
                    if (this@MyMusicAdapter.swipeLayout != null) {
                        this@MyMusicAdapter.swipeLayout!!.close()
                    }
                    this@MyMusicAdapter.swipeLayout = null
                }

                override fun onClose(sl: SwipeLayout?) {

                }
            })
        }

        /**
         * Handles taps by the clicked view's id. The delete area first stores the playlist with
         * setPlaylist so the listener can read it via getPlaylist, while the content area passes
         * the playlist directly.
         */
        override fun onClick(v: View) {
            ClickInstrumentation.onClick(v)
            if (v.id == R.id.rlDelete) {
                setPlaylist(v.tag as PlaylistEntity)
                if (listener != null) {
                    listener!!.onDeletePlaylist()
                }
            } else if (v.id == R.id.playlistContent) {
                if (listener != null) {
                    listener!!.onPlaylistClick(v.tag as PlaylistEntity)
                }
            }
        }

    }

    /**
     * Shown only when there are no playlists. Its create button calls the same onCreatePlaylist as
     * the header's plus button.
     */
    inner class CreateViewHolder internal constructor(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {

        private val createView: View = itemView.findViewById(R.id.createView)!!

        init {
            createView.setOnClickListener(this)
        }

        override fun onClick(v: View?) {
            ClickInstrumentation.onClick(v)
            if (listener != null) {
                listener!!.onCreatePlaylist()
            }
        }
    }

    /**
     * Implemented by the screen hosting the list. Every holder checks for a listener before
     * calling, since the listener may be null.
     */
    interface MyMusicListener {
        fun onInfoItemClick(infoItem: TypeCount)
        fun onPlaylistClick(item: PlaylistEntity)
        fun onCreatePlaylist()
        fun onDeletePlaylist()
        fun onLoginClick()
    }
}
