/*
 * Identifies which share destination a result or event came from.
 */
package com.aldenor.android.share.logic

enum class Platform {
    OS,
    Facebook,
    WhatsApp,
    Wechat,
    QQ,
    QZone,
    Weibo,
    Twitter,
    CopyLink,
    Instagramp,
}
