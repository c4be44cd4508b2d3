package com.aldenor.android.bach.common.event

import com.aldenor.android.enums.QUALITY

/**
 * Posted by TrackQualityPicker with the quality the user picked for the download.
 */
class QualityEvent(val quality: QUALITY)
