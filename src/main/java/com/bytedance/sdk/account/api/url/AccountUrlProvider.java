/*
 * Builds every account endpoint from the host that is read from c.config on each call, so c.a must
 * have run first or url throws.
 */
package com.bytedance.sdk.account.api.url;

import com.ss.android.a.c;

/** The account endpoints on the configured sign-in host. */
public class AccountUrlProvider {
    /** The host, or a base URL naming its scheme (e.g. http://127.0.0.1:port/), with the path. */
    public static String url(String path) {
        String host = c.config.getHost();
        return (host.contains("://") ? host.replaceAll("/+$", "") : "https://" + host) + path;
    }

    public static String getLoginUrl() { return url("/passport/mobile/login/"); }

    public static String getQuickLoginUrl() { return url("/passport/mobile/sms_login/"); }

    public static String getRegisterUrl() { return url("/passport/mobile/register/"); }

    public static String getResetPasswordUrl() { return url("/passport/mobile/reset_password/"); }

    public static String getRefreshCaptchaUrl() { return url("/passport/mobile/refresh_captcha/"); }

    public static String getSendCodeUrl() { return url("/passport/mobile/send_code/"); }

    public static String getLogoutUrl() { return url("/passport/user/logout/"); }
}
