package com.bytedance.frameworks.core.monitor.upload;

/**
 * Sends a monitor upload: the app registers one per app name in {@link MonitorRegistry}.
 */
public interface HttpSender {
    /** Posts body to url; null when nothing came back. */
    HttpResponse post(long maxLength, String url, byte[] body, int compressType, String contentType);
}
