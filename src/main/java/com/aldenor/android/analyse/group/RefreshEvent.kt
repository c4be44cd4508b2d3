/*
 * Builds the refresh event entirely in its constructor: isRefresh true sets refresh_method to
 * pull, false to loadmore, and requestId fills the inherited request_id.
 */
package com.aldenor.android.analyse.group

import com.aldenor.android.analyse.BaseEvent

class RefreshEvent : BaseEvent {
    val refresh_method: String

    /**
     * refresh
     */
    override val event_name: String = "refresh"

    constructor(isRefresh: Boolean, requestId: String) : super() {
        this.refresh_method = if (isRefresh) {
            "pull"
        } else {
            "loadmore"
        }
        request_id = requestId
    }
}
