/*
 * Empty marker class, posted on EventBus by forward-local taps.
 */
package com.aldenor.android.bach.mymusic.download

class DownloadStubOne
