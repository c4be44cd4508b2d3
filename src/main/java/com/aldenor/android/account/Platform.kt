/*
 * Three platforms as lowercase constants, so each name is lowercase, e.g. "google".
 */
package com.aldenor.android.account

enum class Platform {
  facebook, phone, google
}
