package com.aldenor.android.bach.setting

/**
 * 设置选项
 * label : 显示文本
 * type  : item的类型
 * default : 默认值
 * key : 键名
 * value : 键值对里的值
 * option : 选项参数
 */
class SettingItem(
        val key: String,
        val label: Int,
        val type: Int,
        val default: Any,
        var value: Any? = null,
        val option: Any? = null) {
    /**
     * Empty companion, so extension members can be declared on SettingItem.Companion.
     */
    companion object
}
