package com.aldenor.android.bach.common.event

/** Asks the immersion player to close. */
class SignalEvent
