/*
 * Holds the result of sending an SMS, with an integer code and phone; captcha defaults to null and
 * error to ErrorCode.getOk().
 */
package com.aldenor.android.account

import com.aldenor.android.common.CallRecord
import com.aldenor.android.common.ErrorCode

/**
 * 发送短信
 *
 * @property captcha  验证码
 */
data class SmsCodeEvent(
    val id: CallRecord,
    val code: Int,
    val phone: String,
    val captcha: String? = null,
    val error: ErrorCode = ErrorCode.getOk()
) {
    override fun toString(): String {
        return "SmsCodeEvent(id=$id, code=$code, phone=$phone, captcha=$captcha, error=$error)"
    }
}
