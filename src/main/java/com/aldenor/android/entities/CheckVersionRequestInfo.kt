/*
 * App name and version fields for a version check request, all strings.
 */
package com.aldenor.android.entities

import com.aldenor.android.common.BaseInfo

class CheckVersionRequestInfo: BaseInfo {
    var appName = ""
    var versionCode = ""
    var versionName = ""
}
