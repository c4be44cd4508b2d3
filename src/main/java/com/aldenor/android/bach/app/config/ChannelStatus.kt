/*
 * Two channel states tagged 0 and 1; the Int is only a constructor argument and is not kept as a
 * property.
 */
package com.aldenor.android.bach.app.config

enum class ChannelStatus(value: Int) {
    DISABLE(0),
    ENABLE(1)
}
