// Replacement of the account SDK's sign-in service (outside code, a plain stand-in, GUIDE "sign-in"): the
// /passport/ endpoints the account SDK calls (mobile numbers sent hex-encoded with mix_mode=1), answered as
// {"message": "success"|"error", "data": {...}}. It keeps the accounts, the SMS codes and captchas it has
// issued and the sessions it opened, and checks what it is given against them: a code, captcha, password
// or session it did not issue is refused. Facebook and Google sign-in (/passport/auth/login/) open a session
// for the account of the platform's token. A session is the "sessionid" cookie; the API endpoints read it.
package com.aldenor.android.server

import com.google.gson.JsonObject
import com.sun.net.httpserver.Headers
import java.util.UUID

/**
 * answer looks up routes by "METHOD path" and runs the handler. It turns any Refusal, including
 * the 404 for a path with no route, into an error body, which also carries a fresh captcha when
 * checkCaptcha issued one; a successful result holding session_key also sets the cookie. Codes go
 * from sendCode into the sms_codes table, one per number and action group, since a new code drops
 * earlier ones of the same group, and smsLogin, register and resetPassword each use one up through
 * useCode. A captcha is used up when answered correctly. One is needed for the resend types, and
 * for a login once failures reaches two: after two wrong passwords the third try needs one, and a
 * right password resets the count to zero. newAccount takes one above the highest numeric id in
 * accounts and users, so an empty store gives 1001. session stores a new dash-free UUID for each
 * sign-in and removes no older ones, while logout drops every session of that uid.
 */
object PassportEndpoints {
    const val PREFIX = "/passport/"
    const val SESSION_COOKIE = "sessionid"

    /** The account service's error codes (the app's ErrorCode names them). */
    private const val MOBILE_HAS_REGISTER = 1001
    private const val EMPTY_MOBILE = 1002
    private const val WRONG_MOBILE = 1003
    private const val NOT_REGISTER = 1008
    private const val WRONG_PASSWORD = 1009
    private const val PASSWORD_INVALID = 1012
    private const val NEED_CAPTCHA = 1101
    private const val WRONG_CAPTCHA = 1102
    private const val WRONG_SMS_CODE = 1202
    private const val WRONG_TYPE_OF_SMS_CODE = 1204
    private const val AUTH_CODE_INVALID = 1016
    private const val INVALID_THIRD_PARTY = 1021

    /** send_code types: the first request for an action, and a later one (which needs a captcha). */
    private val QUICK_LOGIN = setOf(24, 25)
    private val REGISTER = setOf(3, 2)
    private val RESET_PASSWORD = setOf(4, 5)
    private val RESENDS = setOf(25, 2, 5)
    /** Wrong passwords for a number after which a login needs a captcha. */
    private const val FAILURES_BEFORE_CAPTCHA = 2

    private class Refusal(val code: Int, message: String, val captcha: String = "") : Exception(message)

    private val routes: Map<String, (ApiRequest, Store) -> JsonObject> = mapOf(
        "POST /passport/mobile/send_code/" to ::sendCode,
        "POST /passport/mobile/sms_login/" to ::smsLogin,
        "POST /passport/mobile/login/" to ::login,
        "POST /passport/mobile/register/" to ::register,
        "POST /passport/mobile/reset_password/" to ::resetPassword,
        "POST /passport/mobile/refresh_captcha/" to { _, store -> JsonObject().apply { addProperty("captcha", issueCaptcha(store)) } },
        "GET /passport/user/logout/" to ::logout,
        "GET /passport/auth/login/" to ::platformLogin
    )

    /** Answers the request; a log-in that opens a session sets its cookie in [headers]. */
    fun answer(request: ApiRequest, store: Store, headers: Headers): JsonObject {
        val route = routes["${request.method} ${request.path}"]
        return try {
            route ?: throw Refusal(404, "no endpoint ${request.method} ${request.path}")
            val data = route(request, store)
            data.get("session_key")?.asString?.let { headers.add("Set-Cookie", "$SESSION_COOKIE=$it; Path=/") }
            JsonObject().apply { addProperty("message", "success"); add("data", data) }
        } catch (e: Refusal) {
            JsonObject().apply {
                addProperty("message", "error")
                add("data", JsonObject().apply {
                    addProperty("error_code", e.code)
                    addProperty("description", e.message)
                    if (e.captcha.isNotEmpty()) addProperty("captcha", e.captcha)
                })
            }
        }
    }

    /** The user id (uid) of the session the request's cookie names, or null. */
    fun sessionUid(request: ApiRequest, store: Store): String? {
        val session = request.header("Cookie")?.split(';')?.map { it.trim().split('=', limit = 2) }
            ?.firstOrNull { it.size == 2 && it[0] == SESSION_COOKIE }?.get(1) ?: return null
        return store.rows("sessions").firstOrNull { it.str("session") == session }?.str("user_id")
    }

    /** Whether the request carries a session cookie at all. */
    fun hasSessionCookie(request: ApiRequest): Boolean = request.header("Cookie")?.contains("$SESSION_COOKIE=") == true

    private fun sendCode(request: ApiRequest, store: Store): JsonObject {
        val mobile = mobile(request)
        val type = request.param("type")?.toIntOrNull() ?: throw Refusal(WRONG_TYPE_OF_SMS_CODE, "unknown code type")
        if (type in RESENDS) checkCaptcha(request, store)
        val account = account(store, mobile)
        when (type) {
            in QUICK_LOGIN, in REGISTER -> if (account?.str("password")?.isNotEmpty() == true)
                throw Refusal(MOBILE_HAS_REGISTER, "the number is registered, log in with its password")
            in RESET_PASSWORD -> account ?: throw Refusal(NOT_REGISTER, "the number is not registered")
            else -> throw Refusal(WRONG_TYPE_OF_SMS_CODE, "unknown code type")
        }
        val code = (100000 + kotlin.random.Random.nextInt(900000)).toString()
        store.table("sms_codes").run {
            removeAll { it.asJsonObject.str("mobile") == mobile && it.asJsonObject.get("type").asInt in group(type) }
            add(JsonObject().apply { addProperty("mobile", mobile); addProperty("type", type); addProperty("code", code) })
        }
        return JsonObject().apply { addProperty("mobile", mobile); addProperty("retry_time", 60) }
    }

    /** The code last sent to this number for this action, for whoever reads the phone's messages. */
    fun lastCode(store: Store, mobile: String): String? =
        store.rows("sms_codes").lastOrNull { it.str("mobile") == mobile }?.str("code")

    /** The answer of the captcha image last issued, for whoever reads the image. */
    fun lastCaptchaAnswer(store: Store): String? = store.rows("captchas").lastOrNull()?.str("answer")

    private fun smsLogin(request: ApiRequest, store: Store): JsonObject {
        val mobile = mobile(request)
        useCode(request, store, mobile, QUICK_LOGIN)
        val existing = account(store, mobile)
        val account = existing ?: newAccount(store, mobile, "")
        return session(store, account, existing == null)
    }

    private fun login(request: ApiRequest, store: Store): JsonObject {
        val mobile = mobile(request)
        val account = account(store, mobile)?.takeIf { it.str("password").isNotEmpty() }
            ?: throw Refusal(NOT_REGISTER, "the number is not registered")
        if ((account.get("failures")?.asInt ?: 0) >= FAILURES_BEFORE_CAPTCHA) checkCaptcha(request, store)
        if (account.str("password") != decode(request.param("password"))) {
            account.addProperty("failures", (account.get("failures")?.asInt ?: 0) + 1)
            throw Refusal(WRONG_PASSWORD, "wrong password")
        }
        account.addProperty("failures", 0)
        return session(store, account, false)
    }

    private fun register(request: ApiRequest, store: Store): JsonObject {
        val mobile = mobile(request)
        val password = password(request)
        if (account(store, mobile)?.str("password")?.isNotEmpty() == true) throw Refusal(MOBILE_HAS_REGISTER, "the number is registered")
        useCode(request, store, mobile, REGISTER)
        val existing = account(store, mobile)
        val account = existing?.apply { addProperty("password", password) } ?: newAccount(store, mobile, password)
        return session(store, account, existing == null)
    }

    private fun resetPassword(request: ApiRequest, store: Store): JsonObject {
        val mobile = mobile(request)
        val password = password(request)
        val account = account(store, mobile) ?: throw Refusal(NOT_REGISTER, "the number is not registered")
        useCode(request, store, mobile, RESET_PASSWORD)
        account.addProperty("password", password)
        account.addProperty("failures", 0)
        return session(store, account, false).apply { addProperty("mobile", mobile) }
    }

    /** Sign-in with a platform's token (Facebook's access token, Google's id token as "code"): the account that
     *  token signed in before, or a new one. The platforms' own checks of their tokens are not rebuilt here. */
    private fun platformLogin(request: ApiRequest, store: Store): JsonObject {
        val platform = request.param("platform")?.takeIf { it == "facebook" || it == "google" }
            ?: throw Refusal(INVALID_THIRD_PARTY, "unknown platform")
        val token = (request.param("access_token") ?: request.param("code"))?.takeIf { it.isNotEmpty() }
            ?: throw Refusal(AUTH_CODE_INVALID, "no token from $platform")
        val existing = store.rows("accounts").firstOrNull { it.str("platform") == "$platform:$token" }
        val account = existing ?: newAccount(store, "", "").apply { addProperty("platform", "$platform:$token") }
        return session(store, account, existing == null)
    }

    private fun logout(request: ApiRequest, store: Store): JsonObject {
        val uid = sessionUid(request, store)
        store.table("sessions").removeAll { it.asJsonObject.str("user_id") == uid }
        return JsonObject()
    }

    private fun decode(hex: String?): String? = hex?.takeIf { it.length % 2 == 0 }?.let {
        String(it.chunked(2).map { b -> b.toInt(16).toByte() }.toByteArray(), Charsets.UTF_8)
    }

    /** "+<dial code> <number>", as the app writes it. */
    private fun mobile(request: ApiRequest): String {
        val mobile = decode(request.param("mobile"))?.trim() ?: throw Refusal(EMPTY_MOBILE, "the mobile number is empty")
        val parts = mobile.split(' ', limit = 2)
        if (parts.size < 2 || parts[1].isBlank()) throw Refusal(EMPTY_MOBILE, "the mobile number is empty")
        if (!Regex("\\+\\d{1,4}").matches(parts[0]) || !Regex("\\d{5,15}").matches(parts[1])) throw Refusal(WRONG_MOBILE, "not a mobile number")
        return mobile
    }

    private fun password(request: ApiRequest): String =
        decode(request.param("password"))?.takeIf { it.length in 6..20 } ?: throw Refusal(PASSWORD_INVALID, "the password needs 6 to 20 characters")

    private fun account(store: Store, mobile: String): JsonObject? = store.rows("accounts").firstOrNull { it.str("mobile") == mobile }

    private fun newAccount(store: Store, mobile: String, password: String): JsonObject = JsonObject().also {
        // One id names the account and its API user: a new one is taken by neither.
        val ids = store.rows("accounts").map { a -> a.str("user_id") } + store.rows("users").map { u -> u.str("id") }
        val uid = (ids.mapNotNull { id -> id.toLongOrNull() }.maxOrNull() ?: 1000L) + 1
        it.addProperty("user_id", uid.toString())
        it.addProperty("mobile", mobile)
        it.addProperty("password", password)
        store.table("accounts").add(it)
    }

    private fun group(type: Int): Set<Int> = listOf(QUICK_LOGIN, REGISTER, RESET_PASSWORD).first { type in it }

    /** The code sent to this number for the action; it is used up once it matches. */
    private fun useCode(request: ApiRequest, store: Store, mobile: String, action: Set<Int>) {
        val code = decode(request.param("code"))
        val sent = store.table("sms_codes").firstOrNull {
            val row = it.asJsonObject
            row.str("mobile") == mobile && row.get("type").asInt in action && row.str("code") == code
        } ?: throw Refusal(WRONG_SMS_CODE, "wrong verification code")
        store.table("sms_codes").remove(sent)
    }

    /** The request must carry the answer of a captcha issued here; it is used up. Else a new one is issued. */
    private fun checkCaptcha(request: ApiRequest, store: Store) {
        val given = request.param("captcha")
        if (given.isNullOrEmpty()) throw Refusal(NEED_CAPTCHA, "enter the captcha", issueCaptcha(store))
        val issued = store.table("captchas").firstOrNull { it.asJsonObject.str("answer") == given }
            ?: throw Refusal(WRONG_CAPTCHA, "wrong captcha", issueCaptcha(store))
        store.table("captchas").remove(issued)
    }

    /** A new captcha: its answer kept here, the "image" (base64) handed out. */
    private fun issueCaptcha(store: Store): String {
        val answer = UUID.randomUUID().toString().take(4)
        store.table("captchas").add(JsonObject().apply { addProperty("answer", answer) })
        return java.util.Base64.getEncoder().encodeToString(answer.toByteArray())
    }

    private fun session(store: Store, account: JsonObject, isNew: Boolean): JsonObject {
        val session = UUID.randomUUID().toString().replace("-", "")
        store.table("sessions").add(JsonObject().apply { addProperty("session", session); addProperty("user_id", account.str("user_id")) })
        return JsonObject().apply {
            addProperty("user_id", account.str("user_id").toLong())
            addProperty("new_user", isNew)
            addProperty("session_key", session)
        }
    }
}
