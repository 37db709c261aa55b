package com.lorletra.propttsdk.core;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;

import com.lorletra.propttsdk.accessory.AccessoryController;
import com.lorletra.propttsdk.accessory.bluetooth.BluetoothAccessory;
import com.lorletra.propttsdk.accessory.bluetooth.BluetoothController;
import com.lorletra.propttsdk.data.ProPTTSDKPreference;
import com.lorletra.propttsdk.events.PTTClientEvent;
import com.lorletra.propttsdk.media.MediaController;
import com.lorletra.propttsdk.network.NetworkController;
import com.lorletra.propttsdk.utils.DLog;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class PTTController implements NetworkController.NetworkControllerDelegate,
        MediaController.MediaControlDelegate, AccessoryController.AccessoryControllerEvent {
    private final String TAG = this.getClass().getSimpleName();

    private String _myID = "";

    private AudioManager am;

    private ProPTTSDKPreference preference;
// Vendor specific event
    public static enum VendorSpecificEvent {
        VENDOR_SPECIFIC_NONE,
        VENDOR_SPECIFIC_SHORT_CLICK,
        VENDOR_SPECIFIC_LONG_CLICK,
        VENDOR_SPECIFIC_DOUBLE_CLICK
    };

// PTT Client Delegate
    private PTTClientEvent _pttClientDelegate;

    /**
     * Holds the last status reported to the delegate. It starts at 0, which matches the
     * adapter-off value used below.
     */
    private int _bluetoothStatus = 0;

    private String _appVersion = "";

    private boolean _tcpOnlyEnabled;
    private boolean _multicastEnabled;

    private NetworkController _networkController;
    private MediaController _mediaController;
    private AccessoryController _accessoryController;

    private Context context;
    private boolean enableBluetooth;

    /**
     * Dispatches Bluetooth and SCO broadcasts by action. The intent's action must be non-null, and
     * the extras must be present for every branch except ACTION_STATE_CHANGED, or a
     * NullPointerException is thrown.
     */
    public void onBluetoothStatusChanged(Intent intent) {
        String action = intent.getAction();
        Bundle extras = intent.getExtras();
        DLog.log(TAG, "onBluetoothStatusChanged action : " + action + " bundle : " + extras);
        if (action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
            BluetoothDevice device = extras.getParcelable(BluetoothDevice.EXTRA_DEVICE);
            if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                // The saved set lists bonded devices whose ACL link is up. A missing preference is
                // treated as an empty set. Unbonded devices are never recorded.
                Set<String> connectedBluetoothDevices = preference.loadStringSet("KEY_BLUETOOTH_DEVICES", null);
                if (connectedBluetoothDevices == null) {
                    connectedBluetoothDevices = new HashSet<String>();
                }
                // Device key: address,name,major device class
                String key = device.getAddress() + "," + device.getName() + "," + device.getBluetoothClass().getMajorDeviceClass();
                connectedBluetoothDevices.add(key);
                DLog.log(TAG, "onBluetoothStatusChanged ACTION_ACL_CONNECTED connectedBluetoothDevices : " + connectedBluetoothDevices);
                preference.saveStringArray("KEY_BLUETOOTH_DEVICES", connectedBluetoothDevices);
                if (enableBluetooth) {
                    // When Bluetooth handling is enabled, 23 is only enabled for a nonzero
                    // Bluetooth button type.
                    if(_accessoryController.getBluetoothButtonType() != 0)
                    enableBluetooth(23);
                } else {

                    int majorDeviceClass = device.getBluetoothClass().getMajorDeviceClass();
                    // With Bluetooth handling off, only audio/video-class devices trigger
                    // getBluetoothHeadsetInstance.
                    if(majorDeviceClass == BluetoothClass.Device.Major.AUDIO_VIDEO) {
                        _accessoryController.getBluetoothHeadsetInstance();
                    }

                }
            }

        } else if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
            BluetoothDevice device = extras.getParcelable(BluetoothDevice.EXTRA_DEVICE);
            Set<String> connectedBluetoothDevices = preference.loadStringSet("KEY_BLUETOOTH_DEVICES", null);
            DLog.log(TAG, "onBluetoothStatusChanged connectedBluetoothDevices : " + connectedBluetoothDevices);
            // When nothing was ever saved, the whole disconnect handling is skipped, including the
            // status refresh and the delegate callback.
            if (connectedBluetoothDevices != null) {
                String key = device.getAddress() + "," + device.getName() + "," + device.getBluetoothClass().getMajorDeviceClass();
                DLog.log(TAG, "onBluetoothStatusChanged device key : " + key);
                if (connectedBluetoothDevices.contains(key)) {
                    connectedBluetoothDevices.remove(key);
                    DLog.log(TAG, "onBluetoothStatusChanged ACTION_ACL_DISCONNECTED connectedBluetoothDevices : " + connectedBluetoothDevices + " key : " + key);
                    preference.saveStringArray("KEY_BLUETOOTH_DEVICES", connectedBluetoothDevices);
                    DLog.log(TAG, "onBluetoothStatusChanged :" + preference.loadStringSet("KEY_BLUETOOTH_DEVICES", null));
                }

                int majorDeviceClass = device.getBluetoothClass().getMajorDeviceClass();

                // An audio/video device tears down 20. For any other device class, 23 is torn down
                // only when no remaining accessory uses the HEADSET or A2DP profile.
                if (majorDeviceClass == BluetoothClass.Device.Major.AUDIO_VIDEO) {
                    disconnectBluetooth(20);
                } else {

                    boolean exist_headset = false;

                    Map<String, BluetoothAccessory> connectedDevices = _accessoryController.getConnectedBluetoothDevices();

                    Iterator<BluetoothAccessory> iterator = connectedDevices.values().iterator();
                    while (iterator.hasNext()) {
                        BluetoothAccessory brd = iterator.next();
                        if (brd.getProfile() == BluetoothProfile.HEADSET || brd.getProfile() == BluetoothProfile.A2DP) {
                            exist_headset = true;
                            break;
                        }
                    }

                    if (exist_headset == false) {
                        disconnectBluetooth(23);
                    }
                }

                int bluetoothStatus = _accessoryController.getBluetoothStatus();
                DLog.log(TAG, "onBluetoothStatusChanged bluetoothStatus : " + bluetoothStatus);
                // The delegate is told only on a real change. The cached _bluetoothStatus stays in
                // step with what the delegate last received, and every branch below follows the
                // same rule.
                if (bluetoothStatus != _bluetoothStatus) {
                    _bluetoothStatus = bluetoothStatus;
                    try {
                        // Exceptions from the client callback are caught so that a failing
                        // delegate cannot break broadcast handling. The cached status is already
                        // updated at this point.
                        if (_pttClientDelegate != null)
                            _pttClientDelegate.onBluetoothStatusChanged(bluetoothStatus);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }

        } else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
            // EXTRA_STATE defaults to ERROR. Unknown states leave the status unchanged.
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);

            int newBluetoothStatus = _bluetoothStatus;

            switch (state) {
                case BluetoothAdapter.STATE_ON:
                    // STATE_ON and STATE_TURNING_ON both map to 10, and off or turning-off maps to
                    // 0. TURNING_OFF already disconnects 29, so a later STATE_OFF repeats that
                    // disconnect without notifying the delegate again.
                    newBluetoothStatus = 10;
                    break;
                case BluetoothAdapter.STATE_OFF:
                case BluetoothAdapter.STATE_TURNING_OFF:
                    newBluetoothStatus = 0;
                    disconnectBluetooth(29);

                    break;
                case BluetoothAdapter.STATE_TURNING_ON:
                    newBluetoothStatus = 10;
                    break;
            }

            if (newBluetoothStatus != _bluetoothStatus) {
                _bluetoothStatus = newBluetoothStatus;
                try {
                    if (_pttClientDelegate != null)
                        _pttClientDelegate.onBluetoothStatusChanged(newBluetoothStatus);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

        } else if (action.equals(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED)) {
            int state = extras.getInt(BluetoothHeadset.EXTRA_STATE);
            int newBluetoothStatus = _bluetoothStatus;

            // Other audio states, such as connecting, keep the cached status, so no callback is
            // sent for them.
            if (state == BluetoothHeadset.STATE_AUDIO_CONNECTED ) {
                newBluetoothStatus = _accessoryController.getBluetoothStatus();
            } else if(state == BluetoothHeadset.STATE_AUDIO_DISCONNECTED){
                newBluetoothStatus = _accessoryController.getBluetoothStatus();
            }
            DLog.log(TAG, "PTTControllerService " + "ACTION_AUDIO_STATE_CHANGED state : " + state);

            if (newBluetoothStatus != _bluetoothStatus) {
                _bluetoothStatus = newBluetoothStatus;

                try {
                    if (_pttClientDelegate != null)
                        _pttClientDelegate.onBluetoothStatusChanged(newBluetoothStatus);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        } else if (action.equals(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)) {
            if (enableBluetooth == true) {
                // enableBluetooth 가 true 일때 블루투스 연결 처리.
                int status = extras.getInt(BluetoothHeadset.EXTRA_STATE);
                BluetoothDevice device = extras.getParcelable(BluetoothDevice.EXTRA_DEVICE);

                if (status == BluetoothHeadset.STATE_CONNECTED) {
                    // Devices that support SPP are routed to 29, and all others to 20. Connect and
                    // disconnect use the same choice.
                    if(BluetoothController.isSupportSPPProfile(device)) {
                        enableBluetooth(29);
                    }else{
                        enableBluetooth(20);
                    }
                } else if (status == 10) {
                    if(BluetoothController.isSupportSPPProfile(device)) {
                        disableBluetooth(29);
                    }else{
                        disableBluetooth(20);
                    }
                }
            }
        } else if (action.equals(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)) {
            int scoState = extras.getInt(AudioManager.EXTRA_SCO_AUDIO_STATE);
            boolean isScoOn = am.isBluetoothScoOn();
            DLog.log(TAG, "PTTControllerService " + "ACTION_SCO_AUDIO_STATE_UPDATED state : " + scoState + " isBluetoothScoOn : " + isScoOn);
            int newBluetoothStatus = _bluetoothStatus;

            switch (scoState) {
                case AudioManager.SCO_AUDIO_STATE_CONNECTED:
                    // This reads the status through getInstance(context) rather than through
                    // _accessoryController directly.
                    newBluetoothStatus = getInstance(context).getBluetoothStatus();
                    break;
                // CONNECTING is ignored. Any value not listed is handled like DISCONNECTED.
                case AudioManager.SCO_AUDIO_STATE_CONNECTING:
                    break;
                case AudioManager.SCO_AUDIO_STATE_DISCONNECTED:
                default:
                    newBluetoothStatus = getInstance(context).getBluetoothStatus();
                    // After SCO drops, 20 is enabled again while Bluetooth handling is on.
                    if (enableBluetooth == true) {
                        enableBluetooth(20);
                    }
                    break;
            }

            if (newBluetoothStatus != _bluetoothStatus) {
                _bluetoothStatus = newBluetoothStatus;
                try {
                    if (_pttClientDelegate != null)
                        _pttClientDelegate.onBluetoothStatusChanged(newBluetoothStatus);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        } else if (action.equals(BluetoothHeadset.ACTION_VENDOR_SPECIFIC_HEADSET_EVENT)) {
            // Any vendor headset event first enables 20 when Bluetooth handling is on, before the
            // arguments are parsed.
            if (enableBluetooth == true) {
                // enableBluetooth 가 true 일때 블루투스 연결 처리.
                enableBluetooth(20);
            }
            Object[] args = (Object[]) extras.get(BluetoothHeadset.EXTRA_VENDOR_SPECIFIC_HEADSET_EVENT_ARGS);
            VendorSpecificEvent headsetEvent = VendorSpecificEvent.VENDOR_SPECIFIC_NONE;

            // Expected arguments: "BUTTON", 3, click type
            boolean AT_PLANTRONICS_specific = true;
            // Only args[0..2] are checked: args[0] must equal "BUTTON", args[1] must be the
            // Integer 3, and args[2] must be an Integer. Any extra args are logged but cannot
            // clear the flag. A null args array throws here.
            for (int i = 0 ; i < args.length; i++){
                DLog.log(TAG, "EXTRA_VENDOR_SPECIFIC_HEADSET_EVENT_ARGS : " + args[i]);
                // Any "AUDIO" argument refreshes the Bluetooth status, and this runs independently
                // of the BUTTON/3/click-type match below.
                if(args[i].equals("AUDIO")){
                    int newBluetoothStatus = _accessoryController.getBluetoothStatus();
                    if (newBluetoothStatus != _bluetoothStatus) {
                        _bluetoothStatus = newBluetoothStatus;
                        try {
                            if (_pttClientDelegate != null)
                                _pttClientDelegate.onBluetoothStatusChanged(newBluetoothStatus);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                switch (i){
                    case 0:
                        if(!args[i].equals("BUTTON")){
                            AT_PLANTRONICS_specific = false;
                        }
                        break;
                    case 1:
                        // Casting to int unboxes the Integer. The instanceof check comes first so
                        // that non-Integer arguments fall to the else branch instead of throwing.
                        if(args[i] instanceof Integer && ((int) args[i]) == 3){

                        }else{
                            AT_PLANTRONICS_specific = false;
                        }
                        break;
                    case 2:
                        if(args[i] instanceof Integer){
                            switch ((int) args[i]){
                                case 1:
                                    headsetEvent = VendorSpecificEvent.VENDOR_SPECIFIC_SHORT_CLICK;
                                    break;
                                case 2:
                                    headsetEvent = VendorSpecificEvent.VENDOR_SPECIFIC_LONG_CLICK;
                                    break;
                                case 5:
                                    headsetEvent = VendorSpecificEvent.VENDOR_SPECIFIC_DOUBLE_CLICK;
                                    break;
                            }
                            // The flag is set back to true once args[2] is an Integer, even after
                            // args[0] or args[1] failed. So a valid click-type argument alone
                            // decides whether onVendorSpecificHeadsetEvent is called. Other
                            // integer values still dispatch VENDOR_SPECIFIC_NONE.
                            AT_PLANTRONICS_specific = true;
                        }else{
                            AT_PLANTRONICS_specific = false;
                        }
                        break;
                }
            }

            DLog.log(TAG, "isPlatronics : " + AT_PLANTRONICS_specific);
            // The flag starts true and the loop may never run. In that case an empty args array
            // still dispatches VENDOR_SPECIFIC_NONE.
            if(AT_PLANTRONICS_specific) {
                onVendorSpecificHeadsetEvent(headsetEvent);
            }
        }
    }

    public int getBluetoothStatus(){
        return _accessoryController.getBluetoothStatus();
    }

    public boolean isScoOn(){
        return _accessoryController.isScoOn();
    }

    /**
     * A null version is stored as "", so getApp never contains "null".
     */
    public void setAppVersion(String appVersion){
        if (appVersion == null)
            _appVersion = "";
        else
            _appVersion = appVersion;
    }

    public String getOS() {
        // Returns "Android/" followed by the release string, for example "Android/13".
        return "Android/" + Build.VERSION.RELEASE;
    }

    public String getApp() {
        // The result has the form "<package>/<appVersion>(5.1.2)", for example
        // "com.example/1.0(5.1.2)". With no version set, it gives "com.example/(5.1.2)".
        return context.getPackageName() + "/" + getAppVersion() + "(5.1.2)";
    }

    public String getAppVersion() {
        return _appVersion;
    }

    public String getMyID() {
        return _myID;
    }

    public void setMicType(int micType) {
        _mediaController.setMicType(micType);
    }

    public int getMicType() {
        return _mediaController.getMicType();
    }

    public void setPlayMode(int playMode) {
        _mediaController.setPlayMode(playMode);
    }

    public int getPlayMode() {
        return _mediaController.getPlayMode();
    }

    public void setPlayVolume(int volume) {
        _mediaController.setPlayVolume(volume);
    }

    public int getPlayVolume() {
        return _mediaController.getPlayVolume();
    }

    public void setVoxEnabled(boolean enabled) {
        // Vox takes the current SCO state into account whenever it is toggled. A later change in
        // SCO state does not reapply it here.
        _mediaController.setVoxEnabled(enabled,_accessoryController.isScoOn());
    }

    public boolean getVoxEnabled() {
        return _mediaController.getVoxEnabled();
    }

    public void setVoxSensitivity(int sensitivity) {
        _mediaController.setVoxSensitivity(sensitivity);
    }

    public int getVoxSensitivity() {
        return _mediaController.getVoxSensitivity();
    }

    public int getPushTotalkButtonType() {
        return _accessoryController.getPushTotalkButtonType();
    }

    public void setPushTotalkButtonType(int pushTotalkButtonType) {
        _accessoryController.setPushTotalkButtonType(pushTotalkButtonType);
    }

    public int getBluetoothButtonType() {
        return _accessoryController.getBluetoothButtonType();
    }

    public void setBluetoothButtonType(int bluetoothButtonType) {
        _accessoryController.setBluetoothButtonType(bluetoothButtonType);
    }

    /**
     * These two flags are only stored in this class and are not passed to the network controller
     * here.
     */
    public void setTCPOnlyEnabled(boolean enabled) {
        _tcpOnlyEnabled = enabled;
    }

    public boolean getTCPOnlyEnabled() {
        return _tcpOnlyEnabled;
    }

    public void setMulticastEnabled(boolean enabled) {
        _multicastEnabled = enabled;
    }

    public boolean getMulticastEnabled() {
        return _multicastEnabled;
    }

    public boolean getHDAudioEnabled() {
        return _mediaController.getHDAudioEnabled();
    }

    public void setHDAudioEnabled(boolean enabled) {
        _mediaController.setHDAudioEnabled(enabled);
    }

    public boolean getInputDenoiserEnabled() {
        return _mediaController.getInputDenoiserEnabled();
    }

    public void setInputDenoiserEnabled(boolean enabled) {
        _mediaController.setInputDenoiserEnabled(enabled);
    }

    public boolean getOutputDenoiserEnabled() {
        return _mediaController.getOutputDenoiserEnabled();
    }

    public void setOutputDenoiserEnabled(boolean enabled) {
        _mediaController.setOutputDenoiserEnabled(enabled);
    }

    public boolean getInputLPFEnabled() {
        return _mediaController.getInputLPFEnabled();
    }

    public void setInputLPFEnabled(boolean enabled) {
        _mediaController.setInputLPFEnabled(enabled);
    }

    public boolean getOutputLPFEnabled() {
        return _mediaController.getOutputLPFEnabled();
    }

    public void setOutputLPFEnabled(boolean enabled) {
        _mediaController.setOutputLPFEnabled(enabled);
    }

    public int getInputLPFCutoff() {
        return _mediaController.getInputLPFCutoff();
    }

    public void setInputLPFCutoff(int cutoffFreq) {
        _mediaController.setInputLPFCutoff(cutoffFreq);
    }

    public int getOutputLPFCutoff() {
        return _mediaController.getOutputLPFCutoff();
    }

    public void setOutputLPFCutoff(int cutoffFreq) {
        _mediaController.setOutputLPFCutoff(cutoffFreq);
    }

    public boolean getMicToSpeakerEnabled(){
        return _mediaController.getMicToSpeakerEnabled();
    }

    public void setMicToSpeakerEnabled(boolean enabled){
        _mediaController.setMicToSpeakerEnabled(enabled);
    }

    public void setBluetoothButtonName(String name){
        _accessoryController.setBluetoothButtonName(name);
    }

    public String getBluetoothButtonName(){
        return _accessoryController.getBluetoothButtonName();
    }

    public void setBluetoothButtonID(String id){
        _accessoryController.setBluetoothButtonID(id);
    }

    public String getBluetoothButtonID(){
        return _accessoryController.getBluetoothButtonID();
    }

    public void setRootCACertificate(String rootCACertificate) {
        _networkController.setRootCACertificate(rootCACertificate);
    }

    public String getRootCACertificate() {
        return _networkController.getRootCACertificate();
    }

    public int getUSBDeviceStatus(){
        return _accessoryController.getUSBDeviceStatus();
    }

    public void setUSBDeviceType(int usbDeviceType){
        _accessoryController.setUSBDeviceType(usbDeviceType);
    }

    public int getUSBDeviceType(){
        return _accessoryController.getUSBDeviceType();
    }
    
}
