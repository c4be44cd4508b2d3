/*
 * Connects the platform media session and audio focus to PlayerService. It builds a
 * MediaSessionCompat whose callback turns transport commands and media buttons into PlayerService
 * calls, and it publishes PLAYING, PAUSED or STOPPED back to the session. Construction creates the
 * session and registers the noisy-audio and screen receivers, so release() must be called once at
 * the end to undo both. Starting through play() or onPlay requests audio focus first. On focus
 * loss the listener stops the current player and, if it had been playing, sets focusPaused so that
 * a later gain calls switchPlayer on the current player.
 */
package com.aldenor.android.bach.playing.service

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.os.Bundle
import android.os.ResultReceiver
import android.support.v4.media.session.MediaButtonReceiver
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.view.KeyEvent
import com.aldenor.android.common.AppContextHolder
import com.bytedance.common.utility.DebugLogger

class MediaSessionManager(val playerService: PlayerService) {
    private val logTag = "BachMediaSession"
    // set when playback was interrupted by an audio focus loss, so it can resume on regain
    private var focusPaused = false
    /**
     * One builder is reused for every state update, and each applyPlaybackState call overwrites
     * its actions and state before building.
     */
    private val stateBuilder = PlaybackStateCompat.Builder()
    /**
     * initSession assigns this during construction, and every callback and getSessionToken reads
     * it.
     */
    lateinit var mediaSession: MediaSessionCompat
    /**
     * Receives the platform's audio-becoming-noisy broadcast and stops the current player
     * directly, without going through sessionCallback, so the published session state is not
     * changed.
     */
    private val noisyReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            playerService.stopPlayer(playerService.getCurrentPlayer())
        }
    }
    private val screenReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // A null intent or null action is dropped before any logging or forwarding.
            val action = intent?.action ?: return
            when (action) {
                Intent.ACTION_SCREEN_OFF ->
                    DebugLogger.e(logTag, "screen_off")
                Intent.ACTION_SCREEN_ON ->
                    DebugLogger.e(logTag, "screen_on")
                else ->
                    DebugLogger.e(logTag, "screen_present")
            }
            // Every action the filter admits is passed on unchanged, including
            // ACTION_USER_PRESENT, which falls into the else branch.
            playerService.handleScreenAction(action)
        }
    }
    /**
     * Receives commands from session controllers; the play, pause and stop overrides first update
     * focus and session state through the helpers below, then call PlayerService on the current
     * player.
     */
    private val sessionCallback = object : MediaSessionCompat.Callback() {
        override fun onPlay() {
            super.onPlay()
            // Requests focus and publishes PLAYING before the player is told to play; the play
            // call below runs whatever startPlayback returned.
            startPlayback()
            playerService.play(playerService.getCurrentPlayer())
        }

        override fun onPause() {
            super.onPause()
            pausePlayback()
            playerService.stop(playerService.getCurrentPlayer())
        }

        override fun onStop() {
            super.onStop()
            updateStoppedState()
            playerService.pause(playerService.getCurrentPlayer())
        }

        override fun onSkipToNext() {
            super.onSkipToNext()
            // Moves the current player to its next track and then starts it; the published session
            // state is not touched here.
            playerService.playNext(playerService.getCurrentPlayer())
            playerService.play(playerService.getCurrentPlayer())
        }

        override fun onSkipToPrevious() {
            super.onSkipToPrevious()
            playerService.playPrevious(playerService.getCurrentPlayer())
            playerService.play(playerService.getCurrentPlayer())
        }

        override fun onCustomAction(action: String?, extras: Bundle?) {
            super.onCustomAction(action, extras)
        }

        override fun onCommand(command: String?, extras: Bundle?, cb: ResultReceiver?) {
            super.onCommand(command, extras, cb)
        }

        override fun onMediaButtonEvent(mediaButtonEvent: Intent): Boolean {

            DebugLogger.debug(logTag, "onMediaButtonEvent")
            // If the extra is missing, ke is null, matches no branch and logs nothing further.
            val ke =
                mediaButtonEvent.getParcelableExtra<KeyEvent>(Intent.EXTRA_KEY_EVENT)
            when (ke?.keyCode) {
                KeyEvent.KEYCODE_MEDIA_PLAY ->
                    DebugLogger.debug(logTag, "KEYCODE_MEDIA_PLAY")
                KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> DebugLogger.debug(logTag, "KEYCODE_MEDIA_PLAY_PAUSE")
                KeyEvent.KEYCODE_MEDIA_PAUSE -> DebugLogger.debug(logTag, "KEYCODE_MEDIA_PAUSE")
                KeyEvent.KEYCODE_HEADSETHOOK -> DebugLogger.debug(logTag, "KEYCODE_HEADSETHOOK")
                KeyEvent.KEYCODE_MEDIA_STOP -> DebugLogger.debug(logTag, "KEYCODE_MEDIA_STOP")
                KeyEvent.KEYCODE_MEDIA_NEXT -> DebugLogger.debug(logTag, "KEYCODE_MEDIA_NEXT")
                KeyEvent.KEYCODE_MEDIA_PREVIOUS -> DebugLogger.debug(logTag, "KEYCODE_MEDIA_PREVIOUS")
            }
            // Returning the superclass result lets MediaSessionCompat translate the key event into
            // onPlay, onPause, onSkipToNext and the other callbacks.
            return super.onMediaButtonEvent(mediaButtonEvent)
        }

        override fun onSeekTo(pos: Long) {
            super.onSeekTo(pos)
        }

        // Clears focusPaused so that a later focus gain does not call switchPlayer again. When
        // focus is not granted, it returns without activating the session or publishing PLAYING.
        fun startPlayback() {
            focusPaused = false
            if (!requestAudioFocus()) {
                return
            }
            mediaSession.setActive(true)
            applyPlaybackState(PlaybackStateCompat.STATE_PLAYING)
        }

        // Reached from play(); it follows the same order as onPlay, but acts on the given player
        // rather than the current one.
        fun playOn(enginePlayerEnum: EnginePlayerEnum) {
            startPlayback()
            playerService.play(enginePlayerEnum)
        }

        // Reached from releasePlayer: publishes STOPPED, then pauses the given player.
        fun pauseOn(enginePlayerEnum: EnginePlayerEnum) {
            updateStoppedState()
            playerService.pause(enginePlayerEnum)
        }


        // Reached from activate, including from the focus listener: publishes PAUSED and clears
        // focusPaused, then stops the given player.
        fun stopOn(enginePlayerEnum: EnginePlayerEnum) {
            pausePlayback()
            playerService.stop(enginePlayerEnum)
        }


        fun pausePlayback() {
            focusPaused = false
            applyPlaybackState(PlaybackStateCompat.STATE_PAUSED)
        }

        fun updateStoppedState() {
            applyPlaybackState(PlaybackStateCompat.STATE_STOPPED)
        }
    }
    /**
     * requestAudioFocus registers this listener and abandonAudioFocus removes it.
     */
    private val audioFocusListener = object : AudioManager.OnAudioFocusChangeListener {
        override fun onAudioFocusChange(focusChange: Int) {
            when (focusChange) {
                AudioManager.AUDIOFOCUS_GAIN -> {
                    // Resumes only when a focus loss interrupted active playback; a gain after an
                    // explicit play or pause finds the flag cleared and does nothing.
                    if (focusPaused) {
                        focusPaused = false
                        playerService.switchPlayer(playerService.getCurrentPlayer())
                    }
                }
                AudioManager.AUDIOFOCUS_LOSS -> {
                    // isPlaying must be read before activate, because activate stops the player.
                    // activate also runs pausePlayback, which clears focusPaused, so the flag is
                    // set only afterwards. keepFocus=true leaves the listener registered so that
                    // the later gain still arrives.
                    val wasPlaying = playerService.isPlaying(playerService.getCurrentPlayer())
                    activate(playerService.getCurrentPlayer(), true)
                    if (wasPlaying) {
                        focusPaused = true
                    }
                }
                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                    //ignored
                }
                // Handled the same way as a permanent loss: stop, keep the listener, and remember
                // whether to resume.
                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                    val wasPlaying = playerService.isPlaying(playerService.getCurrentPlayer())
                    activate(playerService.getCurrentPlayer(), true)
                    if (wasPlaying) {
                        focusPaused = true
                    }
                }
            }
        }
    }

    /**
     * initSession must run first because it assigns mediaSession, which applyPlaybackState and
     * every callback use.
     */
    init {
        initSession()
        registerNoisyReceiver()
        registerScreenReceiver()
    }

    fun play(enginePlayerEnum: EnginePlayerEnum) {
        sessionCallback.playOn(enginePlayerEnum)
    }

    /**
     * Stops the given player through stopOn, which publishes PAUSED. Focus is abandoned unless
     * keepFocus is true; the focus listener passes true.
     */
    fun activate(enginePlayerEnum: EnginePlayerEnum, keepFocus: Boolean = false) {
        sessionCallback.stopOn(enginePlayerEnum)
        if (!keepFocus) abandonAudioFocus()
    }

    /**
     * Pauses the given player and publishes STOPPED; audio focus is kept.
     */
    fun releasePlayer(enginePlayerEnum: EnginePlayerEnum) {
        sessionCallback.pauseOn(enginePlayerEnum)
    }

    private fun initSession() {
        val mediaButtonReceiverClass = MediaButtonReceiver::class.java
        val cn =
            ComponentName(AppContextHolder.getApp(), mediaButtonReceiverClass)
        mediaSession = MediaSessionCompat(AppContextHolder.getApp(), "Tag", cn, null)
        mediaSession.setCallback(sessionCallback)

        // These flags ask the session to deliver media buttons and transport controls to
        // sessionCallback.
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS or MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS)
        val mbrIntent =
            Intent(Intent.ACTION_MEDIA_BUTTON)
        mbrIntent.setClass(AppContextHolder.getApp(), MediaButtonReceiver::class.java)
        // Builds a broadcast PendingIntent for ACTION_MEDIA_BUTTON aimed at MediaButtonReceiver
        // and sets it as the session's media button receiver.
        val mbrPi = PendingIntent.getBroadcast(AppContextHolder.getApp(), 0, mbrIntent, 0)
        mediaSession.setMediaButtonReceiver(mbrPi)
        // Starts in STOPPED so that controllers see a defined state before any play.
        applyPlaybackState(PlaybackStateCompat.STATE_STOPPED)
    }

    private fun registerNoisyReceiver() {
        val intent =
            IntentFilter("android.media.AUDIO_BECOMING_NOISY")
        // Paired with the unregister call in release().
        AppContextHolder.getApp().registerReceiver(noisyReceiver, intent)
    }

    private fun registerScreenReceiver() {
        val intent = IntentFilter(Intent.ACTION_SCREEN_ON)
        intent.addAction(Intent.ACTION_SCREEN_OFF)
        intent.addAction(Intent.ACTION_USER_PRESENT)
        AppContextHolder.getApp().registerReceiver(screenReceiver, intent)
    }

    /**
     * Reads the lateinit session, which init always assigns before any caller can reach this.
     */
    fun getSessionToken(): MediaSessionCompat.Token {
        return mediaSession.sessionToken
    }

    /**
     * Every state is published with the position reported as unknown and a speed of 0, so only the
     * state code and the action mask vary. For example, pausePlayback publishes STATE_PAUSED with
     * the play, play-pause, skip and pause actions.
     */
    private fun applyPlaybackState(state: Int) {
        if (state == PlaybackStateCompat.STATE_PLAYING) {
            stateBuilder.setActions(
                PlaybackStateCompat.ACTION_PLAY or
                        PlaybackStateCompat.ACTION_PLAY_PAUSE or
                        PlaybackStateCompat.ACTION_SKIP_TO_NEXT or
                        PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS or
                        PlaybackStateCompat.ACTION_PAUSE
            )
        } else {
            stateBuilder.setActions(
                PlaybackStateCompat.ACTION_PLAY or
                        PlaybackStateCompat.ACTION_PLAY_PAUSE or
                        PlaybackStateCompat.ACTION_SKIP_TO_NEXT or
                        PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS or
                        PlaybackStateCompat.ACTION_PAUSE
            )
        }
        stateBuilder.setState(state, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 0f)
        mediaSession.setPlaybackState(stateBuilder.build())
    }

    /**
     * Asks for permanent focus on the music stream with audioFocusListener. Returns true only on
     * AUDIOFOCUS_REQUEST_GRANTED, and false when no AudioManager is available or the request is
     * refused.
     */
    private fun requestAudioFocus(): Boolean {
        val am = AppContextHolder.getApp().getSystemService(Context.AUDIO_SERVICE) as AudioManager?
        // Request audio focus for playback, this registers audioFocusListener
        val result = am?.requestAudioFocus(
            audioFocusListener,  // Use the music stream.
            AudioManager.STREAM_MUSIC,  // Request permanent focus.
            AudioManager.AUDIOFOCUS_GAIN
        )
        return if (result != null && result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            true
        } else false
    }

    /**
     * Does nothing when no AudioManager is available.
     */
    private fun abandonAudioFocus() {
        val am = AppContextHolder.getApp().getSystemService(Context.AUDIO_SERVICE) as AudioManager?
        am?.abandonAudioFocus(audioFocusListener)
    }

    /**
     * Must be the last call. After it the session is released and both receivers are unregistered,
     * and calling it a second time makes unregisterReceiver throw IllegalArgumentException.
     */
    fun release() {
        abandonAudioFocus()
        AppContextHolder.getApp().unregisterReceiver(noisyReceiver)
        AppContextHolder.getApp().unregisterReceiver(screenReceiver)
        mediaSession.release()
    }
}
