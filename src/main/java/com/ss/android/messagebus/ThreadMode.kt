package com.ss.android.messagebus

/**
 * POST delivers on the posting thread; UI delivers on the main thread.
 */
enum class ThreadMode { POST, UI }
