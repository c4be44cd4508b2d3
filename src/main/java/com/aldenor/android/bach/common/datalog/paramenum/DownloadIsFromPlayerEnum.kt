/*
 * Pairs each constant with an int flag, 0 for not_from_playerEnum and 1 for from_playerEnum, which
 * here match their ordinals.
 */
package com.aldenor.android.bach.common.datalog.paramenum

public enum class DownloadIsFromPlayerEnum(val value: Int) {
    not_from_playerEnum(0),
    from_playerEnum(1)
}
