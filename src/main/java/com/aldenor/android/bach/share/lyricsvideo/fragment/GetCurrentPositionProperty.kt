/*
 * Exposes the fragment's mAudioPlayer field as a bound mutable property reference, reading and
 * writing it on the LyricsVideoFragment receiver and reporting its name, owner class and getter
 * signature. Writing requires a non-null MediaPlayer, or the cast fails.
 */
package com.aldenor.android.bach.share.lyricsvideo.fragment

import android.media.MediaPlayer
import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal class GetCurrentPositionProperty(
    fragment: LyricsVideoFragment
) : MutablePropertyReference0(fragment) {
    override fun get(): Any? = (receiver as LyricsVideoFragment).mAudioPlayer

    override fun set(value: Any?) {
        (receiver as LyricsVideoFragment).mAudioPlayer = value as MediaPlayer
    }

    override val name: String
        get() = "mAudioPlayer"

    override fun getOwner(): KDeclarationContainer = Reflection.getOrCreateKotlinClass(LyricsVideoFragment::class.java)

    override fun getSignature(): String = "getMAudioPlayer()Landroid/media/MediaPlayer;"
}
