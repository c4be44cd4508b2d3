/*
 * Gives the network stack reads and writes to one preferences file opened in multi-process mode,
 * so that all of the app's processes use the same file. Editor.shared returns a Reader and
 * Editor.edit returns an Editor. An Editor gathers puts and writes nothing until save.
 */
package com.aldenor.android.bach.common.net

import android.content.Context
import android.content.SharedPreferences

/**
 * Settings the network stack shares between the app's processes, kept in one preferences file.
 */
object MultiProcessSharedProvider {
    private const val NAME = "multi_process_config"

    /**
     * MODE_MULTI_PROCESS is deprecated in the platform; the annotation silences that warning for
     * this one call.
     */
    @Suppress("DEPRECATION")
    private fun preferences(context: Context) = context.getSharedPreferences(NAME, Context.MODE_MULTI_PROCESS)

    class Reader(private val preferences: SharedPreferences) {
        fun getInt(key: String, defaultValue: Int): Int = preferences.getInt(key, defaultValue)
        // A key that holds null also yields defaultValue, so the result is never null.
        fun getString(key: String, defaultValue: String): String = preferences.getString(key, defaultValue) ?: defaultValue
    }

    class Editor(private val editor: SharedPreferences.Editor) {
        /**
         * Every put returns the same Editor for chaining.
         */
        fun put(key: String, value: Int) = apply { editor.putInt(key, value) }
        fun put(key: String, value: Long) = apply { editor.putLong(key, value) }
        fun put(key: String, value: Float) = apply { editor.putFloat(key, value) }
        fun put(key: String, value: Boolean) = apply { editor.putBoolean(key, value) }
        fun put(key: String, value: String) = apply { editor.putString(key, value) }
        /**
         * apply writes in the background and reports no result, so a failed write goes unnoticed.
         */
        fun save() = editor.apply()

        /**
         * These factories sit in Editor's companion, so callers reach the Reader through
         * Editor.shared. Each call opens the preferences again and, for edit, starts a fresh
         * editor.
         */
        companion object {
            fun shared(context: Context) = Reader(preferences(context))
            fun edit(context: Context) = Editor(preferences(context).edit())
        }
    }
}
