package com.aldenor.android.bach.device.result

import com.aldenor.android.common.ErrorCode
import com.aldenor.android.db.UploadItem

/**
 * Pairs a processed UploadItem with an ErrorCode, which defaults to success. The code is private,
 * so callers can read only the item.
 */
class ItemResult
/**
 * 构造函数设置默认的[ErrorCode]为[ErrorCode.success]，表示处理成功
 *
 * @param item 处理结果[UploadItem] object
 */
constructor(
        /**
         * 处理结果[UploadItem] object
         */
        val item: UploadItem,

        /**
         * 根据处理结果生成的error code。如果处理成功则为[ErrorCode.getOk]。
         */
        private val error: ErrorCode = ErrorCode.getOk()
)
