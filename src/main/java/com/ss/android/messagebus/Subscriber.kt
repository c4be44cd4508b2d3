package com.ss.android.messagebus

/**
 * Marks a one-argument method that EventBus calls with every posted event its parameter type accepts.
 */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class Subscriber(val mode: ThreadMode = ThreadMode.POST)
