/*
 * Supplies the key-value storage named lyrics_video_upload, calling KVStorages.openStorage on
 * every invoke.
 */
package com.aldenor.android.bach.share.lyricsvideo.fragment

import com.aldenor.android.common.kv.KVStorages
import com.aldenor.android.common.kv.Storage

internal object PrefsLambda : Function0<Storage> {
    override fun invoke(): Storage {
        return KVStorages.openStorage("lyrics_video_upload", 0)
    }
}
