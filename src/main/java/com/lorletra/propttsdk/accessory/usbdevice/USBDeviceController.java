/*
 * Lazily created singleton that finds a USB push-to-talk device in the list the UsbManager
 * reports, wraps it in a USBDeviceSerial, and relays that accessory's callbacks to a single
 * USBDeviceControllerEvent listener. connectUSBDevice disconnects any earlier serial accessory,
 * looks for a device whose vendor and product IDs match the current usbDeviceType, then connects
 * it and registers this controller as its listener. Each relayed callback is dropped when no
 * listener is set.
 */
package com.lorletra.propttsdk.accessory.usbdevice;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.lorletra.propttsdk.core.PTTController;
import com.lorletra.propttsdk.data.ProPTTSDKPreference;

import java.util.HashMap;
import java.util.Iterator;

public class USBDeviceController implements USBDeviceAccessory.USBDeviceEvent {

    protected final static String TAG = "USBDeviceontroller";

    private static USBDeviceController instance = null;
    private Context context = null;

    private ProPTTSDKPreference preference = null;

    protected final static String VID_BTN_SMARTSEE = "0483"; // SmartSee 디바이스 VID
    protected final static String PID_BTN_SMARTSEE = "5740"; // SmartSee 디바이스 PID



    private USBDeviceSerial usbdeviceSerial = null;
    private UsbManager mUsbManager = null;

    private int usbDeviceType = 0;

    /**
     * The first call with a non-null context creates the instance; a call with null before that
     * returns null.
     */
    public static USBDeviceController getInstance(Context context) {
        if (instance == null) {
            if (context != null) {
                instance = new USBDeviceController(context);
            }
        }
        return instance;
    }

    private USBDeviceController(Context context) {
        this.context = context;

        preference = ProPTTSDKPreference.getInstance(context);

        mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

    }

    private USBDeviceControllerEvent event;

    public USBDeviceControllerEvent getEvent() {
        return event;
    }

    public void setEvent(USBDeviceControllerEvent event) {
        this.event = event;
    }

    public UsbManager getUsbManager() {
        return mUsbManager;
    }


    /**
     * Returns 0 when no serial accessory exists, including after disconnectUSBDevice.
     */
    public int getUSBDeviceStatus() {
        if (usbdeviceSerial != null) {
            return usbdeviceSerial.getUSBDeviceStatus();
        }
        return 0;
    }



    public int getUSBDeviceType() {
        return usbDeviceType;
    }

    public void setUSBDeviceType(int usbDeviceType) {
        this.usbDeviceType = usbDeviceType;
    }

    public void lockChannel(int channel) {
    }

    public void unlockChannel() {
    }


    public void connectUSBDevice(String mTxButton) {

        PTTController.getInstance(context).writeLog("","USBDeviceController,connectUSBDevice,start,usbdeviceSerial="+usbdeviceSerial);
        UsbDevice device = null;

        // The earlier accessory is disconnected here, but the field is replaced only if a matching
        // device is found below.
        if(usbdeviceSerial != null) {
            usbdeviceSerial.disconnect();
        }


        int pid = 0;
        int vid = 0;
        HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();


        // Only type 1 sets IDs: "5740" parses to 22336 and "0483" to 1155. For any other type both
        // stay 0, so only a device reporting product and vendor 0 would match.
        if (usbDeviceType == 1) {
            try {
                pid = Integer.parseInt(PID_BTN_SMARTSEE, 16);
                vid = Integer.parseInt(VID_BTN_SMARTSEE, 16);
            } catch (Exception e) {
                e.getStackTrace();
            }
        }

        PTTController.getInstance(context).writeLog("","USBDeviceController,connectUSBDevice,deviceList,"+deviceList.size());
        PTTController.getInstance(context).writeLog("","USBDeviceController,connectUSBDevice,"+pid+":"+vid+",");
        Iterator<String> i = deviceList.keySet().iterator();
        while(i.hasNext()) {
            UsbDevice candidate = deviceList.get(i.next());
            PTTController.getInstance(context).writeLog("","USBDeviceController,connectUSBDevice,"+candidate.getProductId()+":"+candidate.getVendorId()+",");
            // The first device matching both IDs wins; the order follows the HashMap key
            // iteration.
            if(candidate.getProductId() == pid && candidate.getVendorId() == vid) {
                device = candidate;
                PTTController.getInstance(context).writeLog("","USBDeviceController,connectUSBDevice,device,"+device);
                break;
            }

        }
        if(device != null) {
            // The controller passes itself as the accessory's listener, so the accessory's
            // callbacks reach the app's listener through the methods below.
            usbdeviceSerial = new USBDeviceSerial(context, this, device);
            usbdeviceSerial.setEvent(this);
            usbdeviceSerial.connect();
        }

    }

    public void disconnectUSBDevice() {

        PTTController.getInstance(context).writeLog("","USBDeviceController,disconnectUSBDevice,start,usbdeviceSerial="+usbdeviceSerial);
        // Clearing the reference makes getUSBDeviceStatus return 0 until the next successful
        // connect.
        if(usbdeviceSerial != null) {
            usbdeviceSerial.disconnect();
            usbdeviceSerial = null;
        }
    }

    @Override
    public void onUSBDeviceConnected(USBDeviceAccessory bt) {
        PTTController.getInstance().writeLog("","USBDeviceController,onUSBDeviceConnected,event"+event);
        if(event != null) {
            event.onUSBDeviceConnected(bt);
        }
    }

    @Override
    public void onUSBDeviceDisconnected(USBDeviceAccessory bt) {
        if(event != null) {
            event.onUSBDeviceDisconnected(bt);
        }
    }

    @Override
    public void onUSBDeviceLocked(USBDeviceAccessory bt) {
        if(event != null) {
            event.onUSBDeviceLocked(bt);
        }
    }

    @Override
    public void onUSBDeviceUnLocked(USBDeviceAccessory bt) {
        if(event != null) {
            event.onUSBDeviceUnLocked(bt);
        }
    }

    @Override
    public void onUSBDeviceSOS(USBDeviceAccessory bt) {
        if(event != null) {
            event.onUSBDeviceSOS(bt);
        }
    }

    public interface USBDeviceControllerEvent {
        void onUSBDeviceConnected(USBDeviceAccessory bt);
        void onUSBDeviceDisconnected(USBDeviceAccessory bt);

        void onUSBDeviceLocked(USBDeviceAccessory bt);
        void onUSBDeviceUnLocked(USBDeviceAccessory bt);

        void onUSBDeviceSOS(USBDeviceAccessory bt);
    }
}
