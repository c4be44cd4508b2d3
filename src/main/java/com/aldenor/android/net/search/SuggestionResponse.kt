/*
 * Holds the suggestion list returned for a keyword; the list starts empty.
 */
package com.aldenor.android.net.search

import com.aldenor.android.common.net.BaseResponse
import com.aldenor.android.entities.SugInfo

import java.util.ArrayList

open class SuggestionResponse () : BaseResponse() {
    var sugs: ArrayList<SugInfo> = ArrayList()
}
