package com.lorletra.propttsdk.core;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.lorletra.proptt.upload.core.ProPTTChannel;
import com.lorletra.proptt.upload.core.ProPTTClient;
import com.lorletra.proptt.upload.data.PTTRepository;
import com.lorletra.proptt.upload.service.PTTService;
import com.lorletra.propttsdk.accessory.AccessoryController;

import java.io.OutputStream;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import stubserver.PttServer;

/**
 * The Bluetooth PTT button on the channel the app's service has joined (behind the licence check): the button's
 * press packet takes the floor from the server, its release packet gives it back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BluetoothButtonTest {
    @Rule public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void pressTakesFloorReleaseGivesItBack() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE, Manifest.permission.BLUETOOTH_CONNECT);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0)); // the app's sounds
        PttServer server = new PttServer(dir.getRoot()).addUser("u1", "User 1", "pass1").addChannel(1, "Ch 1", "u1").start();
        try {
            PTTService service = Robolectric.buildService(PTTService.class).create().get();
            PTTRepository repository = PTTRepository.getInstance(app);
            repository.getMine().setUserID("u1");
            PttKit.provision(PTTController.getInstance(), server.getProvisionUri(), "u1", "pass1", null, service);
            until(() -> repository.getForegroundChannel() != null && repository.getForegroundChannel().isConnected());
            ProPTTChannel channel = repository.getForegroundChannel();

            // A paired button, switched on as the Bluetooth settings screen does.
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            shadowOf(adapter).setEnabled(true);
            BluetoothDevice button = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
            shadowOf(button).setName("PTT-BLE");
            shadowOf(button).setType(BluetoothDevice.DEVICE_TYPE_LE);
            shadowOf(button).setBondState(BluetoothDevice.BOND_BONDED);
            shadowOf(button).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class, ClassParameter.from(int.class, 0x240404)));
            shadowOf(adapter).setBondedDevices(Collections.singleton(button));
            ProPTTClient client = ProPTTClient.getInstance(app);
            client.enableBluetooth(23);
            until(() -> client.getBluetoothStatus() == 23);
            Object spp = AccessoryController.getInstance(app).getConnectedBluetoothDevices().values().iterator().next();
            OutputStream air = shadowOf((BluetoothSocket) ReflectionHelpers.getField(spp, "mmSocket")).getInputStreamFeeder();

            air.write(new byte[] {0x02, 0x42, 0x30, 0x03, 0x71}); // press
            air.flush();
            until(() -> channel.getLockState() == 3);
            assertEquals(ProPTTChannel.LOCK_TYPE_BLUETOOTH, ((CorePTTChannel) channel.getChannel()).getLockType());
            air.write(new byte[] {0x02, 0x42, 0x31, 0x03, 0x72}); // release
            air.flush();
            until(() -> channel.getLockState() == 0);
        } finally {
            server.stop();
        }
    }

    /** Runs the main looper (where HTTP replies land) until the condition holds. */
    public static void until(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 15000; !condition.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            ShadowLooper.idleMainLooper();
        }
    }
}
