/*
 * Process-wide singleton that finds a USB device by product and vendor ID, wraps it in a
 * UsbSerialAccessory and relays that accessory's connected, data and disconnected callbacks to one
 * ControllerListener. Set deviceType before connectDevice, because it picks the target IDs.
 * connectDevice first disconnects any current accessory, then scans UsbManager's device list.
 * disconnectDevice drops the accessory so getState reports 0.
 */
package app.bluetooth2;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import app.channel.Logger;
import app.prefs.PreferencesStore;

import java.util.HashMap;
import java.util.Iterator;

public class UsbController implements Accessory.Listener {

	private static UsbController instance = null;

	/**
	 * The first non-null context creates the instance and later contexts are ignored; with a null
	 * context before creation this returns null.
	 */
	public static UsbController getInstance(Context context) {
		if (instance == null && context != null)
			instance = new UsbController(context);
		return instance;
	}

	private Context context;
	private PreferencesStore preferences;
	private UsbSerialAccessory accessory = null;
	private UsbManager usbManager = null;

	private int deviceType = 0;

	private UsbController(Context context) {
		this.context = context;
		this.preferences = PreferencesStore.getInstance(context);
		usbManager = (UsbManager) (context.getSystemService(Context.USB_SERVICE));
	}

	public int getState() {
		return accessory != null ? accessory.getState() : 0;
	}

	public int getDeviceType() {
		return deviceType;
	}

	public UsbManager getUsbManager() {
		return usbManager;
	}

	public void setDeviceType(int deviceType) {
		this.deviceType = deviceType;
	}

	@Override
	public void onConnected(Accessory accessory) {
		Logger.t().c("", "USBDeviceController,onUSBDeviceConnected,event" + listener);
		if (listener != null)
			listener.onConnected(accessory);
	}

	@Override
	public void onDisconnected(Accessory accessory) {
		if (listener != null)
			listener.onDisconnected(accessory);
	}

	@Override
	public void onDataAvailable(Accessory accessory) {
		if (listener != null)
			listener.onDataAvailable(accessory);
	}

	public void onStatus(int state) {
	}

	public void onReset() {
	}

	public interface ControllerListener {
		void onConnected(Accessory accessory);
		void onDataAvailable(Accessory accessory);
		void onDisconnected(Accessory accessory);
	}

	private ControllerListener listener;

	public void setListener(ControllerListener listener) {
		this.listener = listener;
	}

	public void connectDevice(String option) {
		Logger.a(context).c("", "USBDeviceController,connectUSBDevice,start,usbdeviceSerial=" + accessory);
		if (accessory != null) {
			accessory.disconnect();
		}
		String targetpid = "";
		String targetvid = "";
		int targetpidInt = 0;
		int targetvidInt = 0;

		HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
		UsbDevice device = null;

		// The hex strings parse to product 22336 (0x5740) and vendor 1155 (0x0483). Any other
		// deviceType leaves both at 0, so only a device reporting product 0 and vendor 0 can
		// match.
		if (deviceType == 1) {
			targetpid = "5740";
			targetvid = "0483";
			try {
				targetpidInt = Integer.parseInt(targetpid, 16);
				targetvidInt = Integer.parseInt(targetvid, 16);
			} catch (Exception e) {
				e.getStackTrace();
			}
		}

		Logger.a(context).c("", "USBDeviceController,connectUSBDevice,deviceList," + deviceList.size());
		Logger.a(context).c("", "USBDeviceController,connectUSBDevice," + targetpidInt + ":" + targetvidInt + ",");
		Iterator<String> deviceIterator = deviceList.keySet().iterator();
		// The first matching device wins; HashMap iteration order is unspecified, so with several
		// matches which one is chosen is not fixed.
		while (deviceIterator.hasNext()) {
			UsbDevice listDevice = deviceList.get(deviceIterator.next());
			Logger.a(context).c("", "USBDeviceController,connectUSBDevice," + listDevice.getProductId() + ":" + listDevice.getVendorId() + ",");
			if (listDevice.getProductId() == targetpidInt && listDevice.getVendorId() == targetvidInt) {
				Logger.a(context).c("", "USBDeviceController,connectUSBDevice,device," + listDevice);
				device = listDevice;
				break;
			}
		}

		// With no match, no accessory is created and no callback fires.
		if (device != null) {
			accessory = new UsbSerialAccessory(context, this, device);
			// The controller registers itself, so the accessory's events pass through this class's
			// Listener methods to the ControllerListener.
			accessory.setListener(this);
			accessory.connect();
		}
	}

	public void disconnectDevice() {
		Logger.a(context).c("", "USBDeviceController,disconnectUSBDevice,start,usbdeviceSerial=" + accessory);
		if (accessory != null) {
			accessory.disconnect();
			accessory = null;
		}
	}

}
