// Stand-in for the vendor network library's request-info base (com.bytedance.frameworks.baselib.network,
// not served; minified http.a_2): a the remote address, b the request's own info.
package com.bytedance.frameworks.baselib.network.http;

public class a_2<T extends com.bytedance.ttnet.b.e> {
    public String a;
    public T b;
}
