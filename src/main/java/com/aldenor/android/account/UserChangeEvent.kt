/*
 * Pairs the old and new User with their ChangeType.
 */
package com.aldenor.android.account

import com.aldenor.android.db.User

class UserChangeEvent constructor(val oldUser: User, val newUser: User, val changeType: ChangeType)
