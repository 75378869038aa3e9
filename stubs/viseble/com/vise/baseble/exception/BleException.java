// Stand-in for the BLE library, written from the app's calls.
package com.vise.baseble.exception;

import com.vise.baseble.common.BleExceptionCode;

public class BleException {
    private final BleExceptionCode code;

    public BleException(BleExceptionCode code) {
        this.code = code;
    }

    public BleExceptionCode getCode() {
        return code;
    }
}
