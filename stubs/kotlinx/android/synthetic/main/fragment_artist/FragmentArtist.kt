// Stand-in for the kotlin-android-extensions output for layout fragment_artist (the plugin does not run
// in this build): the views ArtistFragment reads, looked up in the fragment's view (null without one).
package kotlinx.android.synthetic.main.fragment_artist

import android.support.v4.app.Fragment
import com.airbnb.lottie.LottieAnimationView
import com.aldenor.android.bach.R

/**
 * Not cached, unlike the plugin's per-fragment view cache.
 */
val Fragment.lavCollect: LottieAnimationView? get() = view?.findViewById(R.id.lavCollect)
