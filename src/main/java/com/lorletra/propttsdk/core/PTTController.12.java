package com.lorletra.propttsdk.core;

import android.content.Context;
import android.location.Location;
import android.util.Base64;
import android.util.Pair;
import android.util.SparseArray;

import com.lorletra.propttsdk.accessory.AccessoryController;
import com.lorletra.propttsdk.accessory.bluetooth.BluetoothAccessory;
import com.lorletra.propttsdk.accessory.usbdevice.USBDeviceAccessory;
import com.lorletra.propttsdk.api.ICryptManager;
import com.lorletra.propttsdk.api.ILocationManager;
import com.lorletra.propttsdk.api.IVideoShareManager;
import com.lorletra.propttsdk.events.PTTClientEvent;
import com.lorletra.propttsdk.manager.LocationManager;
import com.lorletra.propttsdk.media.MediaController;
import com.lorletra.propttsdk.media.codec.VideoConfig;
import com.lorletra.propttsdk.network.NetworkController;
import com.lorletra.propttsdk.utils.ARIA;
import com.lorletra.propttsdk.utils.DLog;
import com.lorletra.propttsdk.utils.EncDec;
import com.lorletra.propttsdk.utils.Permission;
import com.lorletra.propttsdk.utils.Util;
import java.security.SecureRandom;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import org.json.JSONObject;

public class PTTController implements NetworkController.NetworkControllerDelegate, MediaController.MediaControlDelegate, AccessoryController.AccessoryControllerEvent {
    private final String TAG = this.getClass().getSimpleName();

    private static SecureRandom rnd = new SecureRandom();

    protected static final char[] hexArray = "0123456789ABCDEF".toCharArray();

    private Context context;

    private long _startHeartbitTime = 0;

    private boolean _bNetLogging;

    private String _licenseKey = "";
    private String _myID = "";

    private int _bluetoothStatus = 0;

    private PTTClientEvent _pttClientDelegate;

    private NetworkController _networkController;
    private MediaController _mediaController;
    private LocationManager _locationManager;
    private AccessoryController _accessoryController;
    private IVideoShareManager videoShareManager = null;

    private ILocationManager externalLocationManager = null;
    private ICryptManager externalCryptManager = null;

    private boolean isVideoSharePreview;

    private int replacedWidthForFullHD = 0;
    private int replacedHeightForFullHD = 0;

    private int replacedWidthForHighest = 0;
    private int replacedHeightForHighest = 0;
    private int replacedWidthForHigh = 0;
    private int replacedHeightForHigh = 0;
    private int replacedWidthForMedium = 0;
    private int replacedHeightForMedium = 0;
    private int replacedWidthForLow = 0;
    private int replacedHeightForLow = 0;

    private int replacedWidth = 0;
    private int replacedHeight = 0;

    private SparseArray<CorePTTChannel> _channelInstances = new SparseArray<>();

    private Set<Integer> _lockedByMeChannels = new HashSet<>();
    private Set<Integer> _lockedByOthersChannels = new HashSet<>();
    private Set<Integer> _useBluetoothChannels = new HashSet<>();

    private boolean _requiredLocation;
    private boolean _useLocation = false;
    private int     _locationSensitivity;
    long lastSentHeartbitTime;
    Object latencySync;

    private ARIA aria = null;
    private String _cryptoType;

    @Override
    public void onBluetoothScoStateChanged() {
        int newStatus = _accessoryController.getBluetoothStatus();
        if (newStatus != _bluetoothStatus) {
            _bluetoothStatus = newStatus;
            try {
                if (_pttClientDelegate != null) _pttClientDelegate.onBluetoothStatusChanged(newStatus);
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    @Override
    public synchronized void onBluetoothUnLocked(BluetoothAccessory manager) {
        DLog.log(TAG, "onBluetoothUnLocked _useBluetoothChannels : " + _useBluetoothChannels);

        for (Integer channelID : _useBluetoothChannels) {
            CorePTTChannel channel = _channelInstances.get(channelID);

            DLog.log(TAG, "onBluetoothUnLocked channelID : " + channelID + " channel.lockState : " + channel.getNormalLockStatus());
            if (channel != null && channel.isConnected() && (channel.getNormalLockStatus() == 3 || channel.getNormalLockStatus() == 2) && channel.getLockType() == 1) {
                channel.unlockNormalChannel();
            }
        }
    }

    @Override
    public synchronized void onBluetoothSOS(BluetoothAccessory manager) {
        DLog.log(TAG, "onBluetoothSOS _useBluetoothChannels : " + _useBluetoothChannels);
        try {
            if (_pttClientDelegate != null) _pttClientDelegate.onSOS();
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public synchronized void onBluetoothPreviousChannel(BluetoothAccessory manager) {
        DLog.log(TAG, "onBluetoothPreviousChannel _useBluetoothChannels : " + _useBluetoothChannels);
        try {
            if (_pttClientDelegate != null) _pttClientDelegate.onPreviousChannel();
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public synchronized void onBluetoothNextChannel(BluetoothAccessory manager) {
        DLog.log(TAG, "onBluetoothNextChannel _useBluetoothChannels : " + _useBluetoothChannels);
        try {
            if (_pttClientDelegate != null) _pttClientDelegate.onNextChannel();
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onUSBDeviceConnected(USBDeviceAccessory manager){
        PTTController.getInstance().writeLog("PRT", "PTTController,onUSBDeviceConnected,accessory" + manager);
        try {
            if (_pttClientDelegate != null){
                _pttClientDelegate.OnUSBDeviceStatusChanged(manager.getUSBDeviceStatus());
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onUSBDeviceDisconnected(USBDeviceAccessory manager){
        PTTController.getInstance().writeLog("PRT", "PTTController,onUSBDeviceDisconnected,accessory" + manager);
        try {
            if (_pttClientDelegate != null){
                _pttClientDelegate.OnUSBDeviceStatusChanged(manager.getUSBDeviceStatus());
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onUSBDeviceSOS(USBDeviceAccessory manager){
        PTTController.getInstance().writeLog("PRT", "PTTController,onUSBDeviceSOS,accessory" + manager);
        try {
            if (_pttClientDelegate != null){
                _pttClientDelegate.onSOS();
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    private int getLicenseVaild() {
        boolean res = false;
        String packageName = context.getPackageName().toLowerCase();
        String[] temp = _licenseKey.split("-");
        if (temp.length >= 2) {
            String hash = Util.md5(temp[0] + "-" + packageName + "-LICENSE_SALT_PLACEHOLDER");
            if (hash.toUpperCase().equals(temp[1])) {
                res = true;
            }
        }
        return res ? (packageName.equals("com.lorletra.proptt") ? 2 : 1)
                : 0;
    }

    private Pair<byte[], Integer> encrypt(boolean bCDR, String token, byte[] dummy, byte[] data, int pos, int lenight) {
        int downby = 0;
        if (bCDR == true && dummy.length > 0) {
            if (_cryptoType != null && _cryptoType.equals("A")) {
                int oriLen = data.length;
                try {
                    data = EncDec.encrypt(token, dummy, data, 0, data.length);
                    if (data.length != oriLen) downby = data.length - oriLen;
                } catch (Exception e) {
                    e.printStackTrace();
                    data = new byte[0];
                    downby = 0;
                }
            } else {
                try {
                    int oriLen = data.length;
                    data = aria.encypt(dummy, data, 0, data.length);
                    if (data.length != oriLen) downby = data.length - oriLen;
                } catch (Exception e) {
                    e.printStackTrace();
                    data = new byte[0];
                    downby = 0;
                }
            }
        }
        return new Pair<>(data, downby);
    }

    private byte[] decrypt(boolean bCDR, String token, byte[] dummy, byte[] data) {
        if (bCDR == true && dummy.length > 0) {
            if (_cryptoType != null && _cryptoType.equals("A")) {
                try {
                    data = EncDec.decrypt(token, dummy, data);
                } catch (Exception e) {
                    e.printStackTrace();
                    data = new byte[0];
                }
            } else {
                try {
                    data = aria.decrypt(dummy, data);
                } catch (Exception e) {
                    e.printStackTrace();
                    data = new byte[0];
                }
            }
        }
        return data;
    }

    private byte[] decrypt(boolean bCDR, String token, byte[] dummy, byte[] data, int pos, int lenight) {
        if (bCDR == true && dummy.length > 0) {
            if (_cryptoType != null && _cryptoType.equals("A")) {
                try {
                    data = EncDec.decrypt(token, dummy, data, pos, data.length);
                } catch (Exception e) {
                    e.printStackTrace();
                    data = new byte[0];
                }
            } else {
                try {
                    data = aria.decrypt(dummy, data, pos, data.length);
                } catch (Exception e) {
                    e.printStackTrace();
                    data = new byte[0];
                }
            }
        }
        return data;
    }

    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    private byte[] convertStringToHex(String str){
        int len = str.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i/2] = (byte) ((Character.digit(str.charAt(i), 16) << 4)
                    + Character.digit(str.charAt(i+1), 16));
        }
        return data;
    }

    private void handleUnlock(int channelID, int talkGroupID, String userID) {
        CorePTTChannel channel = _channelInstances.get(channelID);
        if (talkGroupID == 0) {
            if (channel != null && channel.getNormalLockStatus() != 0) {
                if (userID.equals(_myID)) {
                    _lockedByMeChannels.remove(channelID * 10);
                    _mediaController.stopAudioCapturer();
                    if(!isVideoSharePreview) {
                        if (videoShareManager == null) {
                            _mediaController.stopVideoCapturer(false);
                        }
                    }
                    _mediaController.stopAudioPlayer(channelID, talkGroupID);
                } else {
                    _lockedByOthersChannels.remove(channelID * 10);
                    _mediaController.stopAudioPlayer(channelID, talkGroupID);
                    _mediaController.stopVideoPlayer(channelID, talkGroupID);
                }

                _accessoryController.unlockChannel();
                channel.setNormalLockStatus(0);
                channel.setLockType(0);
            }
        } else {
            if (channel != null && channel.getMasterLockStatus() != 0) {
                if (userID.equals(_myID)) {
                    _lockedByMeChannels.remove(channelID * 10 + talkGroupID);
                    _mediaController.stopAudioCapturer();
                    if(!isVideoSharePreview) {
                        if (videoShareManager == null) {
                            _mediaController.stopVideoCapturer(false);
                        }
                    }
                    _mediaController.stopAudioPlayer(channelID, talkGroupID);
                } else {
                    _lockedByOthersChannels.remove(channelID * 10 + talkGroupID);
                    _mediaController.stopAudioPlayer(channelID, talkGroupID);
                    _mediaController.stopVideoPlayer(channelID, talkGroupID);
                }

                _accessoryController.unlockChannel();
                channel.setMasterLockStatus(0);
                channel.setLockType1(0);
            }
        }
    }

    private static JSONObject mergeJSONObjects(JSONObject json1, JSONObject json2) {
        JSONObject mergedJSON = new JSONObject();
        try {
            Iterator<String> json1Keys = json1.keys();
            Iterator<String> json2Keys = json2.keys();
            while (json1Keys.hasNext()) {
                String key = json1Keys.next();
                mergedJSON.put(key, json1.get(key));
            }
            while (json2Keys.hasNext()) {
                String key = json2Keys.next();
                mergedJSON.put(key, json2.get(key));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mergedJSON;
    }

    private static Object getKeyFromValue(Map hm, Object value) {
        for (Object o : hm.keySet()) {
            if (hm.get(o).equals(value)) {
                return o;
            }
        }
        return null;
    }

    private VideoConfig availableVideoConfig(int option){
        VideoConfig videoConfig = new VideoConfig();

        videoConfig.setUseByteBitrate(_mediaController.isUseByteBitrateForVideoShare());

        // If the camera does not support the preferred resolution, the replaced resolution is used.
        switch (option) {
            case 0:{
                if(replacedWidthForHighest > 0 && replacedHeightForHighest > 0){
                    videoConfig.setWidth(replacedWidthForHighest);
                    videoConfig.setHeight(replacedHeightForHighest);
                } else {
                    if(isAvailableCamera(1280, 720)) {
                        replacedWidthForHighest = 1280;
                        replacedHeightForHighest = 720;
                        videoConfig.setWidth(1280);
                        videoConfig.setHeight(720);
                    } else {
                        replacedWidthForHighest = replacedWidth;
                        replacedHeightForHighest = replacedHeight;
                        videoConfig.setWidth(replacedWidth);
                        videoConfig.setHeight(replacedHeight);
                    }
                }
                videoConfig.setFps(17);
                videoConfig.setBps(2048);
                videoConfig.setKeyFrameRate(2);
                break;
            }
            case 1:{
                if(replacedWidthForHigh > 0 && replacedHeightForHigh > 0){
                    videoConfig.setWidth(replacedWidthForHigh);
                    videoConfig.setHeight(replacedHeightForHigh);
                } else {
                    if(isAvailableCamera(1280, 720)) {
                        replacedWidthForHigh = 1280;
                        replacedHeightForHigh = 720;
                        videoConfig.setWidth(1280);
                        videoConfig.setHeight(720);
                    } else {
                        replacedWidthForHigh = replacedWidth;
                        replacedHeightForHigh = replacedHeight;
                        videoConfig.setWidth(replacedWidth);
                        videoConfig.setHeight(replacedHeight);
                    }
                }
                videoConfig.setFps(15);
                videoConfig.setBps(1024);
                videoConfig.setKeyFrameRate(3);
                break;
            }
            case 2:{
                if(replacedWidthForMedium > 0 && replacedHeightForMedium > 0){
                    videoConfig.setWidth(replacedWidthForMedium);
                    videoConfig.setHeight(replacedHeightForMedium);
                } else {
                    if(isAvailableCamera(1280, 720)) {
                        replacedWidthForMedium = 1280;
                        replacedHeightForMedium = 720;
                        videoConfig.setWidth(1280);
                        videoConfig.setHeight(720);
                    } else {
                        replacedWidthForMedium = replacedWidth;
                        replacedHeightForMedium = replacedHeight;
                        videoConfig.setWidth(replacedWidth);
                        videoConfig.setHeight(replacedHeight);
                    }
                }
                videoConfig.setFps(10);
                videoConfig.setBps(512);
                videoConfig.setKeyFrameRate(4);
                break;
            }
            case 3:{
                if(replacedWidthForLow > 0 && replacedHeightForLow > 0){
                    videoConfig.setWidth(replacedWidthForLow);
                    videoConfig.setHeight(replacedHeightForLow);
                } else {
                    if(isAvailableCamera(640, 480)) {
                        replacedWidthForLow = 640;
                        replacedHeightForLow = 480;
                        videoConfig.setWidth(640);
                        videoConfig.setHeight(480);
                    } else {
                        replacedWidthForLow = replacedWidth;
                        replacedHeightForLow = replacedHeight;
                        videoConfig.setWidth(replacedWidth);
                        videoConfig.setHeight(replacedHeight);
                    }
                }
                videoConfig.setFps(7);
                videoConfig.setBps(256);
                videoConfig.setKeyFrameRate(5);
                break;
            }
            case 5:{
                if(replacedWidthForFullHD > 0 && replacedHeightForFullHD > 0){
                    videoConfig.setWidth(replacedWidthForFullHD);
                    videoConfig.setHeight(replacedHeightForFullHD);
                } else {
                    if(isAvailableCamera(1920, 1080)) {
                        replacedWidthForFullHD = 1920;
                        replacedHeightForFullHD = 1080;
                        videoConfig.setWidth(1920);
                        videoConfig.setHeight(1080);
                    } else {
                        replacedWidthForFullHD = replacedWidth;
                        replacedHeightForFullHD = replacedHeight;
                        videoConfig.setWidth(replacedWidth);
                        videoConfig.setHeight(replacedHeight);
                    }
                }
                videoConfig.setFps(17);
                videoConfig.setBps(2048);
                videoConfig.setKeyFrameRate(2);
                break;
            }
            case 4:{
                videoConfig = null;
                break;
            }
            default:{
                break;
            }
        }

        return videoConfig;
    }

    String randomString( int len ){
        StringBuilder sb = new StringBuilder( len );
        for( int i = 0; i < len; i++ )
            sb.append( "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz".charAt( rnd.nextInt(62) ) );
        return sb.toString();
    }

    public void enableLogging(boolean enableLogging) {
        this._bNetLogging = enableLogging;
    }

    public void writeLog(String prefix, String msg){
        if (_bNetLogging || prefix.equals("SYS")) {
            if (_pttClientDelegate != null) {
                try {
                    _pttClientDelegate.onLogingMessage(prefix, msg);
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
    }

    public void sendLocationToServer(){
        JSONObject json = new JSONObject();
        try {
            synchronized (latencySync) {
                lastSentHeartbitTime = System.currentTimeMillis() - _startHeartbitTime;
                json.put("HeartbitTime", lastSentHeartbitTime);
            }
        } catch (Exception e){e.printStackTrace();}

        if(_requiredLocation && _useLocation) {
            if (externalLocationManager != null) {
                try {
                    json.put("LocationType", externalLocationManager.getLMType());
                    json.put("LocationValue", externalLocationManager.getLMValue());
                } catch (Exception e) {e.printStackTrace();}
            }
            boolean locFine = Permission.checkPermission(context, "android.permission.ACCESS_FINE_LOCATION");
            boolean locCoarse = Permission.checkPermission(context, "android.permission.ACCESS_COARSE_LOCATION");
            boolean isLocationGranted = locFine && locCoarse;
            if (isLocationGranted) {
                if (!_locationManager.isConnected()) {
                    _locationManager.start(_locationSensitivity);
                }

                final Location pos = _locationManager.getLocation();
                String latString = null, longString = null;

                // type 30 carries "latitude:longitude" in its value
                if (externalLocationManager != null && externalLocationManager.getLMType() == 30
                        && !externalLocationManager.getLMValue().isEmpty()
                        && externalLocationManager.getLMValue().split(":").length > 1) {
                    String[] locs = externalLocationManager.getLMValue().split(":");
                    latString = locs[0];
                    longString = locs[1];
                } else if (externalLocationManager != null && externalLocationManager.getLMType() >= 100
                        && !externalLocationManager.getLMLatitude().isEmpty() && !externalLocationManager.getLMLongitude().isEmpty()) {
                    latString = externalLocationManager.getLMLatitude();
                    longString = externalLocationManager.getLMLongitude();
                } else if (pos != null) {
                    latString = String.valueOf(pos.getLatitude());
                    longString = String.valueOf(pos.getLongitude());
                }
                try {
                    if (latString != null && longString != null) {
                        if (externalCryptManager != null && externalCryptManager.isCMInitialized() == 1 && externalCryptManager.canSupportLocation()) {
                            String loc = latString + "|" + longString;
                            byte[] srcBytes = loc.getBytes();

                            byte[] encryptByts = externalCryptManager.encryptOther(ICryptManager.CryptoType.LOCATION, srcBytes, 0, srcBytes.length);
                            if (encryptByts != null) {
                                json.put("EncryptedLocation", Base64.encodeToString(encryptByts, Base64.NO_WRAP));
                                json.put("PadCount", encryptByts.length - srcBytes.length);
                            }
                        } else {
                            json.put("Latitude", latString);
                            json.put("Longitude", longString);
                        }
                    }
                    _networkController.requestCommandByTCP((byte) -111, json);
                    _networkController.requestCommandByUDPAudio((byte) -111, null);
                } catch (Exception e) {e.printStackTrace();}
            } else {
                try {
                    _networkController.requestCommandByTCP((byte) -111, json);
                    _networkController.requestCommandByUDPAudio((byte) -111, null);
                } catch ( Exception e) {e.printStackTrace();}

                if (_pttClientDelegate != null) {
                    if (! Permission.checkPermission(context, "android.permission.ACCESS_FINE_LOCATION")) {
                        try {
                            _pttClientDelegate.onError(30000, Permission.getErrorMessage("android.permission.ACCESS_FINE_LOCATION"));
                        } catch (Exception e) {
                        }
                    }
                    if (! Permission.checkPermission(context, "android.permission.ACCESS_COARSE_LOCATION")) {
                        try {
                            _pttClientDelegate.onError(30000, Permission.getErrorMessage("android.permission.ACCESS_COARSE_LOCATION"));
                        } catch (Exception e) {
                        }

                    }
                }
            }
        } else {
            _networkController.requestCommandByTCP((byte) -111, json);
            _networkController.requestCommandByUDPAudio((byte) -111, null);
        }
    }

    public Location getMyLocation(){
        if(_useLocation) {
            boolean locFine = Permission.checkPermission(context, "android.permission.ACCESS_FINE_LOCATION");
            boolean locCoarse = Permission.checkPermission(context, "android.permission.ACCESS_COARSE_LOCATION");
            boolean isLocationGranted = locFine && locCoarse;
            if (isLocationGranted) {
                return _locationManager.getMyLocation();
            }
        }

        return null;
    }

    public void onMyLocationChanged(Location myLocation){
        if(_pttClientDelegate != null){
            try {
                _pttClientDelegate.onMyLocationChanged(myLocation);
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }

}
