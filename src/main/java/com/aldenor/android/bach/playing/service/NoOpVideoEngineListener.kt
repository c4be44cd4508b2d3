/*
 * Gives each method it overrides from com.ss.ttvideoengine.h an empty body, so a subclass
 * overrides only the callbacks it needs and the rest do nothing; being open rather than abstract,
 * it can also be passed as is.
 */
package com.aldenor.android.bach.playing.service

import com.ss.ttvideoengine.e_2
import com.ss.ttvideoengine.f.a

/**
 * No-op implementation of the [com.ss.ttvideoengine.h] callbacks.
 */
open class NoOpVideoEngineListener : com.ss.ttvideoengine.h {
    override fun a(source: e_2?) {

    }

    override fun a(source: e_2?, progress: Int) {

    }

    override fun a(source: e_2?, width: Int, height: Int) {

    }

    override fun a(error: a?) {

    }

    override fun b(percent: Int) {

    }

    override fun b(source: e_2?) {

    }

    override fun b(source: e_2?, progress: Int) {

    }

    override fun c(source: e_2?) {

    }

    override fun c(source: e_2?, position: Int) {

    }

    override fun d(source: e_2?) {

    }

    override fun d(source: e_2?, time: Int) {

    }

}
