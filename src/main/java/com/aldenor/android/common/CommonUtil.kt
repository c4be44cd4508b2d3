/*
 * Gathers shared helpers for JSON conversion, MD5 hashing, hex formatting and Base64 encoding of
 * files. Every JSON call goes through one Gson instance, so every caller sees the same field
 * naming. Serialization errors are reported and give an empty string, while parse errors are only
 * logged and give null. md5 builds its output through toHex.
 */
package com.aldenor.android.common

import android.util.Base64
import com.bytedance.article.common.monitor.ensure.ensureNotReachHere
import com.bytedance.common.utility.DebugLogger
import com.google.gson.FieldNamingPolicy
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.io.File
import java.io.FileInputStream
import java.lang.reflect.Type
import java.nio.charset.Charset
import java.security.MessageDigest
import java.util.Random

object CommonUtil {
    val instance get() = this
    private val random = Random()
    /**
     * Maps camelCase property names to snake_case in both directions, e.g. field userName is read
     * and written as "user_name".
     */
    private val gson: Gson = GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create()
    private val hexDigits = "0123456789ABCDEF".toCharArray()
    fun toJson(src: Any): String {
        return try {
            gson.toJson(src) ?: ""
        } catch (e: Exception) {
            e.ensureNotReachHere()
            DebugLogger.d("CommonUtil", "fromJson type failed: " + e.stackTrace)
            ""
        }
    }

    fun toJson(src: Any, typeOfSrc: Type): String {
        return try {
            gson.toJson(src, typeOfSrc) ?: ""
        } catch (e: Exception) {
            e.ensureNotReachHere()
            DebugLogger.d("CommonUtil", "fromJson type failed: " + e.stackTrace)
            ""
        }
    }

    /**
     * Malformed JSON or a type mismatch gives null rather than throwing, so callers must
     * null-check the result.
     */
    fun <T> fromJson(jsonString: String, type: Type): T? {
        var obj: T? = null
        try {
            obj = gson.fromJson<T>(jsonString, type)
        } catch (e: Exception) {
            DebugLogger.d("CommonUtil", "fromJson type failed: " + e.stackTrace)
        }
        return obj
    }

    fun <T> fromJson(jsonString: String, classOfT: Class<T>): T? {
        var obj: T? = null
        try {
            obj = gson.fromJson(jsonString, classOfT)
        } catch (e: Exception) {
            DebugLogger.d("CommonUtil", "fromJson class failed: " + e.stackTrace)
        }
        return obj
    }

    /**
     * Hashes the UTF-8 bytes; the 16-byte digest becomes 32 uppercase hex characters, and any
     * failure is rethrown unchecked.
     */
    fun md5(s: String): String {
        try {
            val digest = MessageDigest.getInstance("MD5")
            digest.update(s.toByteArray(Charset.forName("utf-8")))
            return toHex(digest.digest())
        } catch (e: Exception) {
            throw RuntimeException(e)
        }

    }

    fun fileToBase64(file: File): String {
        FileInputStream(file).use { inputFile ->
            val buffer = ByteArray(file.length().toInt())
            inputFile.read(buffer)
            // Base64.DEFAULT wraps the output with line breaks, so callers get multi-line text.
            return@fileToBase64 Base64.encodeToString(buffer, Base64.DEFAULT)
        }
    }

    fun toHex(bytes: ByteArray): String {
        val ret = StringBuilder(bytes.size * 2)
        for (i in bytes.indices) {
            // High nibble first, masked so sign extension cannot index out of range: byte 0xA5 is
            // -91, shr 4 gives -6, and 0x0f gives 10, 'A'; the low nibble gives '5', so "A5".
            ret.append(hexDigits[bytes[i].toInt() shr 4 and 0x0f])
            ret.append(hexDigits[bytes[i].toInt() and 0x0f])
        }

        return ret.toString()
    }
}
