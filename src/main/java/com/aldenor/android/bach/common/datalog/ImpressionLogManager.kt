/*
 * Records feed impressions through ImpressionManager and turns each batch it hands back into
 * client_show events. logImpression wraps the caller's identifiers in an ImpressionItem whose
 * getExtra() JSON carries them, tracks it under FEED_GROUP and nudges ImpressionHandler. The
 * handler counts those nudges and, when forced or past its limit, posts an immediate flush message
 * that calls getImpressions() and keeps repolling while results remain. buildResult reads the same
 * keys getExtra() writes and emits one ClientShowEvent per item. impressionInProgress is the state
 * shared between buildResult and the handler.
 */
package com.aldenor.android.bach.common.datalog

import android.os.Handler
import android.os.Message
import com.aldenor.android.bach.common.datalog.datalogevents.ClientShowEvent
import com.aldenor.android.common.router.GroupType
import com.aldenor.android.common.router.Page
import com.aldenor.android.common.router.PageType
import com.aldenor.android.common.router.Scene
import com.bytedance.article.common.impression.ImpressionGroup
import com.bytedance.article.common.impression.ImpressionHost
import com.bytedance.article.common.impression.ImpressionManager
import com.bytedance.common.utility.f
import org.json.JSONArray
import org.json.JSONObject

object ImpressionLogManager : ImpressionManager<ImpressionGroup>(Int.MAX_VALUE) {
    /**
     * Set while buildResult() turns a batch into events; a flush message arriving meanwhile does nothing and
     * is not rescheduled.
     */
    private var impressionInProgress = false
    /**
     * logImpression always tracks into this one group, so those impressions share the group id
     * "GROUP_KEY_FEED".
     */
    private val FEED_GROUP = object : ImpressionGroup {
        override fun getGroupId(): String {
            return "GROUP_KEY_FEED"
        }
    }

    private var TAG = "DataLogImpressionManager"

    /**
     * Carrier for one impression: getId and getType expose the item id and GroupType.value, and
     * the remaining values travel in getExtra().
     */
    private class ImpressionItem(private val itemId: String, private val itemType: GroupType, private val fromItemId: String, private val fromItemType:GroupType?,
                                 private val requestId: String, private val page: Page, private val fromPage:Page?, private val position: PageType, private val scene: Scene)
        : com.bytedance.article.common.impression.ImpressionItem {
        override fun getId(): String {
            return itemId
        }

        override fun getType(): Int {
            return itemType.value
        }

        /**
         * Nullable source values are written as empty strings, so every key is present and
         * buildResult passes an empty label to fromLabel or fromTag.
         */
        override fun getExtra(): JSONObject {
            return JSONObject().apply {
                put("request_id", requestId)
                put("group_type", itemType.label)
                put("from_group_id", fromItemId)
                put("from_group_type", fromItemType?.label ?: "")
                put("page", page.tag)
                put("from_page", fromPage?.tag ?: "")
                put("position", position.label)
                put("scene", scene.value)
            }

        }

        /**
         * Constant settings returned to ImpressionManager, so every feed item gets the same 100,
         * 0.5 and 100 whatever its page or scene.
         */
        override fun getMinDuration(): Long {
            return 100
        }

        override fun getVisibleRatio(): Float {
            return 0.5f
        }

        override fun getDelay(): Long {
            return 100
        }
    }

    /**
     * Handler() with no arguments binds to the Looper of the thread that first initialises
     * ImpressionLogManager, so that thread needs a Looper and flush messages run on it.
     */
    class ImpressionHandler : Handler() {
        /**
         * Counts non-forced flush() calls since the last posted flush, and is reset to 0 whenever
         * a flush is posted.
         */
        private var pendingCount = 0
        private val MSG_FLUSH = 10000
        private val MAX_PENDING = 20
        override fun handleMessage(msg: Message) {
            if (msg == null) {
                super.handleMessage(msg)
                return
            }
            if (msg.what == MSG_FLUSH) {
                // While buildResult is running the message is dropped with no reschedule, so
                // polling stops until a later flush() posts again.
                if (!impressionInProgress) {
                    val list = ImpressionLogManager.getImpressions()
                    if (!list.isEmpty()) {
                        // Keeps polling every 5000 ms while getImpressions() returns a non-empty list, and
                        // stops once it comes back empty.
                        ImpressionLogManager.handler.sendEmptyMessageDelayed(ImpressionLogManager.handler.MSG_FLUSH, 5000)
                    }
                }
            }
        }

        // Flushes right away when forced or once more than MAX_PENDING calls have piled up
        fun flush(force: Boolean = false) {
            // Starting at 0, the first 21 non-forced calls only raise pendingCount to 21, and the
            // 22nd posts the flush; a forced call posts at once whatever the count.
            if (pendingCount > MAX_PENDING || force) {
                pendingCount = 0
                // Removing first folds any queued delayed poll into this single immediate message.
                removeMessages(MSG_FLUSH)
                sendEmptyMessageDelayed(MSG_FLUSH, 0)
            } else {
                pendingCount++
            }
        }
    }

    /**
     * The apply call is a non-forced flush, so it only raises pendingCount to 1 and posts nothing.
     */
    private val handler: ImpressionHandler = ImpressionHandler().apply {
        flush()
    }


    /**
     * Defaults to force = true, unlike logImpression, which passes false and relies on the pending
     * count.
     */
    fun collectImpressions(force: Boolean = true) {
        handler.flush(force)
    }

    /**
     * Runs each JSON item back through the from-label lookups, so the labels written in
     * ImpressionItem.getExtra() must match what fromLabel and fromTag accept.
     */
    override fun buildResult(group: ImpressionGroup, impressionItems: JSONArray): ImpressionGroup {
        f.c(TAG, "impressionItems is :" + impressionItems)

        // Set before the loop and cleared after it, so the flag covers every item of the batch.
        impressionInProgress = true
        val length = impressionItems.length()

        (0 until length).forEach { i ->
            val item = impressionItems.optJSONObject(i)
            item?.let {
                // org.json opt getters return "" or 0 for missing keys, so a missing field becomes
                // an empty label for the lookups or a zero duration.
                val itemId = item.optString("id")
                val itemType = GroupType.fromLabel(item.optString("group_type"))
                val fromItemId = item.optString("from_group_id")
                val fromItemType = GroupType.fromLabel(item.optString("from_group_type"))
                val duration     = item.optLong("duration")
                val requestId    = item.optString("request_id")
                val page         = Page.fromTag(item.optString("page"))
                val fromPage     = Page.fromTag(item.optString("from_page"))
                val position     = PageType.fromLabel(item.optString("position"))
                val scene        = Scene.fromValue(item.optString("scene"))

                val event = ClientShowEvent().apply {
                    this.scene = scene
                    this.page = page
                    group_id = itemId
                    group_type = itemType
                    this.position = position
                    this.duration = duration
                    // The one duration read from the item fills both duration and max_duration.
                    max_duration = duration
                    request_id = requestId
                    from_group_id = fromItemId
                    from_group_type = fromItemType
                    from_page = fromPage
                }

                f.c("SceneStack@" + page.name + "#" + event.event_name, event.toString())
                com.ss.android.common.c.a.a(event.event_name, event.toJsonObject())
            }
        }
        impressionInProgress = false
        // The group is returned unchanged; the logged events are the only output.
        return group
    }

    fun logImpression(itemId: String, itemType: GroupType, fromItemId: String, fromItemType: GroupType?,
                      layout: ImpressionHost, requestId: String, page: Page, fromPage: Page?, position: PageType, scene: Scene) {
        f.c(TAG, "Impression id is :" + itemId + ", type is " + itemType)
        // The item is tracked before collectImpressions(false) counts it toward a flush.
        trackImpression(FEED_GROUP, ImpressionItem(itemId, itemType, fromItemId, fromItemType, requestId, page, fromPage, position, scene), layout)
        collectImpressions(false)
    }
}
