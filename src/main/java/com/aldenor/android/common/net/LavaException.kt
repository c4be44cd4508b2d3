/*
 * Exception carrying an ErrorCode and an id, with error.message as its message; the two-argument
 * constructor uses an empty id and no cause.
 */
package com.aldenor.android.common.net

import com.aldenor.android.common.ErrorCode

class LavaException(val error: ErrorCode, val id: String, cause: Throwable?) :
    Exception(error.message, cause) {

    constructor(code: Int, message: String) : this(
        ErrorCode(code, message),
        "",
        null
    )

    constructor(code: Int, message: String, id: String, cause: Throwable? = null)
            : this(ErrorCode(code, message), id, cause)

}
