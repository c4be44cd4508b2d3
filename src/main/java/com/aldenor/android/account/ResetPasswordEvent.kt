/*
 * Holds the result of a password reset; captcha defaults to null and error to ErrorCode.getOk(),
 * so a success needs only id, userId and phone.
 */
package com.aldenor.android.account

import com.aldenor.android.common.CallRecord
import com.aldenor.android.common.ErrorCode

/**
 * 重置密码
 *
 * @property userId  用户的userId
 * @property captcha  验证码
 */
data class ResetPasswordEvent(
    val id: CallRecord,
    val userId: Long,
    val phone: String,
    val captcha: String? = null,
    val error: ErrorCode = ErrorCode.getOk()
) {
    override fun toString(): String {
        return "ResetPasswordEvent(id=$id, userId=$userId, phone=$phone, captcha=$captcha, error=$error)"
    }
}
