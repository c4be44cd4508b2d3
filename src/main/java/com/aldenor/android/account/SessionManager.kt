/*
 * Holds the process-wide current user and tells subscribers about each change, with the old user,
 * the new user and the change type.
 */
package com.aldenor.android.account

import com.aldenor.android.db.User
import io.reactivex.subjects.PublishSubject

object SessionManager {

    /**
     * A PublishSubject replays nothing, so subscribers only see changes made after they subscribe.
     */
    private val userSubject = PublishSubject.create<UserChangeEvent>()

    val userChanges: PublishSubject<UserChangeEvent>
        get() = userSubject

    /**
     * A blank User until the first updateUser; only updateUser changes it.
     */
    var currentUser: User = User()
        private set

    /**
     * Replaces the user before emitting, so subscribers reading currentUser see the new one.
     */
    fun updateUser(user: User, changeType: ChangeType) {
        val oldUser = currentUser
        currentUser = user
        userSubject.onNext(UserChangeEvent(oldUser, currentUser, changeType))
    }
}
