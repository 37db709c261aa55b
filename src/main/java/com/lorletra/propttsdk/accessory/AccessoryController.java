/*
 * Joins the Bluetooth and USB accessory controllers behind one process-wide object. Application
 * calls are passed straight to the matching controller, and channel lock and unlock go to both. In
 * the other direction, this object registers itself as the event receiver of both controller
 * singletons and relays each callback to the single listener set through setEvent, dropping it
 * when no listener is set. It also answers whether a wired headset is plugged in, using the audio
 * service.
 */
package com.lorletra.propttsdk.accessory;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.util.SparseArray;

import com.lorletra.propttsdk.accessory.bluetooth.BluetoothAccessory;
import com.lorletra.propttsdk.accessory.bluetooth.BluetoothController;
import com.lorletra.propttsdk.accessory.usbdevice.USBDeviceAccessory;
import com.lorletra.propttsdk.accessory.usbdevice.USBDeviceController;
import com.lorletra.propttsdk.core.PTTController;

import java.util.Map;

public class AccessoryController implements BluetoothController.BluetoothControllerEvent, USBDeviceController.USBDeviceControllerEvent {
	
	/**
	 * Receives the events relayed from both controllers; onBluetoothScoStateChanged is the only
	 * one without a device argument.
	 */
	public interface AccessoryControllerEvent{

		void onBluetoothConnected(BluetoothAccessory device);
		void onBluetoothDisconnected(BluetoothAccessory device);
		void onBluetoothLocked(BluetoothAccessory device);
		void onBluetoothUnLocked(BluetoothAccessory device);
		void onBluetoothSOS(BluetoothAccessory device);
		void onBluetoothPreviousChannel(BluetoothAccessory device);
		void onBluetoothNextChannel(BluetoothAccessory device);
		void onBluetoothScoStateChanged();
		void onUSBDeviceConnected(USBDeviceAccessory device);
		void onUSBDeviceDisconnected(USBDeviceAccessory device);
		void onUSBDeviceLocked(USBDeviceAccessory device);
		void onUSBDeviceUnLocked(USBDeviceAccessory device);
		void onUSBDeviceSOS(USBDeviceAccessory device);
	}

	private Context context;
	
	/**
	 * Created on the first getInstance call and never cleared in this class.
	 */
	private static AccessoryController instance = null;
	private BluetoothController bluetoothController = null;
	private USBDeviceController usbdeviceController = null;
	private AccessoryControllerEvent event;
	private AudioManager audioManager;

	private SparseArray<BluetoothAccessory> bluetootAccessories = new SparseArray<BluetoothAccessory>();

	/**
	 * Registering here replaces whatever event receiver each controller singleton had before. The
	 * service name "audio" is the value of Context.AUDIO_SERVICE.
	 */
	private AccessoryController(Context context){
		this.audioManager = (AudioManager) context.getSystemService("audio");
		this.bluetoothController = BluetoothController.getInstance(context);
		this.bluetoothController.setEvent(this);

		this.usbdeviceController = USBDeviceController.getInstance(context);
		this.usbdeviceController.setEvent(this);
	}

	/**
	 * Once the instance exists, the Context passed on later calls is ignored.
	 */
	public static AccessoryController getInstance(Context context){
		if(instance == null){
			instance = new AccessoryController(context);
		}
		return instance;
	}
	
	public AccessoryControllerEvent getEvent() {
		return event;
	}
	/**
	 * Replaces any earlier listener; with null, all relayed events are dropped.
	 */
	public void setEvent(AccessoryControllerEvent event) {
		this.event = event;
	}
	
	public boolean isBluetoothEnabled(){
		// Reports false when the controller has no Bluetooth adapter, instead of calling isEnabled
		// on null.
		return this.bluetoothController.getmBluetoothAdapter() != null ? this.bluetoothController.getmBluetoothAdapter().isEnabled() : false;
	}

	public void getBluetoothHeadsetInstance(){
		this.bluetoothController.getHeadsetInstacne();
	}

	// only bluetooth types 20, 23 and 29 are accepted
	public int enableBluetoothAccessory(int bluetoothType){
		// Other types return -1 without reaching the Bluetooth controller.
		if(bluetoothType != 20 && bluetoothType != 23 && bluetoothType != 29){
			return -1;
		}
		return this.bluetoothController.enableBluetooth(bluetoothType);
	}

	public int disableBluetoothAccessory(int bluetoothType){
		// The same type check as enableBluetoothAccessory, so an unsupported type returns -1 and
		// nothing is disabled.
		if(bluetoothType != 20 && bluetoothType != 23 && bluetoothType != 29){
			return -1;
		}
		return this.bluetoothController.disableBluetooth(bluetoothType);
	}
	public int getBluetoothStatus(){
		return this.bluetoothController.getBluetoothStatus();
	}
	
	public int getBluetoothButtonType(){
		return this.bluetoothController.getBluetoothButtonType();
	}
	
	public void setBluetoothButtonType(int bluetoothButtonType)
	{
		this.bluetoothController.setBluetoothButtonType(bluetoothButtonType);
	}
	
	public String getBluetoothButtonName(){
		return this.bluetoothController.getBluetoothButtonName();
	}
	
	public void setBluetoothButtonName(String bluetoothButtonID){
		this.bluetoothController.setBluetoothButtonName(bluetoothButtonID);
	}
	
	public String getBluetoothButtonID(){
		return this.bluetoothController.getBluetoothButtonID();
	}
	
	public void setBluetoothButtonID(String bluetoothButtonID){
		this.bluetoothController.setBluetoothButtonID(bluetoothButtonID);
	}
	
	public int getPushTotalkButtonType(){
		return this.bluetoothController.getButtonType();
	}
	
	public void setPushTotalkButtonType(int buttonType){
		this.bluetoothController.setButtonType(buttonType);
	}

	public Map<String,BluetoothAccessory> getConnectedBluetoothDevices(){
		return bluetoothController.getBluetoothDevices();
	}
	
	public int setBluetoothMode(int profile){
		return bluetoothController.setBluetoothMode(profile);
	}
	
	public void setBluetoothDisconnectedByUser(boolean disconnectedByUser)
	{
		this.bluetoothController.setBluetoothDisconnectedByUser(disconnectedByUser);
	}

	public int getUSBDeviceStatus(){
		return this.usbdeviceController.getUSBDeviceStatus();
	}

	public void setUSBDeviceType(int channel){
		this.usbdeviceController.setUSBDeviceType(channel);
	}

	public int getUSBDeviceType(){
		return this.usbdeviceController.getUSBDeviceType();
	}

	public void connectUSBDevice(String mPttPhoneNumber)
	{
		this.usbdeviceController.connectUSBDevice(mPttPhoneNumber);
	}
	public void disconnectUSBDevice()
	{
		this.usbdeviceController.disconnectUSBDevice();
	}

	/**
	 * Locks the channel on the Bluetooth controller first, then the USB controller; unlockChannel
	 * clears both in the same order.
	 */
	public void lockChannel(int channel){
		this.bluetoothController.lockChannel(channel);
		this.usbdeviceController.lockChannel(channel);
	}
	public void unlockChannel(){
		this.bluetoothController.unlockChannel();
		this.usbdeviceController.unlockChannel();
	}
	
	/**
	 * Each callback below relays to the listener only when one is set; events arriving while it is
	 * null are lost.
	 */
	@Override
	public void onBluetoothConnected(BluetoothAccessory device) {
		if(this.event != null) this.event.onBluetoothConnected(device);
		
	}

	/**
	 * The controller's onBluetoothDisConnected is relayed as the listener's
	 * onBluetoothDisconnected.
	 */
	@Override
	public void onBluetoothDisConnected(BluetoothAccessory device) {
		if(this.event != null) this.event.onBluetoothDisconnected(device);
	}

	@Override
	public void onBluetoothLocked(BluetoothAccessory device) {
		if(this.event != null) this.event.onBluetoothLocked(device);
	}

	@Override
	public void onBluetoothUnLocked(BluetoothAccessory device) {
		if(this.event != null) this.event.onBluetoothUnLocked(device);
	}

	@Override
	public void onBluetoothSOS(BluetoothAccessory device) {
		if(this.event != null) this.event.onBluetoothSOS(device);
	}

	@Override
	public void onBluetoothPreviousChannel(BluetoothAccessory device) {
		if(this.event != null) this.event.onBluetoothPreviousChannel(device);
	}

	@Override
	public void onBluetoothNextChannel(BluetoothAccessory device) {
		if(this.event != null) this.event.onBluetoothNextChannel(device);
	}
	
	@Override
	public void onBluetoothScoStateChanged(){
		if(this.event != null)
			this.event.onBluetoothScoStateChanged();
	}
	
	public boolean isScoOn(){
		return this.bluetoothController.isScoOn();
	}

	/**
	 * On API 23 and later, scans the output devices (flag 2, GET_DEVICES_OUTPUTS) and returns true
	 * at the first of type 3 wired headset, 4 wired headphones or 22 USB headset; older versions
	 * ask isWiredHeadsetOn instead.
	 */
	public boolean isWiredHeadsetConnected() {
		if (Build.VERSION.SDK_INT >= 23) {
			AudioDeviceInfo[] info = this.audioManager.getDevices(2);
			AudioDeviceInfo[] devices = info;
			int count = info.length;

			for(int index = 0; index < count; ++index) {
				int type = devices[index].getType();
				if (type == 22 || type == 3 || type == 4) {
					return true;
				}
			}
		} else {
			return this.audioManager.isWiredHeadsetOn();
		}

		// Reached only on API 23 and later when no listed type is found, including when the device
		// list is empty.
		return false;
	}

	@Override
	public void onUSBDeviceConnected(USBDeviceAccessory device) {
		// The log line is written before the null check, so a connection is logged even when no
		// listener is set.
		PTTController.getInstance().writeLog("PRT","AccessoryController,onUSBDeviceConnected,event" + event);
		if(this.event != null) this.event.onUSBDeviceConnected(device);
	}

	@Override
	public void onUSBDeviceDisconnected(USBDeviceAccessory device) {
		if(this.event != null) this.event.onUSBDeviceDisconnected(device);
	}

	@Override
	public void onUSBDeviceLocked(USBDeviceAccessory device) {
		if(this.event != null) this.event.onUSBDeviceLocked(device);
	}

	@Override
	public void onUSBDeviceUnLocked(USBDeviceAccessory device) {
		if(this.event != null) this.event.onUSBDeviceUnLocked(device);
	}

	@Override
	public void onUSBDeviceSOS(USBDeviceAccessory device) {
		if(this.event != null) this.event.onUSBDeviceSOS(device);
	}

}
