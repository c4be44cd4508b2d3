package com.aldenor.android.common.router

import java.io.Serializable
import java.util.concurrent.atomic.AtomicInteger

/**
 * Each instance gets a fresh id, so two pages with equal fields still have distinct tags.
 */
data class Page(val name: String, val fullScreen: Boolean = false, val scene: Scene? = null, val saveLastClick: Boolean = false) : Serializable {

    companion object {
        private val cache = LinkedHashMap<String, Page>()
        private val idInc = AtomicInteger()
        private val Null = Page("")

        /**
         * A null or unknown tag yields the shared empty-name page, never null.
         */
        fun fromTag(tag: String?): Page {
            return cache[tag ?: return Null] ?: Null
        }

        fun empty(): Page {
            return Null
        }
    }

    /**
     * Ids start at 1 and only grow, so tag (name + id) is unique within the process.
     */
    val id: Int = idInc.addAndGet(1)
    val tag: String

    init {
        // every page is registered by its tag so it can be looked up again after parceling
        tag = name + id
        cache[tag] = this
    }
}
