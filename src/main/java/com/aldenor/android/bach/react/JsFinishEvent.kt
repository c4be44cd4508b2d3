/*
 * Event with no data; ReactTestActivity finishes itself on receiving one.
 */
package com.aldenor.android.bach.react

class JsFinishEvent
