/*
 * Carries the settings RNGeckoManager needs to build its gecko client: credentials, debug flag,
 * channel names, local table name, download directory, API host, two timeouts and a listener.
 * Instances come only from the nested Builder, because the constructor is private and there are no
 * setters. Builder methods chain, and build() hands every collected value to that constructor
 * without checking any of them. RNGeckoManager then reads them through the getters and supplies
 * defaults for optional values left null or empty.
 */
package com.bytedance.react.gecko;

import com.bytedance.ies.geckoclient.j;

import java.util.HashSet;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

public class GeckoConfig {

    private String accessKey;
    private String appVersion;

    private String deviceId;

    private boolean isDebug;

    /**
     * Null when the builder never called channels(); getChannels() hides that from callers.
     */
    private HashSet<String> channels;

    /**
     * Filled by Builder.localTable(); RNGeckoManager uses it as the local table name and falls
     * back to its own default when it is empty.
     */
    private String localInfo;

    //可选字段
    private String downloadDir;

    private String host;

    /**
     * Null when no timeout was set; RNGeckoManager then uses 60 seconds, and the same holds for
     * apiTimeoutInfo.
     */
    private TimeInfo downloadTimeoutInfo;

    private TimeInfo apiTimeoutInfo;

    private j geckoListener;

    private GeckoConfig(String accessKey, String appVersion, String deviceId,
            boolean isDebug, HashSet<String> channels, String localInfo, String downloadDir, String host,
            TimeInfo downloadTimeoutInfo, TimeInfo apiTimeoutInfo, j geckoListener) {
        this.accessKey = accessKey;
        this.appVersion = appVersion;
        this.deviceId = deviceId;
        this.isDebug = isDebug;
        this.channels = channels;
        this.localInfo = localInfo;
        this.downloadDir = downloadDir;
        this.host = host;
        this.downloadTimeoutInfo = downloadTimeoutInfo;
        this.apiTimeoutInfo = apiTimeoutInfo;
        this.geckoListener = geckoListener;
    }

    public String getAccessKey() {
        return accessKey;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public boolean isDebug() {
        return isDebug;
    }

    public String getLocalInfo() {
        return localInfo;
    }

    public String getDownloadDir() {
        return downloadDir;
    }

    public String getHost() {
        return host;
    }

    public TimeInfo getDownloadTimeoutInfo() {
        return downloadTimeoutInfo;
    }

    public TimeInfo getApiTimeoutInfo() {
        return apiTimeoutInfo;
    }

    /**
     * Never returns null: with no channels set it returns a fresh empty set on each call, so
     * anything added to that set is not kept in the config.
     */
    @Nonnull
    public HashSet<String> getChannels() {
        if (channels == null) {
            return new HashSet<String>();
        }
        return channels;
    }

    public j getGeckoListener() {
        return geckoListener;
    }

    /**
     * Pairs a timeout amount with its unit; the fields are package-private so RNGeckoManager reads
     * them directly.
     */
    static class TimeInfo {

        long timeout;
        TimeUnit unit;

        TimeInfo(long timeout, TimeUnit unit) {
            this.timeout = timeout;
            this.unit = unit;
        }
    }


    public static class Builder {

        private String accessKey;
        private String appVersion;
        private String deviceId;
        /**
         * Set by downloadDir(); build() passes it on as the config's downloadDir.
         */
        private String geckoDir;
        private boolean isDebug;
        private HashSet<String> channels;
        private String host;
        private String localInfo;
        private TimeInfo downloadTimeoutInfo;
        private TimeInfo apiTimeoutInfo;
        private j geckoListener;

        public Builder() {

        }

        public Builder accessKey(String accessKey) {
            this.accessKey = accessKey;
            return this;
        }

        public Builder appVersion(String appVersion) {
            this.appVersion = appVersion;
            return this;
        }

        public Builder deviceId(String deviceId) {
            this.deviceId = deviceId;
            return this;
        }

        public Builder isDebug(boolean isDebug) {
            this.isDebug = isDebug;
            return this;
        }

        public Builder localTable(String localInfo) {
            this.localInfo = localInfo;
            return this;
        }

        public Builder downloadDir(String geckoDir) {
            this.geckoDir = geckoDir;
            return this;
        }

        public Builder apiHost(String host) {
            this.host = host;
            return this;
        }

        /**
         * A null unit becomes seconds, so downloadTimeout(30, null) means 30 seconds; the amount
         * is stored unchecked.
         */
        public Builder downloadTimeout(long timeout, TimeUnit unit) {
            if (unit == null) {
                unit = TimeUnit.SECONDS;
            }
            this.downloadTimeoutInfo = new TimeInfo(timeout, unit);
            return this;
        }

        public Builder apiTimeout(long timeout, TimeUnit unit) {
            if (unit == null) {
                unit = TimeUnit.SECONDS;
            }
            this.apiTimeoutInfo = new TimeInfo(timeout, unit);
            return this;
        }

        /**
         * Replaces rather than adds: the builder's own set is emptied and refilled with the given
         * names, and a null argument leaves it empty instead of null. build() passes this same set
         * object to the config, so calling channels() again on the builder also changes configs
         * already built.
         */
        public Builder channels(HashSet<String> channels) {
            if (this.channels == null) {
                this.channels = new HashSet<>();
            }

            this.channels.clear();
            if (channels != null) {
                this.channels.addAll(channels);
            }
            return this;
        }

        public Builder setGeckoListener(j geckoListener) {
            this.geckoListener = geckoListener;
            return this;
        }

        /**
         * Nothing is required here; RNGeckoManager later skips building the client when accessKey,
         * appVersion or deviceId is empty.
         */
        public GeckoConfig build() {
            return new GeckoConfig(
                    accessKey,
                    appVersion,
                    deviceId,
                    isDebug,
                    channels,
                    localInfo,
                    geckoDir,
                    host,
                    downloadTimeoutInfo,
                    apiTimeoutInfo,
                    geckoListener
            );

        }
    }
}
