// Stand-in for the vendor's video engine (com.ss.ttvideoengine, not served): the play-API URL provider (minified name a_2).
package com.ss.ttvideoengine;

import java.util.Map;

public interface a_2 {
    String a(Map<String, String> params, int type);
}
