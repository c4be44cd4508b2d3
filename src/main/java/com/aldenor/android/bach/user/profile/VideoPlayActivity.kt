/*
 * Plays one video, given by id in the intent, on a TextureView and logs how much of it was
 * watched. onCreate reads the extras, builds a VideoPlayer with this activity as its callback, and
 * shows a loading dialog until the player reports state 3. Playback starts in onStart and pauses
 * in onStop, and taps on the video or the play icon toggle it. startPlayback records the position
 * and opens a watch segment; pausePlayback closes that segment by logging the watched span as a
 * VideoOverEvent. createArguments builds the bundle whose keys onCreate reads.
 */
package com.aldenor.android.bach.user.profile

import android.os.Bundle
import android.view.TextureView
import android.view.View
import android.widget.ImageView
import com.aldenor.android.analyse.SceneLoggerFactory
import com.aldenor.android.bach.R
import com.aldenor.android.bach.common.datalog.datalogevents.play.VideoOverEvent
import com.aldenor.android.bach.playing.service.EnginePlayerEnum
import com.aldenor.android.bach.playing.service.PlayerController
import com.aldenor.android.bach.vibefeed.player.Player
import com.aldenor.android.bach.vibefeed.player.PlayerCallback
import com.aldenor.android.bach.vibefeed.player.VideoPlayer
import com.aldenor.android.common.PageRegistry
import com.aldenor.android.common.arch.BaseActivity2
import com.aldenor.android.common.router.GroupType
import com.aldenor.android.common.widget.LoadingDialog
import com.aldenor.android.common.widget.image.AsyncImageView

class VideoPlayActivity : BaseActivity2(PageRegistry.videoViewPage),
        View.OnClickListener, PlayerCallback {
    private lateinit var mTvVideo: TextureView
    private lateinit var mIvBack: ImageView
    private lateinit var mAivPlay: AsyncImageView
    private lateinit var mVid: String
    private var groupType: Int = 0
    private lateinit var mGroupId: String
    private lateinit var videoPlayer: VideoPlayer
    private var loadingDialog: LoadingDialog? = null

    override fun getContentLayoutRes() = R.layout.user_activity_video_play

    override fun getOverlayLayoutRes() = R.layout.user_activity_video_play_overlay

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        PlayerController.initEngine(EnginePlayerEnum.SinglePlayer)
        PlayerController.initEngine(EnginePlayerEnum.ImmersionPlayer)

        // vid and group_id must be present, because the !! throws when either is missing.
        mVid = intent.getStringExtra("vid")!!
        // Defaults to 0 when absent and is then passed through GroupType.fromValue.
        groupType = intent.getIntExtra("group_type", 0)
        mGroupId = intent.getStringExtra("group_id")!!
        setScene(mGroupId, GroupType.fromValue(groupType))

        mTvVideo = findViewById(R.id.user_tvVideo)!!
        mTvVideo.setOnClickListener(this)

        mIvBack = findViewById(R.id.user_ivBack)!!
        mIvBack.setOnClickListener(this)

        mAivPlay = findViewById(R.id.user_aivPlay)!!
        mAivPlay.setOnClickListener(this)

        videoPlayer = VideoPlayer(mTvVideo)
        videoPlayer.setPlayerCallback(this)
        videoPlayer.updateVid(mVid)

        loadingDialog = LoadingDialog(this)
        loadingDialog?.show()
    }

    override fun onStart() {
        super.onStart()

        startPlayback()
    }

    override fun onStop() {
        super.onStop()

        pausePlayback()
    }

    override fun onClick(v: View?) {
        v ?: return
        when (v.id) {
            R.id.user_tvVideo, R.id.user_aivPlay -> {
                // The choice follows the engine's own playing state, not segmentOpen.
                if (videoPlayer.isEnginePlaying()) pausePlayback() else startPlayback()
            }
            R.id.user_ivBack -> {
                onBackPressed()
            }
        }
    }

    private fun startPlayback() {
        videoPlayer.start()
        mAivPlay.visibility = View.INVISIBLE

        // The position read right after start marks the segment's beginning. For example, starting
        // at 2000 and pausing at 9000 logs 7000.
        playStartPosition = videoPlayer.getCurrentPosition()
        segmentOpen = true
    }

    private fun pausePlayback() {
        videoPlayer.pause()
        mAivPlay.visibility = View.VISIBLE

        // send video over event
        if (segmentOpen) {
            sendVideoOverEvent(videoPlayer.getCurrentPosition() - playStartPosition)
            segmentOpen = false
        }
    }

    private val eventTracker = SceneLoggerFactory.create(sceneState)
    private fun sendVideoOverEvent(duration: Long) {
        val event = VideoOverEvent()
        event.duration = duration

        eventTracker.logData(event)
    }

    /**
     * Start of the current watch segment, reset to 0 after the end state.
     */
    private var playStartPosition: Long = 0
    private var segmentOpen = false
    override fun onStatus(player: Player, state: Int) {
        when (state) {
            // ready to play
            3 -> {
                loadingDialog?.dismiss()
                loadingDialog = null
            }

            // end
            5 -> {
                // At the end, the span is measured to the full duration instead of the current
                // position.
                sendVideoOverEvent(player.getDuration() - playStartPosition)

                playStartPosition = 0
            }
        }
    }

    fun onVideoSizeChanged(player: Player, width: Int, height: Int) {
        // do nothing
    }

    override fun onDestroy() {
        // The player is stopped before the base class tears the activity down.
        videoPlayer.stop()

        super.onDestroy()
    }

    companion object {
        /**
         * These keys must match the ones onCreate reads. groupType is stored as its int value.
         */
        fun createArguments(vid: String, groupType: GroupType, groupId: String): Bundle {
            val bundle = Bundle()

            bundle.putString("vid", vid)
            bundle.putInt("group_type", groupType.value)
            bundle.putString("group_id", groupId)

            return bundle
        }
    }
}
