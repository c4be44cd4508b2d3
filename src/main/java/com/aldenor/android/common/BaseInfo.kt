package com.aldenor.android.common

import java.io.Serializable

interface BaseInfo : Serializable {
    /**
     * Empty by default; implementers override it to give a real id.
     */
    val infoId: String
        get() = ""
}
