/*
 * Receives Firebase messages, turns each into a Category plus MessageInfo, and hands it to
 * PushManager.dispatch. A non-empty data map is treated as a JSON payload, read from the entry
 * named by PushDependManager. Its category comes from a nested extra_str object, and the message
 * is dropped when that yields Category.None. When the payload has an image URL, dispatch waits for
 * the image fetch. Messages with no data but a notification block are dispatched directly as
 * Category.Ops.
 */
package com.aldenor.android.bach.push

import android.graphics.Bitmap
import android.net.Uri
import android.text.TextUtils
import com.aldenor.android.common.widget.image.ImagePipelineManager
import com.bytedance.common.utility.f
import com.bytedance.common.utility.k
import com.facebook.common.references.CloseableReference
import com.facebook.datasource.DataSource
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber
import com.facebook.imagepipeline.image.CloseableImage
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.ss.android.push.PushDependManager
import org.json.JSONObject

class MessagingService : FirebaseMessagingService() {

    private val tag = "MessagingService"

    override fun onMessageReceived(message: RemoteMessage?) {
        message ?: return

        // Any exception while reading or dispatching the message goes to PushDependManager instead
        // of escaping the service callback.
        try {
            val from = message.a()
            val data = message.b()

            f.e(tag, "Message $from data payload $data")

            // When data is present, only the payload entry is used and any notification block is
            // ignored; a missing entry becomes an empty string.
            if (!data.isEmpty()) {
                dispatchPayload(1, data[PushDependManager.inst().gcmPayloadName] ?: "", 5)
            } else {
                // Fields missing from the notification become empty strings. The id and image type
                // are 0, and the last two arguments are null.
                val notification = message.c()
                if (notification != null) {
                    f.b(tag, "Message Notification Body: ${notification.b()}")
                    val title = notification.a() ?: ""
                    val text = notification.b() ?: ""
                    val imageUrl = notification.c() ?: ""
                    PushManager.dispatch(
                            Category.Ops,
                            MessageInfo(0, title, text, imageUrl, 0, null, null)
                    )
                }
            }
        } catch (e: Exception) {
            PushDependManager.inst().handleException(e)
        }
    }

    /**
     * Only type 1 has a branch, so any other type returns without dispatching anything.
     */
    private fun dispatchPayload(type: Int, payload: String, pushChannel: Int) {
        when (type) {
            1 -> {
                // Payloads rejected by k.a are dropped before JSON parsing is attempted.
                if (k.a(payload)) {
                    f.c(tag, "Message is empty")
                    return
                }
                try {
                    val json = JSONObject(payload)
                    // Absent keys fall back to defaults (0 for numbers, "" for strings). Each flag
                    // is true only for the exact value 1, so "sound": 2 disables sound.
                    val id = json.optInt("id")
                    val title = json.optString("title")
                    val text = json.optString("text")
                    val openUrl = json.optString("open_url")
                    val imageType = json.optInt("image_type", 0)
                    val imgUrl = json.optString("image_url")
                    val alertType = json.optInt("alert_type", 0)
                    val enableSound = json.optInt("sound", 0) == 1
                    val enableLed = json.optInt("use_led", 0) == 1
                    val enableVibrator = json.optInt("use_vibrator", 0) == 1
                    var extra: JSONObject? = null

                    var category = Category.None
                    // extra_str holds a JSON object encoded as a string and is parsed a second
                    // time. Without it, category stays None and the message is dropped below. A
                    // malformed extra_str throws and is caught by the outer handler.
                    if (json.has("extra_str")) {
                        val extraStr = json.optString("extra_str")

                        extra = JSONObject(extraStr)
                        val typeValue = extra.optInt("message_type")
                        // The numeric message_type is mapped to a category here. Values that map
                        // to Category.None also cause the message to be dropped.
                        category = Category.fromInt(typeValue)
                    }
                    if (category == Category.None) {
                        f.b(tag, "status $payload can't be resolved, category is none")
                        return
                    }

                    // An Update message is always shown as a Dialog, whatever alert_type says. For
                    // other categories, alert_type 0 gives Dialog, and 1 or any other value gives
                    // Notification.
                    val style = if (category == Category.Update) {
                        Style.Dialog
                    } else {
                        Style.fromAlertType(alertType)
                    }

                    // image starts null and is set only after a successful fetch.
                    val messageInfo = MessageInfo(id, title, text, openUrl, imageType, null, extra, style, enableSound, enableLed, enableVibrator)

                    try {
                        // With an image URL, dispatch moves into the fetch callbacks. Both of them
                        // dispatch, so the message is delivered with or without a picture.
                        if (!TextUtils.isEmpty(imgUrl)) {
                            val uri = Uri.parse(imgUrl)
                            ImagePipelineManager.fetchImage(
                                uri,
                                object : BaseBitmapDataSubscriber() {
                                    override fun onFailureImpl(dataSource: DataSource<CloseableReference<CloseableImage>>?) {
                                        f.b(tag, "status $imgUrl bitmap load error")
                                        PushManager.dispatch(category, messageInfo)
                                    }

                                    override fun onNewResultImpl(bitmap: Bitmap?) {
                                        f.b(tag, "status $imgUrl bitmap load success")
                                        // The bitmap is assigned as received, even if it is null.
                                        messageInfo.image = bitmap
                                        PushManager.dispatch(category, messageInfo)
                                    }
                                }
                            )
                        } else {
                            PushManager.dispatch(category, messageInfo)
                        }
                    } catch (e: Exception) {
                        // If starting the fetch throws, the message is still dispatched, just
                        // without an image.
                        f.d(tag, "status $openUrl is not illegal", e)
                        PushManager.dispatch(category, messageInfo)
                    }
                } catch (e: Exception) {
                    // Any parse failure, including a bad extra_str, drops the message and reports
                    // the exception.
                    f.d(tag, "status $payload can't be resolved, exception", e)
                    PushDependManager.inst().handleException(e)
                }
            }
        }
    }
}
