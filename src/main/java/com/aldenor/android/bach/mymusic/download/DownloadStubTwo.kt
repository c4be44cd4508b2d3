/*
 * Declares an empty class with no members or behavior.
 */
package com.aldenor.android.bach.mymusic.download

class DownloadStubTwo
