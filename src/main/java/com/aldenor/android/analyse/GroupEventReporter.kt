/*
 * Adds group-related logging on top of DataLogger. Three methods are left to each implementation.
 * The others are default methods that build one event, set its group fields and pass it to
 * logData. Fields left empty here, such as scene or page, are for the implementation's logData to
 * fill in.
 */
package com.aldenor.android.analyse

import com.aldenor.android.analyse.group.GroupCancelCollectEvent
import com.aldenor.android.analyse.group.GroupDislikeEvent
import com.aldenor.android.analyse.group.GroupLikeEvent
import com.aldenor.android.analyse.group.StayPageEvent
import com.aldenor.android.common.DataLogger
import com.aldenor.android.common.router.GroupType
import com.aldenor.android.common.router.PageType
import com.aldenor.android.common.router.SceneState

interface GroupEventReporter : DataLogger {
    fun logGroupFrom(id: String, type: GroupType, fromId: String, fromType: GroupType, scene: SceneState)
    fun logGroupClickWithScene(id: String, type: GroupType, position: Int, scene: SceneState)
    /**
     * Overrides inherit these defaults, so callers may pass only id and type.
     */
    fun logGroupClick(
            id: String,
            type: GroupType,
            clickPos: Int = 0,
            requestId: String = "",
            position: PageType = PageType.None
    )

    fun logStayTime(stayTime: Long) {
        logData(StayPageEvent().apply {
            this.stay_time = stayTime
        })
    }

    /**
     * Here the GroupType itself is assigned and goes through GroupTypeAdapter, while logGroupEnter
     * and logGroupLeave assign type.label.
     */
    fun logGroupShow(id: String, type: GroupType) {
        logData(
            GroupCancelCollectEvent().apply {
                this.group_id = id
                this.group_type = type
            }
        )
    }

    fun logGroupEnter(id: String, type: GroupType, requestId: String) {
        logData(
            GroupLikeEvent().apply {
                group_id = id
                group_type = type.label
                request_id = requestId
            }
        )
    }

    fun logGroupLeave(id: String, type: GroupType, requestId: String) {
        logData(GroupDislikeEvent().apply {
            group_id = id
            group_type = type.label
            request_id = requestId
        })
    }
}
