package com.bytedance.frameworks.core.monitor.upload;

/**
 * 上传受阻监控：记录上传受阻次数，受阻后延长重试等待时间。
 */
public interface UploadGate {
    /**
     * 将数据交给上传队列，返回队列的处理结果
     */
    boolean send(String body);

    /**
     * 是否处于最长的重试等待中
     */
    boolean isCrashBlocked();
}
