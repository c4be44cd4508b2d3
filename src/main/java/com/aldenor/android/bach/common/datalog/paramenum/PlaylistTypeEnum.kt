/*
 * Two playlist types whose name strings keep the trailing underscore; for example, private_.name
 * is "private_".
 */
package com.aldenor.android.bach.common.datalog.paramenum

public enum class PlaylistTypeEnum {
    private_,
    public_
}
