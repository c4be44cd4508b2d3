/*
 * Hosts LyricsVideoFragment in the lyrics share layout. It is added only on first creation, with
 * the launching intent's extras as its arguments.
 */
package com.aldenor.android.bach.share.lyrics

import android.os.Bundle
import com.aldenor.android.bach.R
import com.aldenor.android.bach.share.lyricsvideo.fragment.LyricsVideoFragment
import com.aldenor.android.common.PageRegistry
import com.aldenor.android.common.arch.BaseActivity2

class LyricsVideoActivity : BaseActivity2(PageRegistry.lyricsSharePage) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A restored activity keeps the fragment the fragment manager brought back, so none is
        // added here.
        if (savedInstanceState != null) return
        val fragmentTransaction = supportFragmentManager.beginTransaction()
        val fragment = LyricsVideoFragment()
        // The fragment sees exactly the keys the caller put in the intent.
        fragment.arguments = intent.extras
        fragmentTransaction.add(R.id.pageContainer, fragment)
        fragmentTransaction.commit()
    }

    /**
     * Uses the same overlay layout as the card and poster-type activities.
     */
    override fun getOverlayLayoutRes(): Int {
        return R.layout.activity_lyrics_share
    }
}
