// Stand-in for the BLE library, written from the app's calls.
package com.vise.baseble.common;

public enum BleExceptionCode {
    /** The link could not be made (failed, or the connect timeout passed, after all retries). */
    CONNECT_ERR,
    /** A GATT operation on a channel failed or its characteristic was not found. */
    GATT_ERR
}
