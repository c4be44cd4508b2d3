/*
 * Enumerates account change kinds: login, logout, update and sign-up.
 */
package com.aldenor.android.account

enum class ChangeType {
  LOGIN,
  LOGOUT,
  UPDATE,
  SIGNUP
}
