/*
 * Empty class with no members, so its instances carry no data.
 */
package com.aldenor.android.bach.react

class ReactEmptyMarker
