package com.aldenor.android.account

import com.aldenor.android.common.CallRecord
import com.aldenor.android.common.ErrorCode

/**
 * 登录
 *
 * @property userId  用户的userId
 * @property captcha  验证码
 * @property error  错误内容
 * @property isNew 是否新用户
 */
data class LoginEvent(
    val id: CallRecord,
    val userId: Long,
    val platform: Platform,
    val captcha: String? = null,
    val error: ErrorCode = ErrorCode.getOk(),
    val isNew: Boolean = false
) {
    /**
     * Overrides the generated data-class text only to print the name EventLogin; every property,
     * including the captcha, is still included.
     */
    override fun toString(): String {
        return "EventLogin(id=$id, userId=$userId, platform=$platform, captcha=$captcha, error=$error, isNew=$isNew)"
    }
}
