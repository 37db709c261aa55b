package com.lorletra.propttsdk.accessory.usbdevice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.hardware.usb.IUsbSerialReader;
import android.widget.ListView;
import android.widget.TextView;

import com.felhr.usbserial.UsbSerialDevice;
import com.lorletra.proptt.upload.R;
import com.lorletra.proptt.upload.core.ProPTTClient;
import com.lorletra.proptt.upload.ui.PTTButtonSettingActivity;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import protocol.ButtonFrame;
import protocol.Frame;

/**
 * The USB serial button (SmartSee, VID 0x0483 / PID 0x5740) chosen on the PTT button screen: the app opens its
 * serial port, tells it the app is on with a status frame and shows it connected, reads a frame that comes in two
 * parts; choosing "unused" closes it.
 */
@RunWith(RobolectricTestRunner.class)
public class USBDeviceSerialTest {

    @Test
    public void chooseSmartSeeConnectsAndUnusedDisconnects() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        UsbDevice button = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0483, 0x5740, 2, 0, 0, "BNP", "SMARTSEE", "1.0",
                new UsbConfiguration[0], "1", false, false, false, false, false).build(new IUsbSerialReader.Default());
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(button, true);
        ProPTTClient client = ProPTTClient.getInstance(app);

        PTTButtonSettingActivity screen = Robolectric.buildActivity(PTTButtonSettingActivity.class).setup().get();
        ListView rows = screen.findViewById(R.id.video_share_list_view);
        rows.performItemClick(null, 24, 24); // BNP SMARTSEE
        until(() -> client.getUSBDeviceStatus() == 1 && UsbSerialDevice.forDevice(button).written().length >= 10);
        byte[] status = UsbSerialDevice.forDevice(button).written();
        // FE FA, type 0x40, sequence, length 3 (little endian), module 0x02, command 0x0d (status), ON, XOR from the type on
        assertArrayEquals(new byte[] {(byte) 0xFE, (byte) 0xFA, 0x40}, Arrays.copyOf(status, 3));
        assertArrayEquals(new byte[] {3, 0, 0x02, 0x0d, 0x01}, Arrays.copyOfRange(status, 4, 9));
        byte crc = 0;
        for (int i = 2; i < 9; i++) crc ^= status[i];
        assertEquals(crc, status[9]);
        TextView shown = rows.getAdapter().getView(22, null, rows).findViewById(R.id.other_setting_option);
        assertEquals(app.getString(R.string.Connected), shown.getText().toString());
        // the same frame from the button, split over two reads
        UsbSerialDevice.forDevice(button).receive(Arrays.copyOf(status, 4));
        UsbSerialDevice.forDevice(button).receive(Arrays.copyOfRange(status, 4, 10));
        assertEquals(1, client.getUSBDeviceStatus());

        rows.performItemClick(null, 23, 23); // unused
        until(() -> client.getUSBDeviceStatus() == 0);
        assertNull(UsbSerialDevice.forDevice(button)); // the port is closed
    }

    @Test
    public void buttonFramesNameTheButtonOfTheirCode() {
        ProPTTClient.getInstance(RuntimeEnvironment.getApplication()); // the SDK that logs the frames
        assertEquals(Frame.ButtonType.Recording, button(0x02));
        assertEquals(Frame.ButtonType.AudioCall, button(0x08));
    }

    /** A button frame (module 0x02, command 0x82, length 3) as USBDeviceSerial hands it on, the sync bytes taken off. */
    static Frame.ButtonType button(int code) {
        byte[] frame = {0x40, 1, 3, 0, 0x02, (byte) 0x82, (byte) code, 0};
        for (int i = 0; i < 7; i++) frame[7] ^= frame[i];
        return ((ButtonFrame) Frame.parse(frame, (short) 3)).button;
    }

    static void until(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 5000; !condition.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
        }
    }
}
