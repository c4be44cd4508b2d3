/*
 * Handles capture events from the message bus: records a screenshot data event attributed to the
 * scene currently on top of SceneStack, then shows four toast messages one after another.
 */
package com.aldenor.android.bach.app

import com.aldenor.android.analyse.SceneLoggerFactory
import com.aldenor.android.bach.R
import com.aldenor.android.bach.app.c.ScreenshotEvent
import com.aldenor.android.common.ToastUtil
import com.aldenor.android.common.DataLogger
import com.aldenor.android.common.event.CaptureEvent
import com.aldenor.android.common.router.SceneStack
import com.bytedance.common.utility.f
import com.ss.android.messagebus.Subscriber

object GlobalEventHandler {

    /**
     * The Subscriber annotation lets the message bus deliver each CaptureEvent to this method.
     */
    @Subscriber
    fun onCapture(event: CaptureEvent) {
        DataLogger.logData(SceneLoggerFactory.create(SceneStack.getTop()), ScreenshotEvent())
        f.b("GlobalEventHandler", "${event.source} capture")
        ToastUtil.showMessage(R.string.alert_report_bug)
        ToastUtil.showMessage(R.string.alert_title_report_bug)
        ToastUtil.showMessage(R.string.yes)
        ToastUtil.showMessage(R.string.no)
    }

}
