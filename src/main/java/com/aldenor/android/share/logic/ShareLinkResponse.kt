/*
 * Holds the share link string, empty by default, on top of the common response base type.
 */
package com.aldenor.android.share.logic

import com.aldenor.android.common.net.BaseResponse

class ShareLinkResponse(val shareLink: String = "") : BaseResponse()
