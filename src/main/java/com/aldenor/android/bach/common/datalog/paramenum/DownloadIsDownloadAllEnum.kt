/*
 * Maps the download-all flag to 1 and its absence to 0, which is the reverse of the ordinals.
 */
package com.aldenor.android.bach.common.datalog.paramenum

public enum class DownloadIsDownloadAllEnum(val value: Int) {
    is_download_all(1),
    not_download_all(0)
}
