// Stand-in for TTNet's request metrics (com.bytedance.ttnet, not served; minified b.b): c..f request start,
// response back, body read, request end (wall clock, ms); g retries; h..r the timings (dns, connect, ssl,
// send, total bytes...; n socket reused) valid when s is 0; u extra info; v a file download.
package com.bytedance.ttnet.b;

import org.json.JSONObject;

public class b extends com.bytedance.frameworks.baselib.network.http.a_2<e> {
    public long c;
    public long d;
    public long e;
    public long f;
    public long g;
    public long h;
    public long i;
    public long j;
    public long k;
    public long m;
    public boolean n;
    public long o;
    public long p;
    public long q;
    public long r;
    public int s;
    public JSONObject u;
    public boolean v;
}
