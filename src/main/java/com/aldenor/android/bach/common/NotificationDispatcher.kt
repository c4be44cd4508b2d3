/*
 * Turns pushed messages into alerts the user sees. handle routes Ops, Notification and Update
 * messages by their style, either to a system notification or, for dialog style while the app is
 * in the foreground, to an AlertActivity screen. showNotification builds the tap intent, the
 * light, vibration and sound effects and up to three action buttons from the message's extra JSON.
 * It also registers a channel on Android O and later, then posts under the message id. showDialog
 * reads the same positive, negative and neutral keys but passes their labels and URIs to
 * AlertActivity's builder.
 */
package com.aldenor.android.bach.common

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.support.v4.app.NotificationCompat
import android.text.TextUtils
import com.aldenor.android.bach.R
import com.aldenor.android.bach.app.AlertActivity
import com.aldenor.android.bach.app.MainActivity
import com.aldenor.android.bach.common.utils.SceneStack
import com.aldenor.android.bach.push.Category
import com.aldenor.android.bach.push.MessageInfo
import com.aldenor.android.bach.push.MessageHandler
import com.aldenor.android.bach.push.Style
import org.json.JSONObject

class NotificationDispatcher(private val appContext: Context) : MessageHandler {

    /**
     * Always returns true, even for categories or styles that fall into the empty branches and
     * show nothing.
     */
    override fun handle(category: Category, message: MessageInfo): Boolean {
        when (category) {
            Category.Ops, Category.Notification, Category.Update -> when (message.style) {
                Style.Dialog -> {
                    // A dialog needs the app on screen; when SceneStack reports background, the
                    // message is shown as a notification instead of starting an activity.
                    if (SceneStack.isBackground) {
                        showNotification(message)
                    } else {
                        showDialog(message)
                    }
                }
                Style.Notification -> {
                    showNotification(message)
                }
                else -> {
                }
            }

            else -> {
            }
        }
        return true
    }

    fun showNotification(message: MessageInfo) {
        // A null or empty uri opens MainActivity; otherwise a VIEW intent on the parsed URI lets
        // whatever activity matches it handle the tap.
        var intent = if (TextUtils.isEmpty(message.uri)) {
            Intent(appContext, MainActivity::class.java)
        } else {
            Intent(Intent.ACTION_VIEW, Uri.parse(message.uri))
        }
        // These extras let the opened screen tell that it came from a notification and which
        // message it was.
        intent.putExtra("is_from_notification", true)
        intent.putExtra("notification_message_id", message.id)
        intent.addCategory(Intent.CATEGORY_BROWSABLE)
        intent.addCategory(Intent.CATEGORY_DEFAULT)

        // CLEAR_TOP drops activities above an existing instance of the target, so the tap returns
        // to it rather than stacking a copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        val pIntent =
            PendingIntent.getActivity(appContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)

        // The same id names the builder's channel and, on O and later, the channel created below;
        // a notification posted to a channel that does not exist is not shown there.
        val notificationChannelId =
            appContext.getString(R.string.default_message_notification_id)
        val builder = NotificationCompat.Builder(appContext, notificationChannelId)
            .setSmallIcon(R.drawable.ic_push_logo)
            .setContentTitle(message.title)
            .setContentText(message.content)
            .setAutoCancel(true)
            .setFullScreenIntent(pIntent, false)
        if (message.image != null) {
            builder.setLargeIcon(message.image)
        }

        // Collects the DEFAULT_* bits for the requested effects, e.g. led and sound on give
        // DEFAULT_LIGHTS or DEFAULT_SOUND with vibration left out; lights are green, 300 ms on and
        // 1000 ms off.
        var defaults = 0
        if (message.led) {
            builder.setLights(Color.GREEN, 300, 1000)
            defaults = defaults or Notification.DEFAULT_LIGHTS
        }
        if (message.vibrator) {
            defaults = defaults or Notification.DEFAULT_VIBRATE
            builder.setVibrate(longArrayOf(0, 100, 200, 300))
        }
        if (message.sound) {
            defaults = defaults or Notification.DEFAULT_SOUND
            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
        }
        // Set once after all three checks; zero means no default effects.
        builder.setDefaults(defaults)

        val actions = message.extra
        if (actions != null) {
            // The fixed key order sets the button order; missing keys or values that are not JSON
            // objects are skipped.
            val keys = listOf("positive", "negative", "neutral")
            for (key in keys) {
                val actionBtn = actions.optJSONObject(key)
                if (actionBtn != null) {
                    addActionButton(builder, actionBtn)
                }
            }
        }

        val nm = appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Re-creating an existing channel only updates its name, so the vibration flag set here
        // takes effect only when the channel is first created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel =
                NotificationChannel(
                    notificationChannelId,
                    message.title,
                    NotificationManager.IMPORTANCE_DEFAULT
                )
            channel.enableVibration(message.vibrator)
            nm.createNotificationChannel(channel)
        }
        // Posting with the message id replaces any shown notification that has the same id.
        nm.notify(message.id, builder.build())
    }

    /**
     * Adds nothing when the action URI is missing or empty, when the label is missing, or when any
     * step throws.
     */
    private fun addActionButton(builder: NotificationCompat.Builder, actionJson: JSONObject) {
        try {
            // The null fallback turns a missing key into null, so a button without a label is
            // dropped by the check below.
            val label = actionJson.optString("label", null)
            val uriString = actionJson.optString("action", null)

            if (TextUtils.isEmpty(uriString)) {
                return
            }
            val uri = Uri.parse(uriString)

            if (label != null && uri != null) {
                // Every button shares request code 0, but each button's own data URI keeps its
                // PendingIntent separate from the others.
                val intent = Intent(Intent.ACTION_VIEW, uri)
                intent.addCategory(Intent.CATEGORY_DEFAULT)
                intent.addCategory(Intent.CATEGORY_BROWSABLE)
                val pIntent =
                    PendingIntent.getActivity(
                        appContext,
                        0,
                        intent,
                        PendingIntent.FLAG_UPDATE_CURRENT
                    )
                builder.addAction(android.R.drawable.btn_default, label, pIntent)
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Starts AlertActivity with an intent built by its builder, using the stored context.
     */
    private fun showDialog(info: MessageInfo) {
        val builder = AlertActivity.Builder()
        val actions = info.extra
        // The true default applies only when extra is null; when extra exists without a cancelable
        // key, optBoolean returns false.
        val isCancelable = actions?.optBoolean("cancelable") ?: true
        builder.setCancelable(isCancelable)
        builder.setTitle(info.title)
        builder.setText(info.content)
        actions?.also {
            val positiveBtn = actions.optJSONObject("positive")
            // A button is added only if its object has a label; a missing action gives an empty
            // string, because optString without a fallback returns empty.
            if (positiveBtn != null && positiveBtn.has("label")) {
                val label = positiveBtn.optString("label")
                val uri = positiveBtn.optString("action")
                builder.setPositiveButton(label, uri)
            }
            val negativeBtn = actions.optJSONObject("negative")
            if (negativeBtn != null && negativeBtn.has("label")) {
                val label = negativeBtn.optString("label")
                val uri = negativeBtn.optString("action")
                builder.setNegativeButton(label, uri)
            }
            val neutralBtn = actions.optJSONObject("neutral")
            if (neutralBtn != null && neutralBtn.has("label")) {
                val label = neutralBtn.optString("label")
                val uri = neutralBtn.optString("action")
                builder.setNeutralButton(label, uri)
            }
        }
        val intent = builder.build(appContext)
        appContext.startActivity(intent)
    }
}
