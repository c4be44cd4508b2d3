/*
 * Hosts the poster-type chooser. On first creation it adds ChooseLyricsPosterTypeFragment to the
 * page container, and the fragment gets the launching intent's extras as its arguments. The page
 * entry and the overlay layout go to the base class.
 */
package com.aldenor.android.bach.share.lyrics

import android.os.Bundle
import com.aldenor.android.bach.R
import com.aldenor.android.bach.share.fragment.ChooseLyricsPosterTypeFragment
import com.aldenor.android.common.PageRegistry
import com.aldenor.android.common.arch.BaseActivity2

class ChooseLyricsPosterTypeActivity : BaseActivity2(PageRegistry.lyricsSharePage) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Adds the fragment only on first creation; a restored activity keeps its existing fragment.
        if (savedInstanceState != null) return
        val fragmentTransaction = supportFragmentManager.beginTransaction()
        val fragment = ChooseLyricsPosterTypeFragment()
        // The fragment reads the same keys the caller put in the intent.
        fragment.arguments = intent.extras
        fragmentTransaction.add(R.id.pageContainer, fragment)
        fragmentTransaction.commit()
    }

    /**
     * Uses the same overlay layout as the other lyrics share activities.
     */
    override fun getOverlayLayoutRes() = R.layout.activity_lyrics_share
}
