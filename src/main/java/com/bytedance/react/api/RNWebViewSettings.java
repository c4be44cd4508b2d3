/*
 * Supplies the host names the web view treats as safe domains.
 */
package com.bytedance.react.api;

import java.util.List;

public interface RNWebViewSettings {
    /**
     * 对WebView的设置
     *
     * @return 安全域名
     */
    List<String> getSafeDomainHostList();
}
