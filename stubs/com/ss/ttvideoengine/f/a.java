// Stand-in for the vendor's video engine (com.ss.ttvideoengine, not served): an engine error (minified f.a).
package com.ss.ttvideoengine.f;

public class a {
    public final int a;
    public final int b;
    public final String c;
    public final String d;

    public a(String domain, int code, int internalCode, String description) {
        c = domain;
        a = code;
        b = internalCode;
        d = description;
    }

    public int b() {
        return b;
    }

    @Override
    public String toString() {
        return c + " code:" + a + " internalCode:" + b + " " + d;
    }
}
