// Stand-in for the BLE library, written from the app's calls.
package com.vise.baseble.common;

/**
 * Settings read by the stand-in: scan timeout, connect timeout, connect retry count and interval.
 * The others are only kept.
 */
public class BleConfig {
    private int scanTimeout = -1;
    private int scanRepeatInterval;
    private int connectTimeout = 10000;
    private int operateTimeout;
    private int connectRetryCount;
    private int connectRetryInterval = 1000;
    private int operateRetryCount;
    private int maxConnectCount = 1;

    /** Milliseconds after which a scan stops by itself; -1 (or 0) scans until stopped. */
    public BleConfig setScanTimeout(int scanTimeout) {
        this.scanTimeout = scanTimeout;
        return this;
    }

    public BleConfig setScanRepeatInterval(int scanRepeatInterval) {
        this.scanRepeatInterval = scanRepeatInterval;
        return this;
    }

    /** Milliseconds one connect attempt may take until its services are discovered. */
    public BleConfig setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
        return this;
    }

    public BleConfig setOperateTimeout(int operateTimeout) {
        this.operateTimeout = operateTimeout;
        return this;
    }

    /** Attempts made after the first failed one before the failure is reported. */
    public BleConfig setConnectRetryCount(int connectRetryCount) {
        this.connectRetryCount = connectRetryCount;
        return this;
    }

    /** Milliseconds between a failed attempt and the next one. */
    public BleConfig setConnectRetryInterval(int connectRetryInterval) {
        this.connectRetryInterval = connectRetryInterval;
        return this;
    }

    public BleConfig setOperateRetryCount(int operateRetryCount) {
        this.operateRetryCount = operateRetryCount;
        return this;
    }

    public BleConfig setMaxConnectCount(int maxConnectCount) {
        this.maxConnectCount = maxConnectCount;
        return this;
    }

    public int getScanTimeout() {
        return scanTimeout;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public int getConnectRetryCount() {
        return connectRetryCount;
    }

    public int getConnectRetryInterval() {
        return connectRetryInterval;
    }
}
