/*
 * Base for analytics events that turns its fields into JSON with one shared Gson, which keeps the
 * underscored field names and serializes router types through the registered adapters. Subclasses
 * supply event_name and their own fields. The defaults here are empty strings or None, so a logger
 * can later tell which values still need filling. toJsonObject reparses the Gson output as an
 * org.json object, drops extras and event_name, and lifts each extras entry to the top level.
 */
package com.aldenor.android.analyse

import com.aldenor.android.analyse.adapters.GroupTypeAdapter
import com.aldenor.android.analyse.adapters.PageAdapter
import com.aldenor.android.analyse.adapters.PageTypeAdapter
import com.aldenor.android.analyse.adapters.PlayActionAdapter
import com.aldenor.android.analyse.adapters.SceneAdapter
import com.aldenor.android.common.router.GroupType
import com.aldenor.android.common.router.Page
import com.aldenor.android.common.router.PageType
import com.aldenor.android.common.router.Scene
import com.bytedance.common.utility.f
import com.google.gson.FieldNamingPolicy
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import org.json.JSONException
import org.json.JSONObject

abstract class BaseEvent {
    /**
     * Gson skips transient fields, so the tag never appears in the output.
     */
    @Transient
    protected val TAG = javaClass.simpleName ?: "BaseDataLogEvent"

    abstract val event_name: String
    var from_page: Page = Page.empty()
    var request_id: String = ""
    @SerializedName("scene_name")
    var scene: Scene = Scene.None
    var page = Page.empty()
    var from_player_tab: String = NO

    /**
     * The builder does not limit output to exposed fields, so extras is serialized as a nested
     * object that toJsonObject then removes.
     */
    @Expose
    val extras: HashMap<String, String> = hashMapOf()

    companion object {
        const val YES = "1"
        const val NO = "0"

        private val gson: Gson = GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
            .registerTypeAdapter(Scene::class.java, SceneAdapter())
            .registerTypeAdapter(Page::class.java, PageAdapter())
            .registerTypeAdapter(GroupType::class.java, GroupTypeAdapter())
            .registerTypeAdapter(PageType::class.java, PageTypeAdapter())
            .registerTypeAdapter(PlayAction::class.java, PlayActionAdapter())
            .create()
    }

    fun toJsonObject(): JSONObject {
        val jsonStr = gson.toJson(this)
        try {
            val json = JSONObject(jsonStr).apply {
                remove("extras")
                remove("event_name")
            }
            // Entries are added after the removals and overwrite serialized fields of the same
            // name, e.g. extras["request_id"] = "x" replaces the request_id value.
            extras.forEach { (k, v) ->
                json.put(k, v)
            }
            return json
        } catch (e: JSONException) {
            f.d(TAG, "toJsonObject failed, jsonStr = $jsonStr")
            return JSONObject()
        }
    }

    override fun toString(): String {
        return gson.toJson(this)
    }
}
