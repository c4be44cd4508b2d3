/*
 * Response to lyric feedback, adding nothing to the base response.
 */
package com.aldenor.android.net.player

import com.aldenor.android.common.net.BaseResponse

class LyricFeedbackResponse : BaseResponse()
