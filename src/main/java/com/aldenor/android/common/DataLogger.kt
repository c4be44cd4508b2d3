package com.aldenor.android.common

import org.json.JSONObject

/**
 * Turns an object into a JSONObject; the sensitive flag marks whether field contents are
 * sensitive.
 */
interface DataLogger {
    /**
     * @param sensitive 字段内容的敏感性
     */
    fun logData(obj: Any, sensitive: Boolean = true): JSONObject

    companion object {
        /**
         * Leaves sensitive at its default of true.
         */
        fun logData(logger: DataLogger, obj: Any): JSONObject = logger.logData(obj)
    }
}
