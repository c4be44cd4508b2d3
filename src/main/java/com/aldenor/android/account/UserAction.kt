/*
 * Enumerates three user actions: registering, quick login and resetting a password.
 */
package com.aldenor.android.account

enum class UserAction(name: String) {
  REGISTER("REGISTER"),
  QUICK_LOGIN("QUICK_LOGIN"),
  RESET_PASSWORD("RESET_PASSWORD")
}
