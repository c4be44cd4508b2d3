/*
 * Returning true from handle stops PushManager passing the message to older handlers.
 */
package com.aldenor.android.bach.push

interface MessageHandler {

    fun handle(category: Category, info: MessageInfo): Boolean
}
