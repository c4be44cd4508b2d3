/*
 * Resolves the OAuth login path through AccountUrlProvider.url, so it follows the same host and
 * scheme rules.
 */
package com.bytedance.sdk.account.api.url;

/** The third-party (OAuth) login endpoint on the configured sign-in host. */
public class OAuthUrlProvider {
    public static String getOAuthLoginUrl() {
        return AccountUrlProvider.url("/passport/auth/login/");
    }
}
