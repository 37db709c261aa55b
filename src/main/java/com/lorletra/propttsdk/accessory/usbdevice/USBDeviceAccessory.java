/*
 * Abstract base for a USB push-to-talk accessory: subclasses implement connect, lock and status,
 * and report changes through the USBDeviceEvent listener, which stays null until setEvent is
 * called.
 */
package com.lorletra.propttsdk.accessory.usbdevice;

import android.hardware.usb.UsbDevice;

public abstract class USBDeviceAccessory {

    protected final static String TAG = "USBDeviceAccessory";

    protected UsbDevice device = null;
    protected USBDeviceController controller = null;
    protected USBDeviceEvent event = null;

    public USBDeviceEvent getEvent() {
        return event;
    }

    public void setEvent(USBDeviceEvent event) {
        this.event = event;
    }

    public abstract boolean connect();
    public abstract boolean disconnect();

    public abstract boolean lock(int channel);
    public abstract boolean unlock();

    public abstract UsbDevice getDevice();
    public abstract int getUSBDeviceStatus();

    /**
     * Callbacks a concrete accessory raises; USBDeviceController implements them to relay events
     * onward.
     */
    public interface USBDeviceEvent {
        void onUSBDeviceConnected(USBDeviceAccessory bt);
        void onUSBDeviceDisconnected(USBDeviceAccessory bt);

        void onUSBDeviceLocked(USBDeviceAccessory bt);
        void onUSBDeviceUnLocked(USBDeviceAccessory bt);

        void onUSBDeviceSOS(USBDeviceAccessory bt);
    }
}
