/*
 * Runs one VideoEnginePlayer for a given EnginePlayerEnum type. playTrack creates a fresh player,
 * loads a cached local file or else a PlayerInfo stream, then starts it and pauses it again unless
 * PlayerController reports that type as playing. startPlayback stamps the start time and session
 * id that engineListener uses when it reports to PlayerMonitor, before it forwards each callback
 * to playerListener.
 */
package com.aldenor.android.bach.playing

import android.view.Surface
import com.aldenor.android.bach.common.datalog.monitor.ErrType
import com.aldenor.android.bach.common.datalog.monitor.PlayerMonitor
import com.aldenor.android.bach.common.quality.QualityMapper
import com.aldenor.android.bach.playing.service.EnginePlayerEnum
import com.aldenor.android.bach.playing.service.NoOpVideoEngineListener
import com.aldenor.android.bach.playing.service.PlayerController
import com.aldenor.android.bach.playing.service.VideoEnginePlayer
import com.aldenor.android.db.Track
import com.aldenor.android.entities.PlayerInfo
import com.aldenor.android.enums.QUALITY
import com.ss.ttvideoengine.e_2
import java.io.File
import java.util.UUID

class EnginePlayerHelper(val enginePlayerType: EnginePlayerEnum) {
    // 持有player的引用
    private var player: VideoEnginePlayer? = null
    var playerListener: com.ss.ttvideoengine.h? = null
    /**
     * startTime and sessionId are set together in startPlayback and read by engineListener, so
     * reports made before the first start carry their initial values.
     */
    private var startTime: Long = 0L
    private var sessionId: String = ""
    // player是否已经播放
    private var started = false
    /**
     * Set true by the single-argument b callback and cleared only by resetFlags.
     */
    var requested = false

    private val engineListener = object : NoOpVideoEngineListener() {

        override fun b(videoEngineSource: e_2?) {
            requested = true
            val currentTrack = PlayerController.getCurrentTrack(enginePlayerType)
            // Time since startPlayback: started at 1000 ms and called at 1450 ms gives 450.
            val duration = System.currentTimeMillis() - startTime
            PlayerMonitor.reportPlayLoading(duration, sessionId, currentTrack?.trackId, currentTrack?.source, true)
            playerListener?.b(videoEngineSource)
        }

        override fun b(videoEngineSource: e_2?, progress: Int) {
            // Only an int argument of 3 is reported, but every value is still forwarded.
            if (progress == 3) {
                val currentTrack = PlayerController.getCurrentTrack(enginePlayerType)
                PlayerMonitor.reportPlayLoadingStatus(ErrType.playback, videoEngineSource?.p()?.toString()
                        ?: "", sessionId, currentTrack?.trackId, currentTrack?.title, true)
            }
            playerListener?.b(videoEngineSource, progress)
        }

        override fun b(status: Int) {
            val currentTrack = PlayerController.getCurrentTrack(enginePlayerType)
            // For example, status 5 becomes {'onVideoStatusException': 5}.
            val errorInfo = "{'onVideoStatusException': $status}"
            PlayerMonitor.reportPlayLoadingStatus(ErrType.unavailable, errorInfo, sessionId, currentTrack?.trackId, currentTrack?.title, true)
            playerListener?.b(status)
        }

        override fun a(videoEngineError: com.ss.ttvideoengine.f.a?) {
            val currentTrack = PlayerController.getCurrentTrack(enginePlayerType)
            PlayerMonitor.reportPlayLoadingStatus(ErrType.playing, videoEngineError?.d, sessionId, currentTrack?.trackId, currentTrack?.title, true)
            playerListener?.a(videoEngineError)
        }
    }

    fun createPlayer(): VideoEnginePlayer {
        // Releases any previous player first so only one is held, and attaches the listener before
        // returning so its callbacks get reported.
        player?.release()
        val new = VideoEnginePlayer(isVideo = true)
        player = new
        new.setListener(engineListener)
        return new
    }

    // 重置状态
    fun resetFlags() {
        // playTrack and startPlayback return early while started is true, so this must run before
        // a new track can play.
        started = false
        requested = false
    }

    fun setSurface(surface: Surface) {
        player?.setSurface(surface)
    }

    // 播放本地的文件
    private fun playFromFile(vid: String, fileName: String, filePath: String) {
        player?.playLocalFile(vid, fileName, filePath)
    }

    // 播放远端文件
    private fun playFromStream(vid: String, playerInfo: PlayerInfo) {
        player?.playWithPlayerInfo(vid, playerInfo)
    }

    // 开始播放
    private fun startPlayback() {
        // This guard keeps a second call from renewing the session id and start time in the middle
        // of a track.
        if (started) return
        started = true
        startTime = System.currentTimeMillis()
        sessionId = UUID.randomUUID().toString()
        player?.setQuality(QUALITY.highest)
        player?.play()
    }

    // 暂停播放
    private fun pausePlayback() {
        player?.pause()
    }

    fun release() {
        player?.release()
        player = null
    }

    fun setPlayState(play: Boolean, track: Track? = null) {
        // If play is requested before any start and no track is given, nothing happens.
        if (play) {
            if (started) {
                player?.play()
            } else if (track != null) {
                playTrack(track)
            }
        } else {
            pausePlayback()
        }
    }

    // 播放歌曲
    private fun playTrack(track: Track) {
        if (track.source.isNullOrEmpty()) {
            return
        }
        // 如果已经启动了直接return
        if (started) return
        // 根据Track判断是否有缓存
        val playerInfo = track.playerInfo
        // A player is created even if neither branch below runs; in that case started stays false
        // and nothing plays.
        createPlayer()
        val cacheInfo = findCacheInfo(track)
        // 如果有缓存的话走本地文件的接口
        if (cacheInfo != null && File(cacheInfo.a).exists()) {
            // 播放本地文件
            playFromFile(track.source, cacheInfo.d, cacheInfo.a)
            startPlayback()
            // Starting and then pausing leaves the player loaded but paused when the controller
            // says this type is not playing.
            if (!PlayerController.isPlaying(enginePlayerType)) {
                pausePlayback()
            }
            // 如果没有缓存的话走远程的接口
        } else if (playerInfo != null) {
            // 播放远程文件
            playFromStream(track.source, playerInfo)
            startPlayback()
            if (!PlayerController.isPlaying(enginePlayerType)) {
                pausePlayback()
            }
        }
    }

    // 查找这首歌是否有缓存
    private fun findCacheInfo(track: Track?): com.ss.ttvideoengine.c.e? {
        // The key is the source, an underscore and the highest-quality resolution; a null track
        // yields the text null as the source part.
        return com.ss.ttvideoengine.g.a().b("${track?.source.toString()}_${QualityMapper.toResolution(QUALITY.highest)}")
    }
}
