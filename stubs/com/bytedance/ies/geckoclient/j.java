/* Stand-in for the gecko client (com.bytedance.ies.geckoclient), the vendor's resource-package
   downloader, which is not served: a plain stand-in that lets the code run. */
package com.bytedance.ies.geckoclient;

import java.util.List;

/** The listener told of a check: the channels the check named, and none updated. */
public interface j {
    void a(List<com.bytedance.ies.geckoclient.a.a> checked, List<com.bytedance.ies.geckoclient.a.a> updated);
}
