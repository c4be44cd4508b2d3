/*
 * Routes share requests from an Activity or Fragment to per-platform handlers and relays the
 * outcome to a listener. The companion keeps weak references to every manager it creates so
 * activity results can reach all live managers. share picks or lazily builds a handler, registers
 * this manager as its callback, then dispatches by content type. Handlers report back through the
 * onShare methods, which update one shared event and pass it to the weakly held listener.
 */
package com.aldenor.android.share.logic

import android.app.Activity
import android.content.Intent
import android.support.v4.app.Fragment
import android.util.SparseArray
import com.aldenor.android.analyse.group.GroupShareEvent
import com.aldenor.android.share.logic.content.FileContent
import com.aldenor.android.share.logic.content.ImageContent
import com.aldenor.android.share.logic.content.ItemLink
import com.aldenor.android.share.logic.content.LinkContent
import com.aldenor.android.share.logic.content.TextContent
import com.bytedance.common.utility.f
import io.reactivex.functions.Consumer
import java.lang.ref.WeakReference
import java.util.LinkedList

class ShareManager : ShareListener {
    companion object Factory {
        /**
         * Weak references let a manager be collected along with its host. Cleared entries are
         * pruned only in dispatchActivityResult.
         */
        private val instances = LinkedList<WeakReference<ShareManager>>()

        fun create(context: Activity): ShareManager = ShareManager(context).also { instances.add(WeakReference(it)) }

        fun create(fragment: Fragment): ShareManager = ShareManager(fragment).also {
            instances.add(WeakReference(it))
            f.b("ShareManager", "managers: ${instances.size}, ${instances.mapNotNull { it.get()?.hostRef?.get() }.size}")
        }

        /**
         * Forwards the result to each live manager and, in the same pass, keeps only the
         * references that still resolved. The list is then rebuilt so collected managers drop out.
         */
        fun dispatchActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
            val tmps = arrayListOf<WeakReference<ShareManager>>()
            for (wr in instances) {
                val manager = wr.get() ?: continue
                manager.dispatchActivityResult(requestCode, resultCode, data)
                tmps += wr
            }
            instances.clear()
            instances.addAll(tmps)
        }
    }

    /**
     * Held weakly so a lingering manager does not keep its Activity or Fragment alive. Once the
     * host is gone, share returns without doing anything.
     */
    private var hostRef: WeakReference<Any>

    /**
     * Handlers are cached by Platform ordinal, created on first use, and reused for later shares
     * and for result dispatch.
     */
    private var handlers: SparseArray<PlatformHandler> = SparseArray()
    /**
     * Held weakly, so the caller must keep its own reference to the listener, or outcomes are
     * dropped silently.
     */
    private var callbackRef: WeakReference<ShareListener>? = null

    /**
     * One event instance is reused for every outcome. Each callback overwrites status and
     * share_platform before passing the event on.
     */
    private val shareEvent = GroupShareEvent()

    private constructor(context: Activity) {
        hostRef = WeakReference(context)
    }

    private constructor(fragment: Fragment) {
        hostRef = WeakReference(fragment)
    }

    fun setCallback(callback: ShareListener) {
        callbackRef = WeakReference(callback)
    }

    fun share(shareData: ShareContentDefaults, platform: Platform) {
        val host = hostRef.get() ?: return
        var handler: PlatformHandler = when (platform) {
            // WhatsApp and OS share one IntentShareTarget stored under the OS ordinal, so sharing
            // to WhatsApp after OS reuses the same instance. Each branch builds a handler for the
            // host type on a cache miss and stores it. Any other platform throws
            // UnsupportedOperationException.
            Platform.WhatsApp,
            Platform.OS -> handlers.get(Platform.OS.ordinal, null) as IntentShareTarget?
                ?: when (host) {
                    is Activity -> IntentShareTarget(host)
                    is Fragment -> IntentShareTarget(host)
                    else -> error("Unsupport host")
                }.also { handlers.put(Platform.OS.ordinal, it) }

            Platform.Instagramp -> handlers.get(Platform.Instagramp.ordinal, null) as InstagramShareTarget?
                ?: when (host) {
                    is Activity -> InstagramShareTarget(host)
                    is Fragment -> InstagramShareTarget(host)
                    else -> error("Unsupport host")
                }.also { handlers.put(Platform.Instagramp.ordinal, it) }

            Platform.Facebook -> handlers.get(Platform.Facebook.ordinal, null) as FacebookShareTarget?
                ?: when (host) {
                    is Activity -> FacebookShareTarget(host)
                    is Fragment -> FacebookShareTarget(host)
                    else -> error("Unsupport host")
                }.also { handlers.put(Platform.Facebook.ordinal, it) }

            Platform.CopyLink -> handlers.get(Platform.CopyLink.ordinal, null) as ClipboardShareTarget?
                ?: when (host) {
                    is Activity -> ClipboardShareTarget(host)
                    is Fragment -> ClipboardShareTarget(host)
                    else -> error("Unsupport host")
                }.also { handlers.put(Platform.CopyLink.ordinal, it) }

            else -> throw UnsupportedOperationException("Unsupport platform")
        }
        // Set on every call so this handler's outcomes come back through this manager's callbacks.
        handler.setCallback(this)
        // ItemLink extends LinkContent, so its branch must come first. Otherwise an ItemLink would
        // be shared directly without fetching its link.
        when (shareData) {
            is ItemLink -> {
                // The link is fetched asynchronously. On failure the throwable is wrapped in an
                // Exception and reported as a share error for the requested platform.
                ShareLinkRepository.fetchShareLink(shareData).subscribe(ShareLinkConsumer(handler, shareData), object : Consumer<Throwable> {
                    override fun accept(t: Throwable) {
                        reportError(t)
                    }

                    private fun reportError(throwable: Throwable) {
                        onShareError(platform, Exception(throwable))
                    }
                })
            }

            is LinkContent -> {
                handler.shareLink(shareData)
            }
            is TextContent -> {
                handler.shareText(shareData)
            }
            is ImageContent -> {
                handler.shareImages(shareData)
            }
            is FileContent -> {
                handler.shareFile(shareData)
            }
            else -> throw IllegalStateException("Unsupport content type")
        }
    }

    override fun onShareEvent(event: GroupShareEvent) {
        super.onShareEvent(event)
    }

    /**
     * Each outcome stamps a status and the lowercased platform name (Facebook becomes facebook).
     * It then notifies the listener of the event before the specific outcome.
     */
    override fun onShareSuccess(platform: Platform) {
        val callback = callbackRef?.get()
        shareEvent.status = "success"
        shareEvent.share_platform = platform.name.toLowerCase()
        callback?.onShareEvent(shareEvent)
        callback?.onShareSuccess(platform)
    }

    override fun onShareCancel(platform: Platform) {
        shareEvent.status = "canceled"
        shareEvent.share_platform = platform.name.toLowerCase()
        val callback = callbackRef?.get()
        callback?.onShareEvent(shareEvent)
        callback?.onShareCancel(platform)
    }

    override fun onShareError(platform: Platform, exception: Exception?) {
        shareEvent.status = "failed"
        shareEvent.share_platform = platform.name.toLowerCase()
        val callback = callbackRef?.get()
        callback?.onShareEvent(shareEvent)
        callback?.onShareError(platform, exception)
    }

    /**
     * Offers the result to every cached handler, and each handler's handleActivityResult decides
     * what to do with it.
     */
    fun dispatchActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        for (i in 0 until handlers.size()) {
            val key = handlers.keyAt(i)
            val handler = handlers.get(key, null)
            handler?.handleActivityResult(requestCode, resultCode, data)
        }
    }
}
