/*
 * Lists four outcomes of an HTTP request, with only the constant names as data.
 */
package com.aldenor.android.bach.common.datalog.paramenum

public enum class HttpRequestResultEnum {
    success,
    server_exception,
    no_network,
    login
}
