/*
 * Declares an empty class with no members, fields or behaviour.
 */
package com.aldenor.android.bach.playing.related

class GroupTypeSwitchMap
