/*
 * Shows an alert dialog started from any Context, hosted in this activity. Builder.build stores
 * the caller's listeners in static SparseArrays under a new call id. It packs that id, the texts,
 * the flags and each button's label and action into a Bundle extra. onCreate rebuilds the dialog
 * from that Bundle and routes every button through one shared listener, which may open the
 * button's action URI. Cancelling or dismissing the dialog finishes the activity, and onDestroy
 * then drops the stored listeners.
 */
package com.aldenor.android.bach.app

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.support.v7.app.AppCompatActivity
import android.text.TextUtils
import android.util.SparseArray
import com.aldenor.android.bach.R
import com.aldenor.android.bach.design.widget.dialog.AlertDialogBuilder
import com.bytedance.apm.agent.instrumentation.ActivityInstrumentation
import com.bytedance.apm.agent.instrumentation.PageInstrumentation
import com.bytedance.common.utility.DebugLogger
import java.util.concurrent.atomic.AtomicInteger

class AlertActivity : AppCompatActivity(), DialogInterface.OnCancelListener, DialogInterface.OnDismissListener {

    /**
     * This state is shared by Builder and every activity instance for the whole process. The
     * listeners are kept here because they cannot travel inside an Intent, and the call id ties
     * each launch to its own entries.
     */
    companion object {
        private val callIdCounter = AtomicInteger()
        private val clickListeners = SparseArray<DialogInterface.OnClickListener>()
        private val cancelListeners = SparseArray<DialogInterface.OnCancelListener>()
    }

    class Builder {
        private var clickListener: DialogInterface.OnClickListener? = null
        private var cancelListener: DialogInterface.OnCancelListener? = null

        private val args = Bundle()

        fun setCancelable(cancelable: Boolean): Builder {
            args.putBoolean("cancelable", cancelable)
            return this
        }

        fun setAutoClose(autoClose: Boolean): Builder {
            args.putBoolean("autoClose", autoClose)
            return this
        }

        fun setTitle(title: String): Builder {
            args.putString("title", title)
            return this
        }

        fun setText(text: String): Builder {
            args.putString("text", text)
            return this
        }

        fun setPositiveButton(label: String, action: String): Builder {
            args.putStringArray("positive", arrayOf(label, action))
            return this
        }

        fun setNegativeButton(label: String, action: String): Builder {
            args.putStringArray("negative", arrayOf(label, action))
            return this
        }

        fun setNeutralButton(label: String, action: String): Builder {
            args.putStringArray("neutral", arrayOf(label, action))
            return this
        }

        fun setOnClickListener(listener: DialogInterface.OnClickListener): Builder {
            clickListener = listener
            return this
        }

        fun setOnCancelListener(listener: DialogInterface.OnCancelListener): Builder {
            cancelListener = listener
            return this
        }

        /**
         * Each build takes a new id from the atomic counter, so alerts built one after another
         * (for example with ids 1 and 2) keep separate listener entries.
         */
        fun build(context: Context): Intent {
            val callId = callIdCounter.incrementAndGet()
            args.putInt("call_id", callId)
            clickListener?.also { clickListeners.put(callId, it) }
            cancelListener?.also { cancelListeners.put(callId, it) }

            val intent = Intent(context, AlertActivity::class.java)
            intent.run {
                // NEW_TASK is needed to start an activity from a Context that is not an activity,
                // such as the application context.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
                putExtra("message_info", args)
            }
            return intent
        }
    }

    private var title = ""
    private var cancelable = true
    private var autoClose = true
    /**
     * This is read from the extras in onCreate. It is the key into the static listener arrays for
     * the click, cancel and destroy paths.
     */
    private var callId = 0
    private var positiveAction: String? = null
    private var negativeAction: String? = null
    private var neutralAction: String? = null
    /**
     * All three buttons share this listener, and which tells them apart. The caller's listener
     * runs first, and after it a non-empty action for the pressed button is opened.
     */
    private val clickListener = DialogInterface.OnClickListener { di, which ->
        clickListeners.get(callId, null)?.onClick(di, which)
        when (which) {
            DialogInterface.BUTTON_POSITIVE -> {
                if (!TextUtils.isEmpty(positiveAction)) {
                    openAction(positiveAction!!)
                }
            }
            DialogInterface.BUTTON_NEGATIVE -> {
                if (!TextUtils.isEmpty(negativeAction)) {
                    openAction(negativeAction!!)
                }
            }
            DialogInterface.BUTTON_NEUTRAL -> {
                if (!TextUtils.isEmpty(neutralAction)) {
                    openAction(neutralAction!!)
                }
            }
        }
        // A click dismisses the dialog only when both flags are set. A missing cancelable key
        // reads as false, while autoClose defaults to true. So for a Builder that never called
        // setCancelable, a click leaves the dialog open.
        if (autoClose && cancelable) {
            di.dismiss()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        PageInstrumentation.onAction("com.aldenor.android.bach.app.AlertActivity", "onCreate")
        ActivityInstrumentation.onTrace("com.aldenor.android.bach.app.AlertActivity", "onCreate", true)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_alert)

        // Without the bundle there is nothing to show, so the activity finishes at once. The
        // closing trace call is repeated before this early return.
        val messageInfo = intent.getBundleExtra("message_info")
        if (messageInfo == null) {
            finish()
            ActivityInstrumentation.onTrace("com.aldenor.android.bach.app.AlertActivity", "onCreate", false)
            return
        }
        callId = messageInfo.getInt("call_id")
        val builder = AlertDialogBuilder(this)
        title = messageInfo.getString("title") ?: ""
        autoClose = messageInfo.getBoolean("autoClose", true)
        builder.setTitle(title)
        builder.setMessage(messageInfo.getString("text"))
        cancelable = messageInfo.getBoolean("cancelable")
        builder.setCancelable(cancelable)
        // Each button array holds the label first and then the action, as the Builder writes it.
        // When an array is missing, that button is left out and its action stays null.
        messageInfo.getStringArray("positive")?.also {
            builder.setPositiveButton(it[0], clickListener)
            positiveAction = it[1]
        }
        messageInfo.getStringArray("negative")?.also {
            builder.setNegativeButton(it[0], clickListener)
            negativeAction = it[1]
        }
        messageInfo.getStringArray("neutral")?.also {
            builder.setNeutralButton(it[0], clickListener)
            neutralAction = it[1]
        }
        builder.setOnCancelListener(this as DialogInterface.OnCancelListener)
        builder.setOnDismissListener(this as DialogInterface.OnDismissListener)
        builder.show()
        ActivityInstrumentation.onTrace("com.aldenor.android.bach.app.AlertActivity", "onCreate", false)
    }

    public override fun onResume() {
        PageInstrumentation.onAction("com.aldenor.android.bach.app.AlertActivity", "onResume")
        ActivityInstrumentation.onTrace("com.aldenor.android.bach.app.AlertActivity", "onResume", true)
        super.onResume()
        ActivityInstrumentation.onTrace("com.aldenor.android.bach.app.AlertActivity", "onResume", false)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        ActivityInstrumentation.onTrace("com.aldenor.android.bach.app.AlertActivity", "onWindowFocusChanged", true)
        super.onWindowFocusChanged(hasFocus)
    }

    /**
     * An action whose URI path ends in .apk is downloaded under its last path segment. For
     * example, the path /files/app.apk splits into "", "files" and "app.apk", so the file is saved
     * as app.apk. Any other URI goes to ACTION_VIEW. A URI with no path, or one with no activity
     * to handle it, throws an exception that is caught and only logged.
     */
    private fun openAction(action: String) {
        try {
            val uri = Uri.parse(action)
            if (uri.path!!.endsWith(".apk")) {
                val pathSegment = uri.path!!.split("/")
                if (pathSegment.isNotEmpty()) {
                    enqueueDownload(uri, title, pathSegment[pathSegment.size - 1])
                }
            } else {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = uri
                startActivity(intent)
            }
        } catch (e: Exception) {
            DebugLogger.d("AlertActivity", "action parse error", e)
        }
    }

    /**
     * While the dialog is not cancelable, Back is ignored, so the activity stays on screen.
     */
    override fun onBackPressed() {
        if (cancelable) {
            super.onBackPressed()
        }
    }

    /**
     * Queues the file into the public Downloads directory with a completion notification. It then
     * registers a receiver on the application context, so the receiver still fires after this
     * activity has finished.
     */
    private fun enqueueDownload(uri: Uri, description: String, fileName: String) {
        val manager = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val request = DownloadManager.Request(uri).apply {
            setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
            setDescription(description)
            setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            setMimeType("application/vnd.android.package-archive")
            allowScanningByMediaScanner()
            setVisibleInDownloadsUi(true)
        }
        val downloadId = manager.enqueue(request)
        val filter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        applicationContext.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // The completion broadcast covers every download, so the receiver acts only on the
                // id that enqueue returned. It then unregisters itself and opens the file with the
                // APK MIME type in a new task.
                val id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
                if (downloadId == id) {
                    context.unregisterReceiver(this)
                    val view = Intent(Intent.ACTION_VIEW).apply {
                        setDataAndType(manager.getUriForDownloadedFile(downloadId), "application/vnd.android.package-archive")
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    context.startActivity(view)
                }
            }
        }, filter)
    }

    /**
     * Forwards the cancel to the caller's listener before finishing. A plain dismissal reaches
     * only onDismiss.
     */
    override fun onCancel(dialog: DialogInterface?) {
        cancelListeners.get(callId, null)?.onCancel(dialog)
        finish()
    }

    override fun onDismiss(dialog: DialogInterface?) {
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Entries are removed only when the activity is really finishing. On a configuration
        // change, the recreated activity reads the same call id from its Intent and still finds
        // its listeners.
        if (isFinishing) {
            clickListeners.remove(callId)
            cancelListeners.remove(callId)
        }
    }
}
