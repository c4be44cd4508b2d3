/*
 * Response body of the material request, carrying the list of material entries.
 */
package com.aldenor.android.common.preload

import com.aldenor.android.common.net.BaseResponse

class PreloadResponse : BaseResponse() {
    val resources: List<AppMaterial> = ArrayList()
}
