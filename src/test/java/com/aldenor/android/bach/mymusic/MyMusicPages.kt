/*
 * Shared steps for the My Music page tests, built on the collection test base's main screen and
 * its view lookups. Each helper starts from a shown text or view and climbs up the parents to what
 * it needs: a row's count view, a clickable tab or the manage button's page. deleteOnManagePage
 * builds the started manage activity itself from the recorded intent and leaves it open. It
 * returns that page's adapter so the caller can check the remaining rows after the server answers.
 */
package com.aldenor.android.bach.mymusic

import android.support.v4.app.FragmentActivity
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.aldenor.android.bach.R
import com.aldenor.android.bach.app.Running
import com.aldenor.android.bach.collection.CollectionTestBase
import com.aldenor.android.bach.track.ManageTrackFragment
import com.aldenor.android.bach.track.TrackSelectAdapter
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** What the My Music page tests share: opening a row of the My Music tab, selecting a page's tab, deleting on the
 *  manage page that a list's manage button opens. */
abstract class MyMusicPages : CollectionTestBase() {
    /**
     * The profile tab must be selected first. The wait covers the rows appearing only after My
     * Music loads.
     */
    protected fun openRow(text: String) {
        main.findViewById<View>(R.id.tab_profile)!!.performClick()
        waitFor { shown(text) != null }
        tap(text)
    }

    /** The count My Music shows beside the row showing this text, "(n)". */
    protected fun rowCount(text: String): String? {
        // Returns null while the text is not shown, so a caller can poll until the count appears.
        // Otherwise it climbs until an ancestor contains tvCountView.
        var row: View = shown(text) ?: return null
        while (row.findViewById<TextView>(R.id.tvCountView) == null) row = row.parent as View
        return row.findViewById<TextView>(R.id.tvCountView)!!.text.toString()
    }

    /** Selects the tab showing this text, as a finger on the tab would. */
    protected fun tab(text: String) {
        var view: View = shown(text)!!
        // The tab's label is not itself clickable, so the loop climbs to the first clickable
        // ancestor and clicks that.
        while (!view.isClickable) view = view.parent as View
        view.performClick()
        Running.idle()
    }

    /** The shown manage button opens [page] (started as the app starts it); once it lists [ids], the row at [pick]
     *  is chosen and deleted (confirmed). */
    protected fun <A : FragmentActivity> deleteOnManagePage(page: Class<A>, ids: List<String>, pick: Int): TrackSelectAdapter {
        shownView<View>(com.aldenor.android.chopin.R.id.ivManager)!!.performClick()
        // Robolectric only records the started intent, so the manage activity is built and set up
        // from it here.
        val manage = Robolectric.buildActivity(page, shadowOf(main).nextStartedActivity).setup().get()
        val fragment = manage.supportFragmentManager.findFragmentById(R.id.container) as ManageTrackFragment
        val list = fragment.view!!.findViewById<RecyclerView>(R.id.svPlaylist)!!
        val adapter = list.adapter as TrackSelectAdapter
        // Waits for exactly [ids], in order, so that [pick] indexes a known track.
        waitFor { adapter.data.map { it.trackId } == ids }
        list.measure(1080, 100000)
        list.layout(0, 0, 1080, 100000)
        // Laying the list out binds the rows. Selecting one, then Delete and the dialog's positive
        // button, deletes only that track.
        list.findViewHolderForAdapterPosition(pick)!!.itemView.performClick()
        fragment.view!!.findViewById<View>(R.id.llDelete)!!.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        return adapter
    }
}
