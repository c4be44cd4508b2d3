/*
 * Starts Facebook login through the SDK's LoginManager from either an Activity or a Fragment, and
 * hands Google sign-in accounts and Facebook login results to AccountManager. In publish mode it
 * first logs out of Facebook when the current token lacks the publish_pages permission. Errors
 * thrown while starting the Facebook login are caught and shown as a toast, never rethrown to the
 * caller.
 */
package com.aldenor.android.bach.user.account

import android.app.Activity
import android.arch.lifecycle.ViewModel
import android.support.v4.app.Fragment
import com.aldenor.android.account.AccountManager
import com.aldenor.android.common.ToastUtil
import com.facebook.AccessToken
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.android.gms.auth.api.signin.GoogleSignInAccount

class LoginViewModel : ViewModel() {

    /**
     * The context must be an Activity or a Fragment. In publish mode any other type throws
     * IllegalArgumentException, which the catch below turns into a toast. In non-publish mode the
     * when has no else branch, so any other type is silently ignored.
     */
    fun loginWithFacebook(context: Any, publish: Boolean) {
        try {
            if (publish) {
                // Log out first when the current token lacks the publish_pages permission
                if (!hasPublishPermission()) {
                    LoginManager.getInstance().logOut()
                }

                val permissions = listOf("public_profile")
                when (context) {
                    is Activity -> LoginManager.getInstance().logInWithReadPermissions(
                        context as Activity,
                        permissions
                    )
                    is Fragment -> LoginManager.getInstance().logInWithReadPermissions(
                        context as Fragment,
                        permissions
                    )
                    else -> throw IllegalArgumentException("Only Support activity or fragment")
                }
            } else {
                val permissions = listOf("public_profile")
                when (context) {
                    is Activity -> LoginManager.getInstance().logInWithReadPermissions(
                        context as Activity,
                        permissions
                    )
                    is Fragment -> LoginManager.getInstance().logInWithReadPermissions(
                        context as Fragment,
                        permissions
                    )
                }
            }
        } catch (e: Throwable) {
            // Every Throwable raised while starting the login ends here, including the
            // unsupported-context exception, and only its message is shown.
            ToastUtil.showMessage(e.localizedMessage)
        }
    }

    /**
     * Returns true only when a current token exists and its permission set contains
     * "publish_pages". With no logged-in token it returns false.
     */
    private fun hasPublishPermission(): Boolean {
        val accessToken = AccessToken.getCurrentAccessToken()
        val permissions = accessToken?.permissions
        return accessToken != null && permissions != null && permissions.contains("publish_pages")
    }

    /**
     * Passes the account straight to AccountManager, which does all the Google account handling.
     */
    fun handleGoogleAccount(account: GoogleSignInAccount) {
        AccountManager.loginWithGoogle(account)
    }

    /**
     * Passes the result straight to AccountManager, which does all the Facebook result handling.
     */
    fun handleFacebookResult(result: LoginResult) {
        AccountManager.loginWithFacebook(result)
    }

    companion object
}
