/*
 * Contract checked by both call observables; only isSuccess lacks a default.
 */
package com.aldenor.android.common.net

interface NetResponse {

    val isSuccess: Boolean

    val status: Int
        get() = 0

    val statusMessage: String
        get() = ""

    val id: String
        get() = ""
}
