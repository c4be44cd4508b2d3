/*
 * Hosts LyricsCardFragment in the lyrics share layout, passing the launching intent's extras to it
 * as arguments.
 */
package com.aldenor.android.bach.share.lyrics

import android.os.Bundle
import com.aldenor.android.bach.R
import com.aldenor.android.bach.share.fragment.LyricsCardFragment
import com.aldenor.android.common.PageRegistry
import com.aldenor.android.common.arch.BaseActivity2

class LyricsCardActivity : BaseActivity2(PageRegistry.lyricsSharePage) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On recreation from saved state the fragment manager already holds the fragment, so
        // adding another would stack a second copy.
        if (savedInstanceState != null) return
        val fragmentTransaction = supportFragmentManager.beginTransaction()
        val fragment = LyricsCardFragment()
        fragment.arguments = intent.extras
        fragmentTransaction.add(R.id.pageContainer, fragment)
        fragmentTransaction.commit()
    }

    override fun getOverlayLayoutRes() = R.layout.activity_lyrics_share
}
