package com.lorletra.propttsdk.accessory.bluetooth;

import static com.lorletra.propttsdk.core.BluetoothButtonTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;

import java.util.Arrays;
import java.util.LinkedHashSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Which paired accessories the controller connects, and when it forwards the channel's lock to them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BluetoothControllerTest {
    private BluetoothController controller;
    private BluetoothAdapter adapter;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        ReflectionHelpers.setStaticField(BluetoothController.class, "instance", null);
        controller = BluetoothController.getInstance(app);
    }

    private static BluetoothDevice paired(String address, String name, int type) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        shadowOf(device).setType(type);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(device).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class, ClassParameter.from(int.class, 0x240404)));
        return device;
    }

    @Test
    public void aPairedDeviceWithoutANameDoesNotStopTheOthersConnecting() throws Exception {
        shadowOf(adapter).setBondedDevices(new LinkedHashSet<>(Arrays.asList(
                paired("00:11:22:33:44:00", null, BluetoothDevice.DEVICE_TYPE_CLASSIC),
                paired("00:11:22:33:44:55", "PTT-BLE", BluetoothDevice.DEVICE_TYPE_LE))));
        controller.enableBluetooth(23);
        until(() -> controller.getBluetoothStatus() == 23);
    }

    @Test
    public void releasingScoKeepsForwardingLocksToTheAccessoryLeftSelected() throws Exception {
        shadowOf(adapter).setBondedDevices(new LinkedHashSet<>(Arrays.asList(paired("00:11:22:33:44:55", "PTT-BLE", BluetoothDevice.DEVICE_TYPE_LE))));
        controller.enableBluetooth(29);
        until(() -> controller.getBluetoothStatus() == 23);
        assertEquals(23, controller.disableBluetooth(20));
        controller.lockChannel(3);
        BluetoothAccessory accessory = (BluetoothAccessory) controller.getBluetoothDevices().values().iterator().next();
        assertTrue(ReflectionHelpers.<Boolean>getField(accessory, "isLocked"));
    }
}
