/*
 * Builds a GroupEventReporter bound to one SceneState, which supplies context for each event it
 * logs. logData accepts either a BaseEvent or a ready JSONObject. For a BaseEvent, fillEvent first
 * copies scene data onto the event's fields and then serializes it. It then patches the JSON keys
 * group_id, from_group_id, from_group_type and position where they are present but empty. Finally
 * it hands the name and JSON to com.ss.android.common.c.a.a. Field filling must come before
 * toJsonObject, and the patches only see keys that the event class serializes.
 */
package com.aldenor.android.analyse

import android.text.TextUtils
import com.aldenor.android.analyse.group.GroupClickEvent
import com.aldenor.android.common.router.GroupType
import com.aldenor.android.common.router.Page
import com.aldenor.android.common.router.PageType
import com.aldenor.android.common.router.Scene
import com.aldenor.android.common.router.SceneState
import com.bytedance.common.utility.f
import org.json.JSONObject

object SceneLoggerFactory {
    fun create(context: SceneState): GroupEventReporter {
        return SceneLogger(context)
    }

    private class SceneLogger(
            private val sceneState: SceneState
    ) : GroupEventReporter {
        /**
         * Any other type throws IllegalArgumentException.
         */
        override fun logData(data: Any, addScene: Boolean): JSONObject {
            return when (data) {
                is BaseEvent -> fillEvent(data, addScene)
                is JSONObject -> fillJsonObject(data, addScene)
                else -> throw IllegalArgumentException("event must be a child class from BaseEvent")
            }
        }

        private fun fillJsonObject(jsonObject: JSONObject, addScene: Boolean): JSONObject {
            // A missing event_name becomes an empty name; the key is removed so it is not sent
            // inside the payload.
            val eventName = jsonObject.optString("event_name", "")
            jsonObject.remove("event_name")
            com.ss.android.common.c.a.a(eventName, jsonObject)
            return jsonObject
        }

        private fun fillEvent(event: BaseEvent, addScene: Boolean): JSONObject {
            with(event) {
                // page is always replaced, whereas scene, request_id and from_page are filled only
                // while they still hold their empty defaults.
                page = sceneState.page
                if (scene == Scene.None && addScene) {
                    scene = sceneState.scene
                }
                if (TextUtils.isEmpty(request_id)) {
                    request_id = sceneState.requestId
                }
                from_player_tab = if (sceneState.keepAlive) BaseEvent.YES else BaseEvent.NO
                val fromPageState = sceneState.next
                if (from_page == Page.empty() && addScene && fromPageState != null) {
                    from_page = fromPageState.page
                }
            }
            val jsonObject = event.toJsonObject()
            // Scene used for the from_group_* fields: the enclosing one, or this one when the event keeps its own group id
            var nextScene: SceneState? = sceneState.next
            // E.g. group_id "" with addScene takes the current scene's group, and from_group_*
            // then come from sceneState.next. group_id "42" keeps its value, and from_group_* come
            // from sceneState itself. Without a group_id key, nextScene stays sceneState.next.
            if (jsonObject.has("group_id")) {
                if (jsonObject.optString("group_id", "") == "" && addScene) {
                    jsonObject.put("group_id", sceneState.groupId)
                    jsonObject.put("group_type", sceneState.groupType.label)
                    nextScene = sceneState.next
                } else {
                    nextScene = sceneState
                }
            }
            if (jsonObject.has("from_group_id") && jsonObject.opt("from_group_id") == ""
                && addScene) {
                jsonObject.put("from_group_id", nextScene?.groupId ?: "")
            }
            // With no enclosing scene the type stays empty, while from_group_id above falls back
            // to "".
            if (jsonObject.has("from_group_type") && jsonObject.opt("from_group_type") == ""
                && addScene && nextScene != null) {
                jsonObject.put("from_group_type", nextScene.groupType.label)
            }
            if (jsonObject.has("position") && jsonObject.opt("position") == "" && addScene) {
                val type = sceneState.pageType
                // PageType.None maps to an empty position rather than to its label.
                jsonObject.put("position", if (type == PageType.None) "" else type.label)
            }

            f.c(event.javaClass.simpleName, jsonObject.toString())
            // The name is read from the event object because toJsonObject stripped it from the
            // JSON.
            com.ss.android.common.c.a.a(event.event_name, jsonObject)
            return jsonObject
        }

        override fun logGroupClick(
            id: String,
            type: GroupType,
            clickPos: Int,
            requestId: String,
            position: PageType
        ) {
            logData(GroupClickEvent().apply {
                request_id = requestId
                group_id = id
                group_type = type
                click_pos = clickPos.toString()
                this.position = position
            })
        }

        /**
         * The passed scene supplies the request id, position and scene, but fillEvent still takes
         * page and from_player_tab from the bound sceneState.
         */
        override fun logGroupClickWithScene(id: String, type: GroupType, position: Int, scene: SceneState) {
            logData(GroupClickEvent().apply {
                request_id = scene.requestId
                group_id = id
                group_type = type
                click_pos = position.toString()
                this.position = scene.pageType
                this.scene = scene.scene
            })
        }

        /**
         * The from_group values set here are kept unless they serialize as empty strings, since
         * fillEvent only replaces empty ones.
         */
        override fun logGroupFrom(id: String, type: GroupType, fromId: String, fromType: GroupType, scene: SceneState) {
            logData(GroupClickEvent().apply {
                request_id = scene.requestId
                group_id = id
                group_type = type
                from_group_id = fromId
                from_group_type = fromType
                position = scene.pageType
                this.scene = scene.scene
            })
        }
    }


}
