// Stand-in for TTNet's request metrics (com.bytedance.ttnet, not served; minified b.b): e start and f end
// time (wall clock, ms), u extra info.
package com.bytedance.ttnet.b;

import org.json.JSONObject;

public class b extends com.bytedance.frameworks.baselib.network.http.a_2<e> {
    public long e;
    public long f;
    public JSONObject u;
}
