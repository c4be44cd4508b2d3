// Stand-in for Facebook's sign-in service (outside code, GUIDE "sign-in": a plain stand-in, not rebuilt): the
// answer FacebookActivity hands back to LoginManager once the person on the device has signed in (a token for
// the permissions the request asked) or cancelled. No Facebook app, browser or web page runs here. It sits in
// the SDK's package because the SDK keeps its result's factories to that package.
package com.facebook.login;

import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;

import java.util.Date;

public final class FacebookSignInService {
    private FacebookSignInService() {
    }

    /**
     * The result of the log-in [intent] LoginManager started: signed in as the Facebook user [userId], or
     * cancelled when [userId] is null. The token names the user; it lasts 60 days.
     */
    public static Intent answer(Intent intent, String userId) {
        LoginClient.Request request = intent.getBundleExtra(LoginFragment.REQUEST_KEY).getParcelable(LoginFragment.EXTRA_REQUEST);
        LoginClient.Result result;
        if (userId == null) {
            result = LoginClient.Result.createCancelResult(request, "User canceled log in.");
        } else {
            Date now = new Date();
            // The token string is only the user id with a fixed prefix and is not issued by
            // Facebook.
            AccessToken token = new AccessToken("fb." + userId, request.getApplicationId(), userId,
                    request.getPermissions(), null, AccessTokenSource.FACEBOOK_APPLICATION_WEB,
                    new Date(now.getTime() + 60L * 24 * 3600 * 1000), now, null);
            result = LoginClient.Result.createTokenResult(request, token);
        }
        return new Intent().putExtra(LoginFragment.RESULT_KEY, result);
    }
}
