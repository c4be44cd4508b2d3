/*
 * Key-value contract in which get chooses its value type from the default, and typed lists are
 * read back through a Gson TypeToken.
 */
package com.aldenor.android.common.kv

import com.google.gson.reflect.TypeToken

interface Storage {
    operator fun contains(key: String): Boolean
    fun put(key: String, value: Any)
    operator fun <T> get(key: String, defVal: T): T

    fun remove(key: String)

    fun getStringList(key: String): List<String>
    fun <T> getList(key: String, type: TypeToken<ArrayList<T>>): List<T>
    fun putList(key: String, list: List<Any>)
}
