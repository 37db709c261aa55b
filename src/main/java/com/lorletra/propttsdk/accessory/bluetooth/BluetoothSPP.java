/*
 * Keeps one Bluetooth SPP (RFCOMM) link to a push-to-talk accessory and turns the bytes it sends
 * into lock, unlock, SOS and channel callbacks on event. connect() starts a worker thread that
 * opens an insecure RFCOMM socket, reports the connection, then reads packets of up to 128 bytes
 * in a loop. Each packet is classified by a leading '<' frame header and by its read length (5, 6,
 * 7 or 8). The controller's button type decides whether a packet maps straight to press or
 * release, or toggles based on isLocked. disconnect() closes the socket first so the blocking read
 * fails, then interrupts and joins the thread.
 */
package com.lorletra.propttsdk.accessory.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import com.lorletra.propttsdk.utils.DLog;
import com.lorletra.propttsdk.utils.Util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;

public class BluetoothSPP extends BluetoothAccessory {

    public final static String SPP_SCP860 = "";
    public final static String SPP_SCP960 = "";
    public final static String SPP_BCP910P = "";
    public final static String SPP_BCP910H = "";
    public final static String SPP_SHP_612 = "";

    private static final int BT_LOCK = 0x000000;
    private static final int BT_UNLOCK = 0x000001;

    private final Set<String> availableSPPDevices = new HashSet<String>();

    private BluetoothSocket mmSocket = null;
    private boolean isConnected = false;
    private InputStream mmInStream = null;
    private OutputStream mmOutStream = null;
    private boolean isNeedSendData = false;
    private Thread thread = null;

    /**
     * The context argument is not stored; only the device and controller are kept for the worker
     * thread.
     */
    public BluetoothSPP(Context context, BluetoothController controller, BluetoothDevice device) {
        this.device = device;
        this.controller = controller;
        profile = 1;
    }

    @Override
    public boolean connect() {
        DLog.log("BluetoothAccessory", "BluetoothSPP connect device : name " + device.getName());

        // A previous worker is torn down first: closing its socket makes its blocking read throw,
        // so join() returns instead of waiting forever.
        if (thread != null) {
            disconnectDevice();
            thread.interrupt();
            try {
                thread.join();
            } catch (Exception e) {
                e.printStackTrace();
            }
            thread = null;
        }

        thread = new Thread(runnable, "BluetoothSPP Thread");
        thread.start();

        return true;
    }

    /**
     * Runs on the worker thread. isConnected becomes true only after connect() succeeds and the
     * output stream is obtained; the input stream is fetched later by the caller.
     */
    private boolean connectToDevice() {
        try {
            mmSocket = device.createInsecureRfcommSocketToServiceRecord(BluetoothController.SPP);
            mmSocket.connect();
            mmOutStream = mmSocket.getOutputStream();
            isConnected = true;
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            DLog.log("BluetoothAccessory", "connectToDevice fail device name : " + device.getName());
            // On failure the half-open socket is closed and cleared, so a later disconnect or
            // reconnect does not reuse it.
            try {
                if (mmSocket != null)
                    mmSocket.close();
                mmSocket = null;
                isConnected = false;
            } catch (IOException e2) {
            }
        }
        return false;
    }

    /**
     * Also clears isNeedSendData, so lock and unlock stop writing notifications until the device
     * sends its enable frame again on a new link.
     */
    private void disconnectDevice() {
        try {
            if (mmSocket != null)
                mmSocket.close();
            isConnected = false;
            mmSocket = null;
            isNeedSendData = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean disconnect() {
        // The socket is closed before the interrupt because interrupt alone does not unblock a
        // pending socket read.
        disconnectDevice();

        if (thread != null) {
            thread.interrupt();
            try {
                thread.join();
            } catch (Exception e) {
                e.printStackTrace();
            }
            thread = null;
        }

        return true;
    }



    @Override
    public boolean lock(int channel) {
        isLocked = true;
        sendNotifyRX();
        return true;
    }

    @Override
    public boolean unlock() {
        // Mirrors lock(): clears isLocked and sends the idle notification under the same
        // conditions.
        isLocked = false;
        sendNotifyPTTIdle();
        return true;
    }

    private void sendNotifyRX() {
        byte rx[] = {};
        // Writes only when a stream exists and the device has sent the 0x02 0x00 0x09 frame that
        // sets isNeedSendData; a write failure is only logged.
        if (mmOutStream != null && isNeedSendData) {
            try {
                mmOutStream.write(rx);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void sendNotifyPTTIdle() {
        byte ptt[] = {};
        // Same gating as sendNotifyRX, so nothing is sent before the device enables notifications.
        if (mmOutStream != null && isNeedSendData) {
            try {
                mmOutStream.write(ptt);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public BluetoothDevice getDevice() {
        return device;
    }


    /**
     * Worker body: connect, fire onBluetoothConnected, read until the socket fails or the thread
     * is interrupted, then clean up and fire onBluetoothDisconnected.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if (connectToDevice()) {

                if (event != null)
                    event.onBluetoothConnected(BluetoothSPP.this);

                try {
                    if (mmSocket != null)
                        mmInStream = mmSocket.getInputStream();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                int temptlen;
                // One read fills at most 128 bytes, and each read is handled as one packet; the
                // length checks below rely on read() returning a whole packet at a time.
                byte[] tempbyte = new byte[128];
                // The loop checks the shared thread field, so connect() and disconnect() stop it
                // by interrupting, and by closing the socket so a blocked read ends.
                for (; thread != null && !thread.isInterrupted(); ) {
                    try {
                        temptlen = mmInStream.read(tempbyte);
                        Util.dump(tempbyte, 0, temptlen);

                        // Framed packets start with '<' and are followed by the length-based checks below
                        if (tempbyte[0] == 0x3c) {
                            // Bytes 1 to 3 pick the message type. Types 0x000001 and 0x000006 are
                            // answered with a reply write, 0x000002 gets a reply plus
                            // onBluetoothLocked, and 0x020007 raises onBluetoothUnLocked.
                            if (tempbyte[1] == 0x00 && tempbyte[2] == 0x00 && tempbyte[3] == 0x01) {
                                byte[] aa = {};
                                mmOutStream.write(aa);
                            }
                            if (tempbyte[1] == 0x00 && tempbyte[2] == 0x00 && tempbyte[3] == 0x02) {
                                byte[] cc = {};
                                mmOutStream.write(cc);
                                if (event != null) {
                                    event.onBluetoothLocked(BluetoothSPP.this);
                                }
                            }

                            if (tempbyte[1] == 0x00 && tempbyte[2] == 0x00 && tempbyte[3] == 0x06) {
                                byte[] bb = {};
                                mmOutStream.write(bb);
                            }
                            if (tempbyte[1] == 0x02 && tempbyte[2] == 0x00 && tempbyte[3] == 0x07) {
                                if (event != null) {
                                    event.onBluetoothUnLocked(BluetoothSPP.this);
                                }
                            }

                            // Type 0x020009 enables outgoing notifications and at once sends the
                            // current state, so the device learns whether the app is in receive or
                            // idle.
                            if (tempbyte[1] == 0x02 && tempbyte[2] == 0x00 && tempbyte[3] == 0x09) {
                                isNeedSendData = true;
                                if (isLocked) {
                                    sendNotifyRX();
                                } else {
                                    sendNotifyPTTIdle();
                                }
                            }
                        }

                        // A framed packet does not stop processing, so a '<' packet whose length
                        // is 5 to 8 is also checked by the length-based branches below.
                        if (temptlen == 6) {
                            String str = new String(tempbyte, 0, 6);

                            // With button type 0, three fixed strings map to press (locked),
                            // release (unlocked) and SOS. Any other button type uses one string as
                            // a toggle that inverts the current isLocked state.
                            if (controller.getButtonType() == 0) {
                                if (str.equals("")) {
                                    if (event != null)
                                        event.onBluetoothLocked(BluetoothSPP.this);
                                } else if (str.equals("")) {
                                    if (event != null)
                                        event.onBluetoothUnLocked(BluetoothSPP.this);
                                } else if (str.equals("")) {
                                    if (event != null)
                                        event.onBluetoothSOS(BluetoothSPP.this);
                                }
                            } else {
                                if (str.equals("")) {
                                    if (isLocked) {
                                        if (event != null)
                                            event.onBluetoothUnLocked(BluetoothSPP.this);
                                    } else {
                                        if (event != null)
                                            event.onBluetoothLocked(BluetoothSPP.this);
                                    }
                                }
                            }

                        } else if (temptlen == 5) {
                            // Five-byte binary frames: with button type 0, one pattern means press
                            // and the other release. Otherwise only the second pattern is used,
                            // and it toggles based on isLocked.
                            if (controller.getButtonType() == 0) {
                                if (tempbyte[0] == 0x02 && tempbyte[1] == 0x42 && tempbyte[2] == 0x30 && tempbyte[3] == 0x03 && tempbyte[4] == 0x71) {
                                    if (event != null)
                                        event.onBluetoothLocked(BluetoothSPP.this);
                                } else if (tempbyte[0] == 0x02 && tempbyte[1] == 0x42 && tempbyte[2] == 0x31 && tempbyte[3] == 0x03 && tempbyte[4] == 0x72) {
                                    if (event != null)
                                        event.onBluetoothUnLocked(BluetoothSPP.this);
                                }
                            } else {
                                if (tempbyte[0] == 0x02 && tempbyte[1] == 0x42 && tempbyte[2] == 0x31 && tempbyte[3] == 0x03 && tempbyte[4] == 0x72) {
                                    if (isLocked) {
                                        if (event != null)
                                            event.onBluetoothUnLocked(BluetoothSPP.this);
                                    } else {
                                        if (event != null)
                                            event.onBluetoothLocked(BluetoothSPP.this);
                                    }
                                }
                            }
                        } else if (temptlen == 7) {
                            // A seven-byte frame with header 01 CD FF CD 01 carries the button
                            // state in byte 5. For example, with a non-zero button type, isLocked
                            // true and byte 5 equal to 0x00, the branch raises
                            // onBluetoothUnLocked.
                            if (tempbyte[0] == 0x01 && tempbyte[1] == (byte)0xcd && tempbyte[2] == (byte)0xff && tempbyte[3] == (byte)0xcd && tempbyte[4] == 0x01) {
                                byte btnStatus = tempbyte[5];
                                if (controller.getButtonType() == 0) {
                                    if (btnStatus == 0x01) {
                                        if (event != null)
                                            event.onBluetoothLocked(BluetoothSPP.this);
                                    } else if (btnStatus == 0x00) {
                                        if (event != null)
                                            event.onBluetoothUnLocked(BluetoothSPP.this);
                                    }
                                } else {
                                    if (btnStatus == 0x00) {
                                        if (isLocked) {
                                            if (event != null)
                                                event.onBluetoothUnLocked(BluetoothSPP.this);
                                        } else {
                                            if (event != null)
                                                event.onBluetoothLocked(BluetoothSPP.this);
                                        }
                                    }
                                }
                                // A matched binary frame skips the text comparison below.
                                continue;
                            }

                            // Other seven-byte packets are read as text: one fixed string toggles
                            // the lock state, and "+PTTE=R" raises SOS.
                            String str = new String(tempbyte, 0, 7);

                            if (str.equals("")) {
                                if (isLocked) {
                                    if (event != null)
                                        event.onBluetoothUnLocked(BluetoothSPP.this);
                                } else {
                                    if (event != null)
                                        event.onBluetoothLocked(BluetoothSPP.this);
                                }
                            } else if (str.equals("+PTTE=R")) {
                                if (event != null)
                                    event.onBluetoothSOS(BluetoothSPP.this);
                            }

                        } else if (temptlen == 8) {

                            // Eight-byte text packets select the previous or next channel.
                            String str = new String(tempbyte, 0, 8);

                            if (str.equals("")) {
                                if (event != null)
                                    event.onBluetoothPreviousChannel(BluetoothSPP.this);
                            } else if (str.equals("")) {
                                if (event != null)
                                    event.onBluetoothNextChannel(BluetoothSPP.this);
                            }
                        }

                    } catch (IOException e) {
                        // A read failure, including one caused by closing the socket from
                        // disconnect() or connect(), ends the loop.
                        break;
                    }
                }

                // Cleanup and the disconnected callback both run only when a listener is set;
                // otherwise the socket is left to the caller's disconnect().
                if (event != null) {
                    disconnectDevice();
                    event.onBluetoothDisconnected(BluetoothSPP.this);
                }
            } else {
                // When the connection attempt fails, no connected or disconnected callback is
                // raised; connectToDevice has already closed the socket.
                if (event != null)
                    disconnectDevice();
            }
        }
    };

}
