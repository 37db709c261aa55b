/*
 * Stand-in for com.felhr.usbserial.UsbSerialInterface of the USB serial library (not served): the
 * line settings the callers pass and the callback that receives the bytes a device sends.
 */
package com.felhr.usbserial;

public interface UsbSerialInterface {
    int PARITY_NONE = 0;
    int FLOW_CONTROL_OFF = 0;

    interface UsbReadCallback {
        void onReceivedData(byte[] data);
    }
}
