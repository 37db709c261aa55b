/*
 * Stand-in for com.felhr.usbserial.UsbSerialDevice of the USB serial library (not served): a serial
 * port on a UsbDevice that has no wire behind it. A test plays the device: forDevice(device) finds
 * the open port, receive(bytes) delivers bytes to the read callback as the device would, and
 * written() returns what the app has written to the port.
 */
package com.felhr.usbserial;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

public class UsbSerialDevice implements UsbSerialInterface {
    private static final Map<UsbDevice, UsbSerialDevice> open = new HashMap<>();

    private final UsbDevice device;
    private final ByteArrayOutputStream written = new ByteArrayOutputStream();
    private UsbReadCallback callback;

    private UsbSerialDevice(UsbDevice device) {
        this.device = device;
    }

    public static UsbSerialDevice createUsbSerialDevice(UsbDevice device, UsbDeviceConnection connection) {
        return new UsbSerialDevice(device);
    }

    public static UsbSerialDevice forDevice(UsbDevice device) {
        synchronized (open) {
            return open.get(device);
        }
    }

    public boolean open() {
        synchronized (open) {
            open.put(device, this);
        }
        return true;
    }

    public void close() {
        synchronized (open) {
            open.remove(device, this);
        }
    }

    public void setBaudRate(int baudRate) {
    }

    public void setDataBits(int dataBits) {
    }

    public void setStopBits(int stopBits) {
    }

    public void setParity(int parity) {
    }

    public void setFlowControl(int flowControl) {
    }

    public synchronized void read(UsbReadCallback callback) {
        this.callback = callback;
    }

    public synchronized void write(byte[] data) {
        written.write(data, 0, data.length);
    }

    public synchronized byte[] written() {
        return written.toByteArray();
    }

    /** The device sends bytes: they reach the read callback on the calling thread. */
    public void receive(byte[] data) {
        UsbReadCallback cb;
        synchronized (this) {
            cb = callback;
        }
        if (cb != null) cb.onReceivedData(data);
    }
}
