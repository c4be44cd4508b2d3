/*
 * Builds and posts the player's media-style notification, whose buttons send numbered commands to
 * PlayerService and whose tap opens MainActivity for a given engine player. The constructor
 * creates a silent channel on Android O and later and prepares one service intent per command plus
 * a default builder. buildNotification replaces the builder on every call, attaches the cover
 * bitmap cached from an earlier fetch and starts a new asynchronous cover fetch. When that fetch
 * delivers, the copied bitmap is stored and, unless skipBitmap was set, a rebuilt notification is
 * handed to bitmapUpdatedListener. updateNotification and cancelNotification post and remove under
 * the same notification id.
 */
package com.aldenor.android.bach.playing

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.support.v4.app.NotificationCompat
import android.support.v4.media.session.MediaSessionCompat
import com.aldenor.android.bach.R
import com.aldenor.android.common.AppContextHolder
import com.aldenor.android.bach.app.MainActivity
import com.aldenor.android.bach.playing.service.EnginePlayerEnum
import com.aldenor.android.bach.playing.service.PlayerService
import com.aldenor.android.common.widget.image.ImagePipelineManager
import com.aldenor.android.db.Track
import com.bytedance.article.common.monitor.report.ExceptionReporter
import com.bytedance.common.utility.DebugLogger
import com.facebook.common.references.CloseableReference
import com.facebook.datasource.DataSource
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber
import com.facebook.imagepipeline.image.CloseableImage

class PlayingNotification constructor(private val context: Context, val bitmapUpdatedListener: OnBitmapUpdatedListener, private val mediaSessionToken: MediaSessionCompat.Token?) {

    /**
     * Receives notifications rebuilt after a cover image arrives; the implementer decides whether
     * and how to show them.
     */
    interface OnBitmapUpdatedListener {
        fun onNotificationUpdated(notification: Notification) : Unit
    }

    private lateinit var notificationManager: NotificationManager
    /**
     * Owned copy of the latest cover, reused as the large icon by every later build until a newer
     * fetch replaces it, so it can still show the previous cover meanwhile.
     */
    private var bitmap: Bitmap? = null
    /**
     * Only the subscriber stored here may apply its result, so a newer buildNotification call
     * turns any older pending fetch into a no-op.
     */
    private var bitmapSubscriber: BaseBitmapDataSubscriber? = null
    private val stopIntent: Intent
    private val prevIntent: Intent
    private val playPauseIntent: Intent
    private val nextIntent: Intent
    private val collectIntent: Intent
    private val deleteIntent: Intent
    /**
     * Replaced on every buildNotification call; the bitmap callback reads this field when it
     * fires, so it updates the most recently built builder.
     */
    private var builder: NotificationCompat.Builder


    init {
        notificationManager = AppContextHolder.getApp().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Channels exist only from Android O; this id must match the one passed to every builder.
        // Sound and vibration are disabled so track changes post silently.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val importance = NotificationManager.IMPORTANCE_LOW
            val mChannel = NotificationChannel("PLAY_SERVICE", "PLAY_SERVICE_CHANNEL", importance)
            mChannel.setSound(null, null)
            mChannel.enableVibration(false)
            mChannel.vibrationPattern = null
            mChannel.setDescription("PLAY_SERVICE")
            mChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            notificationManager.createNotificationChannel(mChannel)
        }
        
        // All six intents target the same service and differ only in the command extra, which
        // intent equality ignores; the distinct request codes in the build methods keep their
        // PendingIntents apart, and each code matches its intent's extra.
        stopIntent = Intent(context, PlayerService::class.java)
        stopIntent.putExtra("command_from_notification", 4)

        prevIntent = Intent(context, PlayerService::class.java)
        prevIntent.putExtra("command_from_notification", 1)

        playPauseIntent = Intent(context, PlayerService::class.java)
        playPauseIntent.putExtra("command_from_notification", 2)

        nextIntent = Intent(context, PlayerService::class.java)
        nextIntent.putExtra("command_from_notification", 3)

        collectIntent = Intent(context, PlayerService::class.java)
        collectIntent.putExtra("command_from_notification", 5)

        deleteIntent = Intent(context, PlayerService::class.java)
        deleteIntent.putExtra("command_from_notification", 6)

        // Default builder, so the field is set before any buildNotification call; it is discarded
        // on the first call.
        builder = NotificationCompat.Builder(AppContextHolder.getApp(), "PLAY_SERVICE")
        builder.setShowWhen(false)
        builder.setSmallIcon(R.drawable.ic_push_logo)
        builder.setSound(null)
        builder.setOngoing(false)
        builder.setVisibility(1)

        bindContentIntent(builder, EnginePlayerEnum.ImmersionPlayer)
    }

    private fun buildDeleteIntent(): PendingIntent {
        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same
        // request code instead of keeping stale ones.
        return PendingIntent.getService(AppContextHolder.getApp(), 6, deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT)
    }

    private fun buildCollectIntent(): PendingIntent {
        return PendingIntent.getService(AppContextHolder.getApp(), 5, collectIntent, PendingIntent.FLAG_UPDATE_CURRENT)
    }

    private fun buildPrevIntent(): PendingIntent {
        return PendingIntent.getService(context, 1, prevIntent, PendingIntent.FLAG_UPDATE_CURRENT)
    }

    private fun buildPlayPauseIntent(): PendingIntent {
        return PendingIntent.getService(context, 2, playPauseIntent, PendingIntent.FLAG_UPDATE_CURRENT)
    }

    private fun buildNextIntent(): PendingIntent {
        return PendingIntent.getService(context, 3, nextIntent, PendingIntent.FLAG_UPDATE_CURRENT)
    }

    /**
     * All content intents share request code 0, so with FLAG_UPDATE_CURRENT the extras of the
     * latest call replace earlier ones; the back-to-start extra is therefore dropped again once a
     * player other than SinglePlayer is bound.
     */
    private fun bindContentIntent(builder: NotificationCompat.Builder?, epe: EnginePlayerEnum) {
        if (builder == null) {
            return
        }

        val contentIntent = Intent(context, MainActivity::class.java)
        contentIntent.putExtra("notification_destination", epe.value)
        if (epe == EnginePlayerEnum.SinglePlayer) {
            contentIntent.putExtra("notification_back_to_start", true)
        }
        contentIntent.putExtra("from_notification", true)
        builder.setContentIntent(PendingIntent.getActivity(context, 0, contentIntent, PendingIntent.FLAG_UPDATE_CURRENT))
    }

    fun buildNotification(track: Track, playing: Boolean, isCollected: Boolean, skipBitmap: Boolean, enginePlayerEnum: EnginePlayerEnum): Notification? {
        try {
            // Starting from a fresh builder drops the actions, icon and style set by earlier
            // calls, which addAction would otherwise append to.
            builder = NotificationCompat.Builder(AppContextHolder.getApp(), "PLAY_SERVICE")
            builder.setShowWhen(false)
            builder.setSmallIcon(R.drawable.ic_push_logo)
            builder.setSound(null)
            builder.setOngoing(false)
            builder.setVisibility(1)

            builder.addAction(if (isCollected) R.drawable.notification_collect else R.drawable.notification_uncollect,
                    "Collect",
                    buildCollectIntent()
            )
            // Placeholder action with no intent, keeping Previous, play/pause and Next at indices
            // 2, 3 and 4.
            builder.addAction(R.drawable.notification_blank,
                    "Blank", null)
            builder.addAction(R.drawable.notification_prev_icon,
                    "Previous", buildPrevIntent())

            // Play icon when paused and pause icon when playing; both send the same toggle
            // command.
            builder.addAction(if (!playing) R.drawable.notification_play_icon else R.drawable.notification_pause_icon,
                    "Pause",
                    buildPlayPauseIntent())

            builder.addAction(R.drawable.notification_next_icon,
                    "Next",
                    buildNextIntent())

            builder.setContentTitle(track.name)
            builder.setContentText(track.getAllArtistName())

            val albumInfo = track.albumInfo
            val album = albumInfo?.name ?: ""

            builder.setSubText(album)


            builder.setDeleteIntent(buildDeleteIntent())

            // Compact view indices follow the addAction order (0 Collect, 1 Blank, 2 Previous, 3
            // play/pause, 4 Next), so the collapsed notification shows Previous, play/pause and
            // Next.
            val mediaStyle = android.support.v4.media.app.NotificationCompat.MediaStyle().setShowActionsInCompactView(2, 3, 4).setMediaSession(mediaSessionToken)

            builder.setStyle(mediaStyle)

            // The cached cover may belong to an earlier track; a recycled bitmap is skipped.
            if (bitmap != null && !bitmap!!.isRecycled) {
                builder.setLargeIcon(bitmap)
            }
        } catch (e: Exception) {
            // Failures while building are reported and null is returned before any cover fetch
            // starts.
            ExceptionReporter.report(e, "getNotification")
            return null
        }

        // Loads the album cover asynchronously; unless skipBitmap is set, the listener gets a rebuilt notification with it
        bitmapSubscriber = object : BaseBitmapDataSubscriber() {
            override fun onNewResultImpl(bitmap: Bitmap?) {
                // ignore results of a subscriber that has since been replaced
                if (bitmapSubscriber != this) {
                    return
                }

                if (bitmap != null) {
                    try {
                        // The delivered bitmap belongs to the image pipeline and is only
                        // guaranteed during this callback, so a mutable ARGB_8888 copy is kept
                        // instead.
                        this@PlayingNotification.bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true)

                        DebugLogger.d(getTag(), "bitmap recycled is " + bitmap.isRecycled)

                        // With skipBitmap set, the copy is only cached for the next build and is
                        // not pushed to the listener.
                        if (this@PlayingNotification.bitmap != null && !this@PlayingNotification.bitmap!!.isRecycled && !skipBitmap) {
                            val currentBuilder = builder
                            if (currentBuilder != null) {
                                currentBuilder.setLargeIcon(this@PlayingNotification.bitmap)
                                bitmapUpdatedListener.onNotificationUpdated(currentBuilder.build())

                            }
                        }
                    } catch (e: Exception) {
                        DebugLogger.d(getTag(), "imageView set bitmap error", e)
                    }

                }
            }

            override fun onFailureImpl(dataSource: DataSource<CloseableReference<CloseableImage>>?) {}
        }
        // Without album info no fetch starts, but the subscriber has still been replaced, so older
        // pending fetches are ignored.
        track.albumInfo?.let { 
            ImagePipelineManager.fetchImage(Uri.parse(it.coverUrl.getImgUrl()), bitmapSubscriber)
        }

        // The content intent is bound last so the returned notification opens the screen of the
        // requested player.
        bindContentIntent(builder, enginePlayerEnum)
        return builder.build()
    }

    fun cancelNotification() {
        // Uses the same id as updateNotification; notifications posted under any other id are not
        // affected.
        notificationManager.cancel(R.string.playerServiceNotificationId)
    }

    fun updateNotification(track: Track,
                           playing: Boolean,
                           isCollected: Boolean,
                           enginePlayerEnum: EnginePlayerEnum) {
        try {
            // skipBitmap is true here, so a cover that arrives later is cached for the next update
            // rather than pushed to the listener.
            notificationManager.notify(R.string.playerServiceNotificationId,
                    buildNotification(track, playing, isCollected, true, enginePlayerEnum))
        } catch (e: Exception) {
            ExceptionReporter.report(e, "updateNotification")
        }
    }

    companion object {
        fun getTag(): String {
            return TAG
        }
        private var TAG = "PlayingNotification"

    }
}
