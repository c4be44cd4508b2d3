/*
 * Declares an empty class with no members, state or behavior.
 */
package com.aldenor.android.bach.playing.empty

class EmptyPlaceholder
