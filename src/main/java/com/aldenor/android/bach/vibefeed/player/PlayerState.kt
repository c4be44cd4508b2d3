/*
 * Drives a player through numbered states on the creating thread's looper, which must exist or the
 * constructor throws. moveTo and resume post messages whose what is the target state.
 * handleMessage then steps currentState one hop at a time through the nextFrom tables, which may
 * call prepareEngine, play, load or complete on the player and may rewrite targetState. After each
 * hop it notifies the player, and moveCount with lastArg lets resume repeat a target only when no
 * newer moveTo is queued.
 */
package com.aldenor.android.bach.vibefeed.player

import android.os.Handler
import android.os.Looper
import android.os.Message

// 状态值: -2 FETCH, -1 ERROR, 0 IDLE, 1 PREPARING, 2 PREPARED, 3 PLAYING, 4 PAUSED, 5 COMPLETED, 6 RELEASE, 7 LOADING
class PlayerState(private val player: Player) : Handler(Looper.myLooper()!!) {
    private var currentState: Int = 0//初始的状态为Idle
    private var targetState: Int = 0
    /**
     * moveCount counts moveTo calls and rides in arg1; lastArg is the arg1 of the last handled
     * message.
     */
    private var moveCount: Int = 0
    private  var lastArg: Int = 0

    fun getCurrentState(): Int {
        return currentState
    }

    fun moveTo(target: Int, tag: String = "") {
        player.logEvent("$tag#move", "target:${player.stateName(target)}")
        moveCount += 1
        sendMessage(obtainMessage(target).apply { arg1 = moveCount })
    }

    fun resume(tag: String) {
        player.logEvent("$tag#resume")
        // A mismatch means a newer moveTo is still queued, so that message decides the target.
        if (lastArg != moveCount) return
        sendMessage(obtainMessage(targetState).apply { arg1 = moveCount })
    }

    override fun toString(): String {
        return "[current:${player.stateName(currentState)}, target: ${player.stateName(targetState)} ,last:$moveCount, cur:$lastArg]"
    }

    override fun handleMessage(msg: Message) {
        targetState = msg.what
        while (currentState != targetState) {
            player.logEvent("beforeMove")
            val next = when (currentState) {
                0 -> nextFromIdle(targetState)
                1 -> nextFromPreparing(targetState)
                2 -> nextFromPrepared(targetState)
                3 -> nextFromPlaying(targetState)
                4 -> nextFromPaused(targetState)
                5,
                -1 -> nextFromCompleted(targetState)
                7 -> nextFromLoading(targetState)
                6 -> nextFromRelease(targetState)
                else -> targetState
            }
            // A FETCH result ends the walk without changing currentState.
            if (next == -2) break
            // Engine side effects run before currentState changes: entering RELEASE releases the
            // engine, and entering PAUSED or IDLE pauses it.
            if (next == 6) player.releaseEngine()
            if (next == 4 || next == 0) player.pauseEngine()
            currentState = next
            player.logEvent("afterMove")
            player.notifyStatus(currentState)
        }
        lastArg = msg.arg1
    }

    private fun nextFromIdle(target: Int): Int {
        return when (target) {
            -1,
            6 -> {
                6
            }
            // Pausing from IDLE retargets IDLE, so the loop pauses the engine and stops at once.
            4 -> 0.also { targetState = it }
            else -> 7
        }
    }

    private fun nextFromPreparing(target: Int): Int = when (target) {
        -1 -> -1
        0 -> 0
        4 -> 0.also { targetState = it }
        6 -> 6
        else -> player.prepareEngine()
    }

    private fun nextFromPrepared(target: Int): Int {
        val next = player.isReady(target)
        if (next != target) return next

        return when (target) {
            4,
            5 -> 0.also { targetState = it }
            3 -> player.play()
            else -> target
        }
    }

    private fun nextFromPlaying(target: Int): Int = when (target) {
        -1,
        0 -> target
        // Going from PLAYING to PREPARED keeps PLAYING as the target: with current 3 and target 2
        // it steps to 2, and nextFromPrepared may then call play.
        2 -> 2.also { targetState = 3 }
        4,
        6 -> target
        else -> 3.also { targetState = it }
    }

    private fun nextFromPaused(target: Int): Int = when (target) {
        3 -> {
            // Resuming goes through LOADING when the position is not kept, and through PREPARED
            // otherwise.
            if (!player.positionKept)
                7
            else
                2
        }
        5 -> {
            player.complete()
            target
        }
        else -> target
    }

    private fun nextFromCompleted(target: Int): Int = when (target) {
        1,
        2,
        3,
        7 -> 0
        4 -> {
            0.also { targetState = it }
        }
        else -> target
    }

    private fun nextFromLoading(target: Int): Int {
        return when (target) {
            4 -> {
                targetState = 0
                0
            }
            0,
            -1,
            6 -> {
                target
            }
            else -> {
                // An ERROR from load also becomes the target, so the walk ends there.
                val next = player.load(target)
                if (next == -1) {
                    targetState = next
                }
                next
            }
        }
    }

    private fun nextFromRelease(target: Int): Int {
        return when (target) {
            2,
            3,
            1 -> {
                0
            }
            4,
            5-> {
                0.also { targetState = it }
            }
            7 -> 0
            else -> target
        }
    }
}
