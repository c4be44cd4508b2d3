/*
 * Holds a version check result with snake_case field names. Only tip_version_code and
 * pre_download_max_wait_seconds are numbers; flags such as force_update are kept as strings.
 */
package com.aldenor.android.entities

import com.aldenor.android.common.BaseInfo

class CheckVersionInfo: BaseInfo {
    var verbose_name = ""
    var whats_new = ""
    var real_version_code = ""
    var real_version_name = ""
    var latency = ""
    var pre_download = ""
    var download_url = ""
    var title = ""
    var tip_version_name = ""
    var tip_version_code = 0
    var already_download_tips = ""
    var pre_download_max_wait_seconds = 0
    var force_update = ""


}
