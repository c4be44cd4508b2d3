/*
 * Response type carrying an UploaderInfo created with its no-argument constructor.
 */
package com.aldenor.android.bach.share.net

import com.aldenor.android.common.net.BaseResponse
import com.aldenor.android.entities.UploaderInfo

class VideoUploadTokenResponse : BaseResponse() {

    val uploaderInfo = UploaderInfo()
}
