/*
 * Shows a full-width dialog anchored to the bottom of the screen, which lists playback quality
 * choices for a set of tracks and broadcasts the user's pick. Callers set immersive, then call
 * showWithTracks. That call builds the adapter once around the fragment's own tracks list, refills
 * that list in place and shows the dialog. onCreateView picks layouts by immersive, adds a header
 * row and wires the list, and a row click becomes a QualityEvent posted on EventBus before the
 * dialog dismisses itself. Views found after creation are cached by id, and the cache is dropped
 * along with the view.
 */
package com.aldenor.android.bach.device.widget

import android.app.Dialog
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v4.app.FragmentManager
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ListView
import android.widget.TextView
import com.aldenor.android.bach.R
import com.aldenor.android.bach.common.event.QualityEvent
import com.aldenor.android.bach.device.adapter.TrackQualityAdapter
import com.aldenor.android.common.events.EventBus
import com.aldenor.android.db.Track
import com.aldenor.android.enums.QUALITY
import com.bytedance.apm.agent.instrumentation.ClickInstrumentation
import com.bytedance.common.utility.f

class TrackQualityPicker : DialogFragment() {
    /**
     * Serves both as the tag passed to show and as the tag of the selection log line.
     */
    private val pickerTag = "TrackQualityPicker"

    private var tracks: ArrayList<Track> = ArrayList()
    /**
     * Chooses the layout variants and the adapter mode. It must be set before the first
     * showWithTracks, because the adapter is built once with the value current then.
     */
    private var immersive: Boolean = false

    companion object Factory {
        fun create(): TrackQualityPicker {
            return TrackQualityPicker()
        }
    }

    /**
     * Created by the first showWithTracks and kept for later calls. It is null until then, so a
     * view created earlier gets no adapter.
     */
    private var adapter: TrackQualityAdapter? = null

    fun getPickerTag(): String {
        return pickerTag
    }

    fun setImmersive(immersive: Boolean) {
        this.immersive = immersive
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setStyle(STYLE_NORMAL, R.style.BottomDialogStyle)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // Drops the title bar so the inflated layout fills the window.
        dialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val dialogWindow = dialog.window
        val lp = dialogWindow!!.attributes
        // clear the padding of dialog window
        dialogWindow.decorView.setPadding(0, 0, 0, 0)

        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT
        // The window spans the full width, takes the height of its content and is pinned to the
        // bottom centre of the screen.
        lp.gravity = Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM

        dialogWindow.attributes = lp
        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        val headerId = if (immersive)
            R.layout.header_immersion_choose_music_quality
        else
            R.layout.header_choose_music_quality

        val dialogId = if (immersive)
            R.layout.dialog_immersion_choose_track_quality
        else
            R.layout.dialog_choose_track_quality

        val view = View.inflate(context, dialogId, null)
        val header = View.inflate(context, headerId, null)
        val tvSongName = header.findViewById<TextView>(com.aldenor.android.chopin.R.id.tvSongName)
        // The song name is filled in only in immersive mode and only when exactly one track is
        // shown. Otherwise the header keeps its layout text.
        if (immersive
                && tracks.isNotEmpty()
                && tracks.size == 1
                && tvSongName != null) {
            tvSongName.text = tracks[0].name
        }

        // The header takes list position 0, which is why click positions are shifted below.
        view.findViewById<ListView>(R.id.lvChooseQuality)!!.addHeaderView(header)

        val listView: ListView = view.findViewById<ListView>(R.id.lvChooseQuality)!!
        listView.apply {
            adapter = this@TrackQualityPicker.adapter
        }

        view.findViewById<ListView>(R.id.lvChooseQuality)!!.onItemClickListener =
                AdapterView.OnItemClickListener { parent, view, position, id ->
                    val listview: ListView =
                        this.findCachedView(R.id.lvChooseQuality) as ListView
                    // Header rows are subtracted so the first quality row is 0. With one header,
                    // position 1 gives 0 (highest), 2 gives 1 (higher), and 3 or more give medium.
                    // Tapping the header gives -1, which is ignored.
                    val selectedIndex =
                        position - listview.headerViewsCount

                    if (selectedIndex >= 0) {
                        f.c(pickerTag, "track quality selected:$selectedIndex")
                        val quality = when (selectedIndex) {
                            0 -> QUALITY.highest
                            1 -> QUALITY.higher
                            else -> QUALITY.medium
                        }

                        // a quality whose size is zero cannot be picked
                        val qualityInfo = adapter?.getQualityInfo(selectedIndex)
                        // A null info lets the pick through; only a size of exactly 0 blocks it,
                        // and then the dialog stays open.
                        if (qualityInfo != null && 0L == qualityInfo.size) {
                            return@OnItemClickListener
                        }

                        val qualityEvent = QualityEvent(quality)
                        EventBus.post(qualityEvent)
                        // Dismissal still happens even if the host's state has already been saved.
                        dismissAllowingStateLoss()
                    }
                }

        // A tap that reaches the root view closes the dialog without posting any event.
        view.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                ClickInstrumentation.onClick(v)
                dismissAllowingStateLoss()
            }
        })

        return view
    }

    private fun updateTracks(tracks: List<Track>) {
        // Clears and refills the existing list instead of replacing it, because the adapter was
        // built around this same list instance. It then asks the adapter to refresh sizes.
        this.tracks.clear()
        this.tracks.addAll(tracks)

        adapter?.refreshSizes()
    }

    fun showWithTracks(list: List<Track>, fragmentManager: FragmentManager) {
        if (adapter == null) {
            adapter = TrackQualityAdapter(this.tracks, immersive)
        }

        // update tracks before shown.
        updateTracks(list)

        // show commits a fragment transaction, which the manager refuses once its state is saved.
        // In that case nothing is shown, though the tracks have already been updated.
        if (!fragmentManager.isStateSaved) {
            show(fragmentManager, pickerTag)
        }
    }

    private var viewCache: HashMap<Int, View?>? = null

    /**
     * Looks a view up by id under the fragment's root once and reuses the result. It returns null
     * without caching while no root view exists. A lookup that finds nothing stores null, which is
     * treated as a miss and looked up again next time.
     */
    fun findCachedView(id: Int): View? {
        if (viewCache == null)
            viewCache = HashMap()
        var view: View? = viewCache!!.get(id)
        if (view == null) {
            val parent: View? = getView()

            if (parent == null)
                return null

            view = parent.findViewById(id)
            viewCache!!.put(id, view)
        }

        return view
    }

    fun clearViewCache() {
        viewCache?.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cached views belong to the destroyed hierarchy, so they must not carry over into a
        // recreated view.
        clearViewCache()
    }
}
