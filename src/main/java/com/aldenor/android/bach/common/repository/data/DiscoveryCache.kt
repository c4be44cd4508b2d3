/*
 * Persists a list of DiscoveryBlock objects as one JSON string under a single key in the
 * "discovery_cache" key-value storage, and reads it back; both directions use the same generic
 * list type.
 */
package com.aldenor.android.bach.common.repository.data

import com.aldenor.android.common.CommonUtil
import com.aldenor.android.common.kv.KVStorages
import com.aldenor.android.common.kv.Storage
import com.aldenor.android.entities.DiscoveryBlock
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type
import java.util.ArrayList

class DiscoveryCache {

    companion object {
        private const val DISCOVERY_CACHE = "discovery_cache"

        private const val KEY_DISCOVERY_LIST = "discovery_list"
    }

    private val storage: Storage by lazy {
        KVStorages.openStorage(DISCOVERY_CACHE, 0)
    }

    fun saveDiscoveryBlocks(list: ArrayList<DiscoveryBlock>) {
        storage.put(KEY_DISCOVERY_LIST, CommonUtil.toJson(list, getListType()))
    }

    /**
     * Any exception while reading or parsing yields an empty list instead of propagating.
     */
    fun getDiscoveryBlocks(): ArrayList<DiscoveryBlock>? {
        return try {
            val json = storage.get(KEY_DISCOVERY_LIST, "")
            CommonUtil.fromJson(json, getListType())
        } catch (e: Exception) {
            e.printStackTrace()
            arrayListOf()
        }
    }

    /**
     * The anonymous TypeToken subclass keeps ArrayList<DiscoveryBlock> after type erasure, so
     * parsing knows the element type.
     */
    private fun getListType(): Type {
        return object : TypeToken<ArrayList<DiscoveryBlock>>() {}.type
    }
}
