/*
 * Event carrying a URL that ReactTestActivity opens with an ACTION_VIEW intent.
 */
package com.aldenor.android.bach.react

class DeepLinkEvent2(val deepLinkUrl: String)
