/*
 * Gives empty default bodies to these engine listener methods, so an implementation overrides only
 * the ones it needs. Any listener method without a body here must still be implemented.
 */
package com.aldenor.android.bach.device

import com.ss.ttvideoengine.e_2
import com.ss.ttvideoengine.h
import com.ss.ttvideoengine.i

/** The video engine's two listeners in one; a fetcher only answers errors and fetched video info. */
interface PlayerCallback : h, i {
    override fun b(engine: e_2?, state: Int) {}
    override fun d(engine: e_2?, state: Int) {}
    override fun a(engine: e_2?, width: Int, height: Int) {}
    override fun c(engine: e_2?, percent: Int) {}
    override fun a(engine: e_2?) {}
    override fun b(engine: e_2?) {}
    override fun c(engine: e_2?) {}
    override fun d(engine: e_2?) {}
    override fun b(status: Int) {}
}
