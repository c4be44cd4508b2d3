/*
 * Carries the playback context, meaning where and how audio playback started, so it can be copied
 * onto logged events such as VideoOverEvent. setDatalogParams fills the source fields from a
 * SceneState. clone makes a field-by-field copy whose fields can be reassigned without touching
 * the original. OverState records why playback ended and maps to the video-over status. The class
 * implements Serializable, and the Gson annotation writes scene under the key scene_name.
 */
package com.aldenor.android.bach.common.datalog.datalogevents.play

import com.aldenor.android.analyse.PlayAction
import com.aldenor.android.bach.common.datalog.paramenum.NetWorkEnum
import com.aldenor.android.common.router.GroupType
import com.aldenor.android.common.router.Page
import com.aldenor.android.common.router.PageType
import com.aldenor.android.common.router.Scene
import com.aldenor.android.common.router.SceneState
import com.google.gson.annotations.SerializedName
import java.io.Serializable

class AudioEventData() : Serializable {

    /**
     * Gson writes and reads this field under the JSON key scene_name instead of scene.
     */
    @SerializedName("scene_name")
    var scene: Scene = Scene.None
    var from_page: Page = Page.empty()
    var from_group_id: String = ""
    var from_group_type: GroupType = GroupType.None

    var position: PageType = PageType.List
    var requestId: String = ""

    var group_id: String = ""
    var click_pos: Int = 0
    var play_action_type: PlayAction = PlayAction.ClickPage
    var fromPlayer: Boolean = false
    var over_state: OverState? = null

    /**
     * Holds FORE_GROUND (0) or BACK_GROUND (1) and defaults to foreground.
     */
    var is_background = FORE_GROUND
    var net_type: String = NetWorkEnum.wifi.name

    enum class OverState {
        finished, next, previous, shift, pause, background, foreground, dislike;

        /**
         * Maps each constant to the VideoOverStatus of the same name. foreground has no
         * counterpart, so it falls to the else branch and becomes unkown.
         */
        fun toVideoOverState(): VideoOverEvent.VideoOverStatus {
            return when (this) {
                finished -> VideoOverEvent.VideoOverStatus.finished
                next -> VideoOverEvent.VideoOverStatus.next
                previous -> VideoOverEvent.VideoOverStatus.previous
                shift -> VideoOverEvent.VideoOverStatus.shift
                pause -> VideoOverEvent.VideoOverStatus.pause
                background -> VideoOverEvent.VideoOverStatus.background
                dislike -> VideoOverEvent.VideoOverStatus.dislike
                else -> {
                    VideoOverEvent.VideoOverStatus.unkown
                }
            }
        }

    }

    companion object {
        const val FORE_GROUND = 0
        const val BACK_GROUND = 1
    }

    /**
     * Copies only the source context from sceneState: keepAlive becomes fromPlayer and pageType
     * becomes position. group_id, click_pos, play_action_type, over_state, is_background and
     * net_type are left unchanged.
     */
    fun setDatalogParams(sceneState: SceneState) {
        this.scene = sceneState.scene
        this.from_page = sceneState.page
        this.from_group_id = sceneState.groupId
        this.from_group_type = sceneState.groupType
        this.fromPlayer = sceneState.keepAlive
        this.position = sceneState.pageType
        this.requestId = sceneState.requestId
    }

    /**
     * Builds a new instance and assigns all thirteen fields one by one. Objects such as from_page
     * are shared by reference, not copied, but reassigning a field on either instance leaves the
     * other alone.
     */
    fun clone(): AudioEventData {
        val cloned = AudioEventData()
        cloned.scene = scene
        cloned.from_page = from_page
        cloned.from_group_id = from_group_id
        cloned.from_group_type = from_group_type
        cloned.fromPlayer = fromPlayer
        cloned.position = position
        cloned.requestId = requestId

        cloned.click_pos = click_pos
        cloned.group_id = group_id
        cloned.play_action_type = play_action_type
        cloned.over_state = over_state

        cloned.is_background = is_background
        cloned.net_type = net_type
        return cloned
    }

}
