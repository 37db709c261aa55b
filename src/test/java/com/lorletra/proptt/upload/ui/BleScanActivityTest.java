package com.lorletra.proptt.upload.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.lorletra.proptt.upload.R;
import com.lorletra.proptt.upload.core.ProPTTClient;
import com.lorletra.proptt.upload.data.PTTPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The Bluetooth PTT button: the standard BLE type is chosen, the scan lists the button that advertises, choosing it
 * makes it the SDK's button, and switching the button on connects to it when it advertises again.
 */
@RunWith(RobolectricTestRunner.class)
public class BleScanActivityTest {

    @Test
    public void scanChooseAndConnectButton() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The scan and the connection both need these runtime permissions; without them neither
        // step starts.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // A disabled adapter would never start a scan, and then no scan callback would be
        // registered.
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice button = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(button).setName("PTT-BLE");
        shadowOf(button).setType(BluetoothDevice.DEVICE_TYPE_LE);
        // BluetoothClass has no public constructor, so it is built through reflection.
        shadowOf(button).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class, ClassParameter.from(int.class, 0x240404)));
        // No scan record, RSSI -50, timestamp 0. The same result object is delivered both times
        // below.
        ScanResult advert = new ScanResult(button, null, -50, 0);

        BluetoothSettingActivity setting = Robolectric.buildActivity(BluetoothSettingActivity.class).setup().get();
        ListView rows = setting.findViewById(R.id.video_share_list_view);
        // A null view with position 6 and id 6 is enough for the list's click listener.
        rows.performItemClick(null, 6, 6); // ProPTT2 Standard BLE

        BleScanActivity scan = Robolectric.buildActivity(BleScanActivity.class,
                new Intent(setting, BleScanActivity.class).putExtra("BluetoothType", BluetoothSettingActivity.ProPTT2_Standard_BLE)).setup().get();
        // The button advertises twice while the screen scans.
        ScanCallback scanning = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();
        // The same device is reported twice; the assertion that follows requires the list to hold
        // it only once.
        scanning.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advert);
        scanning.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advert);
        ListView found = scan.findViewById(R.id.ble_list_view);
        assertEquals(1, found.getAdapter().getCount());
        TextView name = found.getAdapter().getView(0, null, found).findViewById(R.id.general_setting_txt);
        assertEquals("PTT-BLE", name.getText().toString());
        // Choosing a row both saves the address and finishes the scan screen.
        found.performItemClick(null, 0, 0);
        assertTrue(scan.isFinishing());
        assertEquals("00:11:22:33:44:55", PTTPreferences.getInstance(app).getBluetoothButtonID());

        // The button switch hands the chosen button to the SDK, whose scan finds it advertising and connects.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(advert);
        // The advert is queued before this tap, so the scan the SDK starts when the switch turns
        // on finds it.
        rows.performItemClick(rows.getAdapter().getView(2, null, rows), 2, 2);
        ProPTTClient client = ProPTTClient.getInstance(app);
        assertEquals("00:11:22:33:44:55", client.getBluetoothButtonID());
        // The SDK connects on its own thread. This polls every 20 ms and gives up after 5 s,
        // leaving the assertion below to fail.
        for (long end = System.currentTimeMillis() + 5000; client.getBluetoothStatus() != 23 && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        assertEquals(23, client.getBluetoothStatus());
    }
}
