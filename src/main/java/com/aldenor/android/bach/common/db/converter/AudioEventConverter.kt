/*
 * Converts AudioEventData to and from a JSON string for a Room column. Both directions share one
 * Gson instance, built once in the companion, so stored text and parsed text always follow the
 * same naming rules and adapters.
 */
package com.aldenor.android.bach.common.db.converter

import com.aldenor.android.analyse.PlayAction
import com.aldenor.android.analyse.adapters.GroupTypeAdapter
import com.aldenor.android.analyse.adapters.PageAdapter
import com.aldenor.android.analyse.adapters.PlayActionAdapter
import com.aldenor.android.analyse.adapters.PageTypeAdapter
import com.aldenor.android.analyse.adapters.SceneAdapter
import com.aldenor.android.bach.common.datalog.datalogevents.play.AudioEventData
import com.aldenor.android.common.router.GroupType
import com.aldenor.android.common.router.Page
import com.aldenor.android.common.router.PageType
import com.aldenor.android.common.router.Scene
import com.google.gson.FieldNamingPolicy
import com.google.gson.Gson
import com.google.gson.GsonBuilder

class AudioEventConverter {

    companion object {

        /**
         * Fields are written in lower snake case, so a property like eventName appears as
         * event_name. The registered adapters handle the router types and PlayAction.
         */
        private val gson = GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .registerTypeAdapter(Scene::class.java, SceneAdapter())
                .registerTypeAdapter(Page::class.java, PageAdapter())
                .registerTypeAdapter(GroupType::class.java, GroupTypeAdapter())
                .registerTypeAdapter(PageType::class.java, PageTypeAdapter())
                .registerTypeAdapter(PlayAction::class.java, PlayActionAdapter())
                .create()
    }

    @android.arch.persistence.room.TypeConverter
    fun serialize(audioEventData: AudioEventData): String = gson.toJson(audioEventData)

    /**
     * Gson returns null for JSON null text, and throws on malformed input rather than returning
     * null.
     */
    @android.arch.persistence.room.TypeConverter
    fun deserialize(value: String): AudioEventData? = gson.fromJson(value, AudioEventData::class.java)
}
