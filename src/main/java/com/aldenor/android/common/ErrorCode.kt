/*
 * Represents app errors as throwable values keyed by an integer code, with one shared instance per
 * code kept in a cache. The companion constants build the known codes when the class loads, and
 * each constructor call registers itself. Lookups go through fromCode, fromCodeWithMessage or
 * fromThrowable. Message text is filled lazily from string resources named error_<code>, so
 * init(context) has to run before messages are read.
 */
package com.aldenor.android.common

import android.content.Context
import android.util.SparseArray
import com.aldenor.android.common.net.LavaException
import com.bytedance.common.utility.DebugLogger
import java.io.IOException
import java.lang.ref.WeakReference

/**
 * code identifies the error and alone drives equality; info holds the display text and stays empty
 * until message first needs it.
 */
class ErrorCode(val code: Int, info: String = "") : Throwable() {
    private var info: String = info
    /**
     * Each construction stores this instance in codeCache under its code, replacing any earlier
     * one. Constants are built in declaration order, so for 100002 the cache ends up holding
     * NOTICE_ERROR, not SENSITIVE_WORDS.
     */
    init {
        codeCache.put(code, this)
    }

    /**
     * An empty info is replaced on first read by the resource named error_<code>, so code 1009
     * reads error_1009. The result is stored, so later reads skip the lookup.
     */
    override var message: String
        get() {
            if (info == "") info = getErrorText("error_$code")
            return info
        }
        set(value) {
            info = value
        }

    /**
     * Two instances with the same code are equal whatever their messages.
     */
    override fun equals(other: Any?): Boolean {
        return (other as? ErrorCode)?.code == this.code
    }

    override fun hashCode(): Int {
        return code * 31 + info.hashCode()
    }

    companion object {
        private var UNKNOWN = "unknown_exception"
        /**
         * Declared before every constant below, so it already exists when their constructors
         * register themselves.
         */
        private val codeCache = SparseArray<ErrorCode>()
        /**
         * Held weakly so the companion does not keep a Context alive; when it is empty,
         * getErrorText returns a placeholder.
         */
        private var refContext: WeakReference<Context?> = WeakReference(null)
        private val OK = ErrorCode(-1, getErrorText("error_success"))

        // 通用错误
        private val USER_SERVER_ERROR = ErrorCode(999)

        // 用户
        private val USER_MOBILE_HAS_REGISTER = ErrorCode(1001)
        private val USER_EMPTY_MOBILE = ErrorCode(1002)
        private val USER_WRONG_MOBILE = ErrorCode(1003)
        private val USER_BIND_MOBILE_ERROR = ErrorCode(1004)
        private val USER_UNBIND_MOBILE_ERROR = ErrorCode(1005)
        private val USER_BIND_NOT_EXIST = ErrorCode(1006)
        private val USER_MOBILE_HAS_BINDED = ErrorCode(1007)
        private val USER_NOT_REGISTER = ErrorCode(1008)
        private val USER_WRONG_PASSWORD = ErrorCode(1009)
        private val USER_EMPTY_PASSWORD = ErrorCode(1010)
        private val USER_NOT_EXSIT = ErrorCode(1011)
        private val USER_PASSWORD_VALIDATE_FAIL = ErrorCode(1012)
        private val USER_EMPTY_ID = ErrorCode(1013)
        private val USER_EMPTY_EMAIL = ErrorCode(1014)
        private val USER_GET_WRONG_AUTH_CODE_TYPE = ErrorCode(1015)
        private val USER_AUTH_CODE_INVALID = ErrorCode(1016)
        private val USER_QUICK_LOGINING_RETRY_LATER = ErrorCode(1017)
        private val USER_QUICK_LOGIN_FAIL = ErrorCode(1018)
        private val USER_QUICK_LOGIN_OBTAIN_MSG_TIMEOUT = ErrorCode(1019)
        private val USER_QUICK_LOGIN_SUCCESS = ErrorCode(1020)
        private val USER_INVALID_THIRD_PARTY = ErrorCode(1021)
        private val USER_QUICK_LOGIN_GET_AUTH_CODE_SUCCESS = ErrorCode(1022)
        private val USER_MISSING_VALIDATE_CLIENT_PARAM = ErrorCode(1023)
        private val USER_MISSING_THIRD_PARTY_SECRET = ErrorCode(1024)
        // 用户密码校验问题
        private val USER_PASSWORD_ERROR_TRY_RETRIEVE_PASSWORD = ErrorCode(1033)

        // 验证码
        private val USER_NEED_CAPTCHA = ErrorCode(1101)
        private val USER_WRONG_CAPTCHA = ErrorCode(1102)
        private val USER_INVALID_CAPTCHA = ErrorCode(1103)

        // 短信验证码
        private val USER_MISSING_SMS_CODE = ErrorCode(1201)
        private val USER_WRONG_SMS_CODE = ErrorCode(1202)
        private val USER_OUTDATED_SMS_CODE = ErrorCode(1203)
        private val USER_WRONG_TYPE_OF_SMS_CODE = ErrorCode(1204)
        private val USER_SEND_SMS_CODE_ERROR = ErrorCode(1205)
        private val USER_SMS_CODE_FREQUENCY_ERROR = ErrorCode(1206)

        // 网络错误 10000001
        private val NETWORK_ERROR = ErrorCode(10000001)

        // 文件错误
        // 文件不存在
        private val FILE_NOT_EXITS = ErrorCode(11000002)
        // 文件损坏
        private val DATA_ERROR = ErrorCode(11000003)

        // 权限问题 11000004
        private val PERMISSION_DENIED = ErrorCode(11000004)

        // download failed (media downloads)
        private val DOWNLOAD_FAILED = ErrorCode(11000005)

        // request cancelled
        private val CANCEL = ErrorCode(11000006)

        // 敏感词
        private val SENSITIVE_WORDS = ErrorCode(100002)

        // 操作过于频繁
        private val OPERATE_TOO_FREQUENTLY = ErrorCode(100009)

        // 需要注册
        private val NEED_SIGN_UP = ErrorCode(100001)

        /**
         * Texts already stored in instances are not refreshed; only later lookups use this context
         * and the localized UNKNOWN.
         */
        fun init(context: Context) {
            refContext = WeakReference(context)
            UNKNOWN = context.getString(R.string.error_unknow)
        }

        /**
         * An unknown code gets a fresh instance, which registers itself, so a second call with the
         * same code returns that same object.
         */
        fun fromCode(code: Int): ErrorCode {
            return codeCache.get(code, null) ?: ErrorCode(code)
        }

        /**
         * A cached instance is shared, so its message is overwritten for every holder, and a null
         * message becomes "unknown". A new instance instead gets "", so it loads its text from
         * resources on first read.
         */
        fun fromCodeWithMessage(code: Int, message: String?): ErrorCode {
            return codeCache.get(code, null)?.apply {
                this.message = message ?: "unknown"
            } ?: ErrorCode(code, message ?: "")
        }

        /**
         * An ErrorCode passes through unchanged, and an IOException maps to the shared
         * NETWORK_ERROR. Anything else, null included, becomes a new Int.MAX_VALUE code carrying
         * the throwable's localized message or UNKNOWN.
         */
        fun fromThrowable(t: Throwable?): ErrorCode {
            return when (t) {
                is ErrorCode -> t
                is LavaException -> t.error
                is IOException -> NETWORK_ERROR
                else -> ErrorCode(Int.MAX_VALUE, t?.localizedMessage ?: UNKNOWN)
            }
        }

        // Resolves a string resource by its name, falling back to UNKNOWN when the lookup fails
        private fun getErrorText(code: String): String {
            var text = UNKNOWN
            // With no live context the block is skipped and the elvis returns a placeholder such
            // as "code:error_1009" rather than UNKNOWN.
            refContext.get()?.let {
                val packageName = it.packageName
                text = try {
                    // getIdentifier gives 0 for a missing name, and getString(0) then throws,
                    // which the catch turns into UNKNOWN.
                    it.getString(it.resources.getIdentifier(code, "string", packageName))
                } catch (e: Exception) {
                    DebugLogger.d("ErrorCode", "错误文案初始化失败", e)
                    UNKNOWN
                }
                DebugLogger.trace("ErrorCode", "[$code:$text]")
            } ?: return "code:${code}"
            return text
        }

        fun getOk(): ErrorCode {
            return OK
        }

        fun downloadFailed(): ErrorCode = DOWNLOAD_FAILED

        /** Refusals whose message the server words for the user, shown as a notice. */
        val NOTICE_ERROR = ErrorCode(100002)
        val NOTICE_ERROR_ALT = ErrorCode(100003)

        /** A request the user or the page gave up on: ends a load without an error message. */
        fun cancel(): ErrorCode = CANCEL

        /**
         * Each call builds and re-registers a new Int.MAX_VALUE instance whose text is UNKNOWN.
         */
        fun operationFailed(): ErrorCode = ErrorCode(Int.MAX_VALUE, UNKNOWN)

        /**
         * These getters hand out the shared cached instances, so results can be compared with
         * equals.
         */
        fun getUserMobileHasRegister(): ErrorCode {
            return USER_MOBILE_HAS_REGISTER
        }

        fun getUserWrongPassword(): ErrorCode {
            return USER_WRONG_PASSWORD
        }

        fun getUserPasswordErrorTryRetrievePassword(): ErrorCode {
            return USER_PASSWORD_ERROR_TRY_RETRIEVE_PASSWORD
        }

        fun getUserNeedCaptcha(): ErrorCode {
            return USER_NEED_CAPTCHA
        }

        fun getUserWrongCaptcha(): ErrorCode {
            return USER_WRONG_CAPTCHA
        }

        fun getUserInvalidCaptcha(): ErrorCode {
            return USER_INVALID_CAPTCHA
        }

        fun getUserWrongSmsCode(): ErrorCode {
            return USER_WRONG_SMS_CODE
        }

        fun getNetworkError(): ErrorCode {
            return NETWORK_ERROR
        }

        fun getFileNotExist(): ErrorCode {
            return FILE_NOT_EXITS
        }

        fun getDataError(): ErrorCode {
            return DATA_ERROR
        }

        fun getPermissionDenied(): ErrorCode {
            return PERMISSION_DENIED
        }

        fun getSensitiveWords(): ErrorCode {
            return SENSITIVE_WORDS
        }

        fun getOperateTooFrequently(): ErrorCode {
            return OPERATE_TOO_FREQUENTLY
        }

        fun getNeedSignUp(): ErrorCode {
            return NEED_SIGN_UP
        }
    }
}
