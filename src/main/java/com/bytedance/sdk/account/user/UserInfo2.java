/*
 * Immutable login user that NetworkTask.ResponseParser builds from user_id and new_user.
 */
package com.bytedance.sdk.account.user;

/** The signed-in user a login answers with. */
public class UserInfo2 {
    private final long userId;
    private final boolean newUser;

    public UserInfo2(long userId, boolean newUser) {
        this.userId = userId;
        this.newUser = newUser;
    }

    public long getUserId() { return userId; }

    public boolean isNewUser() { return newUser; }
}
