/*
 * Shows short custom toasts on the main thread from any caller. A public call resets the style
 * fields, stores the text and posts message 0 to a main-looper handler. The handler inflates one
 * of two layouts, sets the text and shows the toast. Only one message is queued at a time, so
 * calls made before it runs end up showing only the latest text.
 */
package com.aldenor.android.common

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.TextView
import android.widget.Toast
import com.bytedance.article.common.monitor.ensure.ensureNotReachHere
import com.bytedance.common.utility.DebugLogger

object ToastUtil {
    private var yOffset = 0
    private var duration = 0
    private var gravity = Gravity.CENTER
    private var playing = false
    private var message = ""

    /**
     * Reads the shared fields only when it runs, so it uses whatever values the most recent call
     * stored.
     */
    private val handler = Handler(Looper.getMainLooper(), Handler.Callback {
        val context: Context = AppContextHolder.getApp()
        val toast = ToastUtils2.makeText(context, "", duration)
        // The playing flag picks the layout; reset always clears it, so only the common background
        // is used.
        val root = View.inflate(context, if (playing) R.layout.playing_toast_bg else R.layout.common_toast_bg, null)
        val textView = root.findViewById<TextView>(R.id.tvToastContent)!!
        toast.setView(root)
        toast.setGravity(gravity, 0, yOffset)
        toast.duration = Toast.LENGTH_SHORT
        textView.text = message
        try {
            toast.show()
        } catch (e: Exception) {
            DebugLogger.d("ToastUtil", "toast error", e)
            e.ensureNotReachHere()
        }

        true
    })

    fun showMessage(message: String?) {
        reset()

        message?.let {
            this.message = it
            // If a show is already pending, only the stored text changes and no second toast is
            // queued.
            if (!handler.hasMessages(0)) {
                handler.sendEmptyMessage(0)
            }
        }
    }

    fun showMessage(res: Int) {
        reset()

        try {
            // Resource ids of 0 or less are ignored; a lookup failure is logged and nothing is
            // shown.
            if (res > 0) {
                message = AppContextHolder.getApp().getString(res)
                if (!handler.hasMessages(0)) {
                    handler.sendEmptyMessage(0)
                }
            }
        } catch (e: Exception) {
            DebugLogger.d(e.message)
        }

    }

    /**
     * 重置定制属性，保证数据同步
     */
    private fun reset() {
        duration = 0
        gravity = Gravity.CENTER
        yOffset = 0
        playing = false
    }
}
