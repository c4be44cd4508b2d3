/*
 * Exception that carries a string code alongside its message.
 */
package com.aldenor.android.bach.react.module

class IORejectionException(val code: String, message: String) : Exception(message)
