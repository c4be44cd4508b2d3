/*
 * Five channel kinds as plain constants, with no attached values.
 */
package com.aldenor.android.bach.common.enums

enum class ChannelEnum {
    Local,
    Global,
    User,
    Operating,
    Collaborative
}
