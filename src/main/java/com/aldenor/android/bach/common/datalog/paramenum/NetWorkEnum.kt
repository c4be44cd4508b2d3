/*
 * Names the two network classes with the same strings, wifi and others, that the event classes
 * write into net_type.
 */
package com.aldenor.android.bach.common.datalog.paramenum

public enum class NetWorkEnum {
    wifi,
    others
}
