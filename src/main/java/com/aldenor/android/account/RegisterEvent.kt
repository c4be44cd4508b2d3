/*
 * Holds the result of a registration call: its CallRecord, user id, phone, optional captcha and
 * ErrorCode, none of them defaulted.
 */
package com.aldenor.android.account

import com.aldenor.android.common.CallRecord
import com.aldenor.android.common.ErrorCode

/**
 * 注册
 *
 * @property userId  用户的userId
 * @property captcha  验证码
 */
data class RegisterEvent(
    val id: CallRecord,
    val userId: Long,
  val phone: String,
    val captcha: String?,
    val error: ErrorCode
) {
    /**
     * Prints the fields in constructor order.
     */
    override fun toString(): String {
    return "RegisterEvent(id=$id, userId=$userId, phone=$phone, captcha=$captcha, error=$error)"
  }
}
