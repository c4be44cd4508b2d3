// Stand-in for TTNet's per-request info (com.bytedance.ttnet, not served; minified b.e): a the remote address.
package com.bytedance.ttnet.b;

public class e {
    public String a;
}
