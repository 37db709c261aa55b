/*
 * Abstract base for a Bluetooth accessory: subclasses supply connect, disconnect, lock, unlock and
 * the underlying device, while the base holds the profile, the owning controller, the device, the
 * event listener and the lock state.
 */
package com.lorletra.propttsdk.accessory.bluetooth;

import android.bluetooth.BluetoothDevice;

public  abstract class BluetoothAccessory {

	/**
	 * Profile codes kept in profile; a new accessory starts as HSP until a subclass sets another
	 * value.
	 */
	public static final int BLUETOOTH_PROFILE_HSP = 0;
	public static final int BLUETOOTH_PROFILE_SPP = 1;
	public static final int BLUETOOTH_PROFILE_BLE = 2;
	
	protected static final String TAG = "BluetoothAccessory";
	
	public interface BluetoothEvent{
		void onBluetoothConnected(BluetoothAccessory device);
		void onBluetoothDisconnected(BluetoothAccessory device);
		void onBluetoothLocked(BluetoothAccessory device);
		void onBluetoothUnLocked(BluetoothAccessory device);
		void onBluetoothSOS(BluetoothAccessory device);
		void onBluetoothPreviousChannel(BluetoothAccessory device);
		void onBluetoothNextChannel(BluetoothAccessory device);
	}
	
	protected int profile = BLUETOOTH_PROFILE_HSP;
	protected BluetoothController controller;
	protected BluetoothDevice device;
	protected BluetoothEvent event;
	protected boolean isLocked = false;

	
	public int getProfile() {
		return profile;
	}
	
	public BluetoothEvent getEvent() {
		return event;
	}

	public void setEvent(BluetoothEvent event) {
		this.event = event;
	}

	public abstract boolean connect();
	public abstract boolean disconnect();
	public abstract BluetoothDevice getDevice();
	public  abstract boolean lock(int allLock);
	public  abstract boolean unlock();
}
