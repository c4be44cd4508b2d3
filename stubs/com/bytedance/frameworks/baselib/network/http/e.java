// Stand-in for the vendor network library's client hook holder (com.bytedance.frameworks.baselib.network,
// not served; minified http.e): d() the registered hook, none in the stand-in, so no download is
// bandwidth-sampled; c(url) whether a url is.
package com.bytedance.frameworks.baselib.network.http;

public class e {
    public static e d() {
        return null;
    }

    public boolean c(String url) {
        return false;
    }
}
