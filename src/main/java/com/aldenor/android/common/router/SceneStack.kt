/*
 * Keeps a main-thread stack of SceneStates as a chain linked through prev, rooted at a fixed base
 * state with an empty page. push puts a state on top and fills in its scene and requestId from its
 * page or its next state. pop removes the top, or unlinks a state buried deeper.
 */
package com.aldenor.android.common.router

import android.os.Looper
import com.bytedance.common.utility.f

object SceneStack {
    var pendingState: SceneState? = null

    private val emptyPage = Page("")
    private val baseState = SceneState(emptyPage)
    private var topState = baseState
    private var sessionId = ""

    private fun assertMainThread() {
        assert(Looper.getMainLooper() == Looper.myLooper())
    }

    fun push(page: SceneState) {
        assertMainThread()
        page.prev = topState
        val pageScene = page.page.scene
        val targetScene = page.next?.scene
        // The page's own scene wins; e.g. page scene null and next.scene Search gives Search,
        // otherwise scene keeps its value.
        if (pageScene == null && targetScene != null && targetScene != Scene.None) {
            page.scene = targetScene
        }
        else if (pageScene != null) {
            page.scene = pageScene
        }
        if (page.requestId == "") {
            page.requestId = page.next?.requestId ?: ""
        }

        f.b("SceneStack", "push: $page, current[scene:$pageScene, session:${sessionId}, requestId:${page.requestId}]")
        topState = page
    }

    fun pop(page: SceneState) {
        assertMainThread()
        // page match top ?
        val top = topState
        // States compare by identity; a non-top match is spliced out while the top stays
        // unchanged.
        if (page != top) {
            // in under layer
            var p: SceneState? = top.prev
            var pr = top
            while (p != baseState) {
                p = pr.prev
                if (p == null) break
                pr = if (p == page) {
                    pr.prev = p.prev
                    break
                } else {
                    p
                }
            }
            f.e("SceneStack", "IllegalViewStack, Please check you lifecycle about any playerView that use viewStack, but [page:$p] be removed")
            return
        }

        // reset page
        val prev = top.prev ?: return
        f.b("SceneStack", "pop: $topState, current[scene:${prev.scene}, session:${sessionId}, requestId:${prev.requestId}]")
        topState = prev
    }

    fun getTop(): SceneState {
        return topState
    }
}
