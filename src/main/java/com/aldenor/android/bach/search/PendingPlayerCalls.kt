// TEMPORARY bridge, to be deleted when the playing branch is merged: PlayerController.loadTrack/play are
// called by this package (and by playing and feed) but written in the playing branch. Once they are members
// there, these extensions are shadowed and unused.
package com.aldenor.android.bach.search

import com.aldenor.android.bach.playing.service.EnginePlayerEnum
import com.aldenor.android.bach.playing.service.PlayerController
import com.aldenor.android.bach.playing.service.PlayingListTypeEnum
import com.aldenor.android.db.Track

internal fun PlayerController.loadTrack(player: EnginePlayerEnum, track: Track) =
    setPlayList(player, listOf(track), false, PlayingListTypeEnum.Free, "")

internal fun PlayerController.play(player: EnginePlayerEnum) = switchPlayer(player)
