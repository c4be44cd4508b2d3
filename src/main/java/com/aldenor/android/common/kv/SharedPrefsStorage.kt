/*
 * Implements Storage over one SharedPreferences instance. Boolean, String, Int, Long and Float
 * values are stored natively, while other objects and all lists are turned into JSON through
 * CommonUtil and stored as strings. Each write opens its own editor and applies it, so separate
 * put, remove and putList calls are never batched together.
 */
package com.aldenor.android.common.kv

import android.content.SharedPreferences
import android.text.TextUtils
import com.aldenor.android.common.CommonUtil
import com.bytedance.common.utility.f
import com.google.gson.reflect.TypeToken

class SharedPrefsStorage(private val preferences: SharedPreferences): Storage {

    private val TAG = "KVStorage"

    class StringListTypeToken: TypeToken<ArrayList<String>>()

    override operator fun contains(key: String): Boolean {
        return preferences.contains(key)
    }

    /**
     * Any other type, such as Double or a data object, is saved as its JSON text, and get returns
     * that raw text only when called with a String default.
     */
    override fun put(key: String, value: Any) {
        val editor = preferences.edit()
        when (value) {
            is Boolean -> editor.putBoolean(key, value)
            is String -> editor.putString(key, value)
            is Int -> editor.putInt(key, value)
            is Long -> editor.putLong(key, value)
            is Float -> editor.putFloat(key, value)
            else -> editor.putString(key, CommonUtil.toJson(value))
        }
        editor.apply()
    }

    /**
     * The default's runtime type picks the getter, so it must match the stored type; a null
     * default or an unlisted type throws UnsupportedOperationException, even when the key exists.
     */
    override operator fun <T> get(key: String, defVal: T): T {
        if (!preferences.contains(key)) {
            return defVal
        }
        val value: Any? = when(defVal) {
            is Boolean -> preferences.getBoolean(key, defVal)
            is String -> preferences.getString(key, defVal)
            is Int -> preferences.getInt(key, defVal)
            is Long -> preferences.getLong(key, defVal)
            is Float -> preferences.getFloat(key, defVal)
            else -> throw UnsupportedOperationException("Unsupported class")
        }
        return value as T
    }

    override fun remove(key: String) {
        val editor = preferences.edit()
        editor.remove(key)
        editor.apply()
    }

    override fun getStringList(key: String): List<String> {
        return getList(key, StringListTypeToken())
    }

    /**
     * A missing key, an empty string and unparsable JSON all give an empty list; parse errors are
     * logged rather than thrown.
     */
    override fun <T> getList(key: String, type: TypeToken<ArrayList<T>>): List<T> {
        val list = ArrayList<T>()
        val str = preferences.getString(key, "")
        if (TextUtils.isEmpty(str)) {
            return list
        }
        if (str != null) {
            try {
                CommonUtil.fromJson<ArrayList<T>>(str, type.type)?.let {
                    list.addAll(it)
                }
            } catch (ex: Exception) {
                f.d(TAG, "getList error for $key", ex)
            }
        }
        return list
    }

    override fun putList(key: String, list: List<Any>) {
        val editor = preferences.edit()
        editor.putString(key, CommonUtil.toJson(list))
        editor.apply()
    }
}
