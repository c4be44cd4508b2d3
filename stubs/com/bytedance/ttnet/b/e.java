// Stand-in for TTNet's per-request info (com.bytedance.ttnet, not served; minified b.e): a the remote address, f the HTTP and g the overall attempt index.
package com.bytedance.ttnet.b;

public class e {
    public String a;
    public int f;
    public int g;
}
