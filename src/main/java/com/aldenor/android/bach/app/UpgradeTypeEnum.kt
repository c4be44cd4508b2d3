/*
 * Maps each upgrade type to its string code: "1" for forced and "0" for normal.
 */
package com.aldenor.android.bach.app

enum class UpgradeTypeEnum(val value: String) {
    // 强制更新
    FORCED_UPDATE("1"),
    // 普通更新
    NORMAL_UPDATE("0")
}
