/*
 * Sends the request as an HTTP GET with every parameter appended to the URL. The method is final,
 * so subclasses vary only the URL and the parameters.
 */
package com.bytedance.sdk.account.request;

import android.content.Context;
import android.text.TextUtils;

import com.bytedance.sdk.account.utils.NetworkUtils;
import com.bytedance.sdk.account.utils.UrlBuilder;

import java.util.Map;

public abstract class ParamsGetRequest<T extends ApiResult> extends BaseAccountRequest<T> {
    public ParamsGetRequest(Context context, T t) {
        super(context, t);
    }

    @Override
    protected final String executeGet(String str, Map<String, String> map) throws Exception {
        UrlBuilder urlBuilder = new UrlBuilder(str);
        if (map != null) {
            for (Map.Entry<String, String> entry : map.entrySet()) {
                // An entry is sent only if both its key and its value are non-empty, so null
                // values from buildParams are silently left out.
                if (!(TextUtils.isEmpty(entry.getKey()) || TextUtils.isEmpty(entry.getValue()))) {
                    urlBuilder.addParam(entry.getKey(), entry.getValue());
                }
            }
        }
        return NetworkUtils.executeGet(204800, urlBuilder.toString());
    }
}
