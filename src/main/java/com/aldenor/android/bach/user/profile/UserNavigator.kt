/*
 * Opens a user's page from a fragment, putting the target uid into a Bundle under "user_id". When
 * the uid equals AccountManager's session key, it goes to the own-homepage action; otherwise it
 * goes to the general user action. The two overloads serve the two fragment base types, and only
 * the first one forwards a SceneState.
 */
package com.aldenor.android.bach.user.profile

import android.os.Bundle
import com.aldenor.android.account.AccountManager
import com.aldenor.android.bach.R
import com.aldenor.android.bach.common.base.BaseFragment
import com.aldenor.android.bach.common.base.BaseFragment2
import com.aldenor.android.bach.common.base.BasePresenter
import com.aldenor.android.common.arch.MvpView
import com.aldenor.android.common.router.SceneState

object UserNavigator {
    fun navigateToUser(targetUid: String, hostFragment: BaseFragment2, sceneState: SceneState? = null) {
        val bundle = Bundle().apply {
            putString("user_id", targetUid)
        }
        // This is plain string equality, so a target "42" with session key "42" opens
        // action_to_my_homepage, and any other value, including a differently formatted id, opens
        // action_to_user.
        if (targetUid == AccountManager.getSessionKey()) {
            hostFragment.navigate(R.id.action_to_my_homepage, bundle, sceneState)
        } else {
            hostFragment.navigate(R.id.action_to_user, bundle, sceneState)
        }
    }

    /**
     * This overload has the same routing, but BaseFragment's navigate receives no scene state.
     */
    fun <P : BasePresenter<MvpView>> navigateToUser(targetUid: String, hostFragment: BaseFragment<P>) {
        val bundle = Bundle().apply {
            putString("user_id", targetUid)
        }
        if (targetUid == AccountManager.getSessionKey()) {
            hostFragment.navigate(R.id.action_to_my_homepage, bundle)
        } else {
            hostFragment.navigate(R.id.action_to_user, bundle)
        }
    }
}
