package app.accessory;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.util.SparseArray;

import app.bluetooth.BluetoothController;
import app.bluetooth.Accessory;
import app.bluetooth2.UsbController;
import app.channel.Logger;

import java.util.Map;

/**
 * Process-wide facade over two hubs. Events from both are relayed to a single optional listener.
 */
public class AccessoryController implements BluetoothController.BluetoothCallback,
        UsbController.ControllerListener {
    private AudioManager audioManager;

    private BluetoothController bluetoothHub = null;
    private SparseArray stateCache = new SparseArray();

    private UsbController usbHub = null;
    private static AccessoryController sInstance;
    private AccessoryListener listener;

    /**
     * The callback and listener are registered during construction, so hub events can arrive
     * before setListener is called. Those early events are dropped by the null checks.
     */
    private AccessoryController(Context context) {
        this.bluetoothHub = BluetoothController.getInstance(context);
        this.bluetoothHub.setCallback(this);

        this.usbHub = UsbController.getInstance(context);
        this.usbHub.setListener(this);

        this.audioManager = (AudioManager) context.getSystemService("audio");
    }

    /**
     * Lazy singleton with no synchronization. The context from the first call is the one that is
     * kept, and later context arguments are ignored.
     */
    public static AccessoryController getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new AccessoryController(context);
        }

        return sInstance;
    }

    public int getUsbState(int type) {
        // Only types 20, 23 and 29 reach the hub; any other type returns -1 without calling the
        // hub.
        return type != 20 && type != 23 && type != 29 ? -1 : this.bluetoothHub.requestBluetoothType(type);
    }

    public void setUsbFunction(String target) {
        this.bluetoothHub.setTargetName(target);
    }

    public void setUsbRole(int type) {
        this.bluetoothHub.setBluetoothButtonType(type);
    }

    public int getUsbRole() {
        return this.bluetoothHub.getBluetoothButtonType();
    }

    public void resetUsb() {
        this.bluetoothHub.initProfile();
    }

    public int getUsbConnectionState() {
        return this.bluetoothHub.getChannelState();
    }

    public Map getUsbFunctions() {
        return this.bluetoothHub.getAccessories();
    }

    public int getUsbSpeed() {
        return this.bluetoothHub.getAudioRoute();
    }

    public int getBluetoothState() {
        return this.usbHub.getState();
    }

    public int getBluetoothProfile() {
        return this.usbHub.getDeviceType();
    }

    public boolean isUsbAccessoryEnabled() {
        // Reports false when the controller has no adapter, rather than failing.
        return this.bluetoothHub.getAdapter() != null ? this.bluetoothHub.getAdapter().isEnabled() : false;
    }

    public boolean isWiredHeadsetConnected() {
        // getDevices is available from API 23. Older releases fall back to the single
        // wired-headset flag.
        if (Build.VERSION.SDK_INT >= 23) {
            // 2 is AudioManager.GET_DEVICES_OUTPUTS, so only output devices are scanned.
            AudioDeviceInfo[] info = this.audioManager.getDevices(2);
            AudioDeviceInfo[] devices = info;
            int count = info.length;

            for(int index = 0; index < count; ++index) {
                int type = devices[index].getType();
                // Matches USB headset (22), wired headset (3) and wired headphones (4). An empty
                // device array falls through and returns false.
                if (type == 22 || type == 3 || type == 4) {
                    return true;
                }
            }
        } else {
            return this.audioManager.isWiredHeadsetOn();
        }

        return false;
    }

    public boolean isUsbConnected() {
        return this.bluetoothHub.isScoOnLocal();
    }

    public void resetConnections() {
        // Both hubs are reset, first the Bluetooth-side controller and then the USB-side one.
        this.bluetoothHub.unlockChannel();
        this.usbHub.onReset();
    }

    public void setUsbName(String address) {
        this.bluetoothHub.setTargetAddress(address);
    }

    public String getUsbSerial() {
        return this.bluetoothHub.getTargetAddress();
    }

    public String getUsbModel() {
        return this.bluetoothHub.getTargetName();
    }

    public int getUsbCapability(int type) {
        return this.bluetoothHub.setBluetoothMode(type);
    }

    public void setUsbPort(int port) {
        this.bluetoothHub.setAudioRoute(port);
    }

    public void setBluetoothProfile(int type) {
        this.usbHub.setDeviceType(type);
    }

    public void connectBluetooth() {
        this.usbHub.disconnectDevice();
    }

    public void applyRoute(int route) {
        // The same route value is passed to both hubs, first to lock the channel and then to
        // report status.
        this.bluetoothHub.lockChannel(route);
        this.usbHub.onStatus(route);
    }

    @Override
    public void onAccessoryChanged(Accessory accessory) {
        // Event names are remapped on the way out; for example, "changed" is delivered to the
        // listener as "bonded". Each event goes to a fixed listener method, so reordering these
        // mappings changes what listeners receive.
        if (this.listener != null) {
            this.listener.onBluetoothDeviceBonded(accessory);
        }

    }

    @Override
    public void onAccessoryUnlocked(Accessory accessory) {
        if (this.listener != null) {
            this.listener.onBluetoothDeviceUnbonded(accessory);
        }
    }

    @Override
    public void onAccessoryConnected(Accessory accessory) {
        if (this.listener != null) {
            this.listener.onBluetoothDeviceActivated(accessory);
        }
    }

    @Override
    public void onAccessoryDisconnected(Accessory accessory) {
        if (this.listener != null) {
            this.listener.onBluetoothDeviceDeactivated(accessory);
        }
    }

    @Override
    public void onAccessoryUpdated(Accessory accessory) {
        if (this.listener != null) {
            // "Updated" is delivered to the listener as "connected".
            this.listener.onBluetoothDeviceConnected(accessory);
        }
    }

    /**
     * Only one listener is held. Setting a new one replaces the previous listener, and setting
     * null stops all relaying.
     */
    public void setListener(AccessoryListener l) {
        this.listener = l;
    }

    @Override
    public void onAccessoryReleased(Accessory accessory) {
        if (this.listener != null) {
            this.listener.onBluetoothDeviceDisconnected(accessory);
        }
    }

    public int getUsbDeviceStatus(int type) {
        // Uses the same 20/23/29 gate as getUsbState, but releases the type instead of requesting
        // it.
        return type != 20 && type != 23 && type != 29 ? -1 : this.bluetoothHub.releaseBluetoothType(type);
    }

    public void connectBluetoothDevice(String mac) {
        this.usbHub.connectDevice(mac);
    }

    @Override
    public void onUsbDeviceConnected(app.bluetooth2.Accessory accessory) {
        // Logs the current listener even when it is null, before the null check decides whether to
        // deliver the event.
        Logger.getInstance().log("PRT", "AccessoryController,onUSBDeviceConnected,event" + this.listener);
        if (this.listener != null) {
            this.listener.onUsbDeviceConnected(accessory);
        }

    }

    @Override
    public void onAccessoryLocked(Accessory accessory) {
        if (this.listener != null) {
            this.listener.onBluetoothDeviceAvailable(accessory);
        }
    }

    @Override
    public void onUsbDataAvailable(app.bluetooth2.Accessory accessory) {
        if (this.listener != null) {
            this.listener.onUsbDataAvailable(accessory);
        }

    }

    @Override
    public void onProfileChanged() {
        if (this.listener != null) {
            this.listener.onAccessoryReset();
        }

    }

    @Override
    public void onUsbDeviceDisconnected(app.bluetooth2.Accessory accessory) {
        if (this.listener != null) {
            this.listener.onUsbDeviceDisconnected(accessory);
        }

    }

    public interface AccessoryListener {
        void onUsbDataAvailable(app.bluetooth2.Accessory accessory);

        void onBluetoothDeviceConnected(Accessory accessory);

        void onBluetoothDeviceDisconnected(Accessory accessory);

        void onBluetoothDeviceAvailable(Accessory accessory);

        void onBluetoothDeviceBonded(Accessory accessory);

        void onBluetoothDeviceUnbonded(Accessory accessory);

        void onBluetoothDeviceActivated(Accessory accessory);

        void onBluetoothDeviceDeactivated(Accessory accessory);

        void onAccessoryReset();

        void onUsbDeviceDisconnected(app.bluetooth2.Accessory accessory);

        void onUsbDeviceConnected(app.bluetooth2.Accessory accessory);
    }
}
