/*
 * Abstract base for USB accessories that holds the controller, device and listener that subclasses
 * notify of connect, data and disconnect events.
 */
package app.bluetooth2;

import android.hardware.usb.UsbDevice;

public abstract class Accessory {

    public static interface Listener {

        void onConnected(Accessory accessory);
        void onDataAvailable(Accessory accessory);
        void onDisconnected(Accessory accessory);
    }

    protected UsbController controller;
    protected UsbDevice device;
    protected Listener listener;

    public abstract int getState();

    public void setListener(Listener listener) {
        this.listener = listener;
    }

}
