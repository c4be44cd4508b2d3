/*
 * Lists the two account sources a user can have; UserInfo defaults to MOBILE.
 */
package com.aldenor.android.entities

enum class UserAccountSource {
    MOBILE,
    FACEBOOK
}
