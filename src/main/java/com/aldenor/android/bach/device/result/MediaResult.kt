package com.aldenor.android.bach.device.result

import com.aldenor.android.common.ErrorCode
import com.aldenor.android.db.Media

/**
 * Pairs a processed Media with the ErrorCode from that processing. Both values are required.
 */
class MediaResult
/**
 *
 * @param media result [Media]
 */
constructor(
        /**
         * 处理结果[Media] object
         */
        val media: Media,

        /**
         * 根据处理结果生成的error code。
         */
        val error: ErrorCode
)
