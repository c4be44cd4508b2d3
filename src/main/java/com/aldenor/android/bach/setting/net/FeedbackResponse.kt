/*
 * Result of SettingApi.feedback; its single string id defaults to empty.
 */
package com.aldenor.android.bach.setting.net

import com.aldenor.android.common.net.BaseResponse

class FeedbackResponse : BaseResponse() {

    var createdFeedbackId: String = ""
}
