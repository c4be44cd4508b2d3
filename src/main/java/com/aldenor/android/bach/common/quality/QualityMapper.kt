/*
 * Maps each QUALITY level to a video engine Resolution; the when expression must stay exhaustive,
 * so a new constant needs a mapping.
 */
package com.aldenor.android.bach.common.quality

import com.aldenor.android.enums.QUALITY
import com.ss.ttvideoengine.Resolution

object QualityMapper {
fun toResolution(quality: QUALITY): Resolution = when (quality) {
    QUALITY.higher -> Resolution.High
    QUALITY.highest -> Resolution.SuperHigh
    QUALITY.original -> Resolution.ExtremelyHigh
    QUALITY.medium -> Resolution.Standard
}
}
