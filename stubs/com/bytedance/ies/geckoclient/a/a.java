/* Stand-in for the gecko client (com.bytedance.ies.geckoclient), the vendor's resource-package
   downloader, which is not served: a plain stand-in that lets the code run. */
package com.bytedance.ies.geckoclient.a;

/** A package channel the client checks. */
public class a {
    private final String channel;

    public a(String channel) {
        this.channel = channel;
    }

    public String a() {
        return channel;
    }
}
