/*
 * Open BaseInfo subclass that adds one blockType string, empty by default.
 */
package com.aldenor.android.entities

import com.aldenor.android.common.BaseInfo

open class DiscoveryBaseInfo : BaseInfo{

    var blockType = ""

}
