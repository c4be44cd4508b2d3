/*
 * Room row for the chart table, keyed by chart_id.
 */
package com.aldenor.android.db

import android.arch.persistence.room.ColumnInfo
import android.arch.persistence.room.Entity
import android.arch.persistence.room.Ignore
import android.arch.persistence.room.Index
import android.arch.persistence.room.PrimaryKey

@Entity(
    tableName = "chart",
    indices = [Index("chart_id")]
)
class ChartEntity {
    @PrimaryKey
    @ColumnInfo(name = "chart_id")
    var chartId: String = ""
    var title: String = ""
    var subtitle: String = ""
    var description: String = ""
    var cover: String = ""
    var rank: Int = 0
    var startTime: Long = 0L
    var endTime: Long = 0L
    var updateTime: Long = 0L
    var createTime: Long = 0L
    /**
     * Room neither stores nor loads tracks, so a chart read through getChart starts with an empty
     * list.
     */
    @Ignore
    val tracks = arrayListOf<Track>()
}
