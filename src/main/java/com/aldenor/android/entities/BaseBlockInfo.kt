/*
 * Open BaseInfo subclass whose one field, type, starts empty for subclasses.
 */
package com.aldenor.android.entities

import com.aldenor.android.common.BaseInfo

open class BaseBlockInfo : BaseInfo {

    var type : String = ""


}
