/*
 * Supplies the private key-value storage named lyrics_card_upload each time it is invoked as a
 * function.
 */
package com.aldenor.android.bach.share.fragment

import android.content.Context
import com.aldenor.android.common.kv.KVStorages
import com.aldenor.android.common.kv.Storage

internal object PrefsMgrProvider : () -> Storage {

    override fun invoke() = KVStorages.openStorage("lyrics_card_upload", Context.MODE_PRIVATE)
}
