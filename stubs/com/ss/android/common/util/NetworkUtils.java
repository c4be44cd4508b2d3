// Stand-in for the vendor's HTTP helper NetworkUtils (com.ss.android.common.util, not served): plain HttpURLConnection GET and form POST.
package com.ss.android.common.util;

import com.bytedance.frameworks.baselib.network.http.exception.HttpResponseException;
import com.ss.android.http.legacy.pair.NameValuePair;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

public class NetworkUtils {
    public static String executeGet(int maxLength, String url) throws Exception {
        return execute(maxLength, url, null);
    }

    public static String executePost(int maxLength, String url, List<NameValuePair> params) throws Exception {
        StringBuilder form = new StringBuilder();
        for (NameValuePair pair : params) {
            if (form.length() > 0) form.append('&');
            form.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(pair.getValue(), "UTF-8"));
        }
        return execute(maxLength, url, form.toString());
    }

    /** Sends the request (a POST when there is a form body); answers at most maxLength bytes of the body. */
    private static String execute(int maxLength, String url, String form) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (form != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(form.getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = conn.getResponseCode();
            if (status < 200 || status >= 300) throw new HttpResponseException(status, conn.getResponseMessage());
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) > 0 && body.size() < maxLength; ) body.write(buf, 0, n);
            }
            return new String(body.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            conn.disconnect();
        }
    }
}
