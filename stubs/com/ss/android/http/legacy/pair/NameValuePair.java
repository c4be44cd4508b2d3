// Stand-in for the vendor's legacy HTTP NameValuePair (com.ss.android.http.legacy, not served): one form parameter.
package com.ss.android.http.legacy.pair;

public class NameValuePair {
    private final String name;
    private final String value;

    public NameValuePair(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() { return name; }

    public String getValue() { return value; }
}
