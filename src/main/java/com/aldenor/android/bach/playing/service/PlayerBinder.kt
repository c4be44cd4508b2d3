/*
 * Binder that gives bound clients the PlayerService instance through service.
 */
package com.aldenor.android.bach.playing.service

import android.os.Binder

class PlayerBinder(val service: PlayerService) : Binder()
