/*
 * Identifies one call with a record carrying an integer id and an optional payload; records are
 * created only through the companion factory, which hands out increasing ids or one shared empty
 * record.
 */
package com.aldenor.android.common

import java.util.concurrent.atomic.AtomicInteger

/**
 *
 * 一次调用的结果
 */
class CallRecord private constructor(val value: Int, private val call: Any?) {

    /**
     *
     * 一次调用的结果的工厂类，可以生成2种类型的返回值
     */
    companion object CallRecordFactory {

        /**
         * Shared by all threads; getAndIncrement gives each new record a distinct id, starting at
         * 1.
         */
        private val idCounter = AtomicInteger(1)

        //empty record
        private val empty = CallRecord(-1, null)

        //生成一个空结果
        fun emptyRecord(): CallRecord {
            return empty
        }

        /**
         *
         * 生成一个普通的调用结果
         */
        fun newRecord(call: Any? = null): CallRecord {
            val value = idCounter.getAndIncrement()
            return CallRecord(value, call)
        }
    }
}
