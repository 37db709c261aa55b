/*
 * Wraps a Bluetooth device as an accessory that opens an insecure RFCOMM socket on a background
 * thread and turns incoming packets into listener events: connected, locked, unlocked, released,
 * updated, changed and disconnected. connect2 stops any running read thread and starts readLoop,
 * which connects, reports onConnected, then reads into a 128-byte buffer and dispatches on the
 * first byte and the read length. The listening flag, set by startListening and cleared by
 * disconnect, picks which event some packets produce and whether sendPing or sendHeartbeat runs.
 * handshakeDone is set by one framed packet, gates both of those writes and is cleared by
 * closeSocket.
 */
package app.bluetooth;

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

public class BluetoothAccessory extends Accessory {

    private final Set devices = new HashSet();

    /**
     * Created by connectSocket and nulled by closeSocket or by a failed connect.
     */
    private BluetoothSocket socket;

    private boolean connected = false;

    private InputStream inputStream = null;
    private OutputStream outputStream = null;

    /**
     * Stays false until a 0x3c frame with bytes 2, 0, 0x09 arrives, so sendPing and sendHeartbeat
     * write nothing before then.
     */
    private boolean handshakeDone = false;

    /**
     * Never null after the constructor; used only in log lines.
     */
    private String deviceName;

    /**
     * A null device or a null getName() both leave deviceName as an empty string; the accessory
     * starts in state 1.
     */
    public BluetoothAccessory(Context context, BluetoothController controller, BluetoothDevice device) {
        this.device = device;
        deviceName = device != null ? device.getName() : "";
        if (deviceName == null) {
            deviceName = "";
        }
        this.controller = controller;

        this.state = 1;
    }

    /**
     * Blocks in connect() on the calling thread, which is the read thread. Only the output stream
     * is taken here, and readLoop fetches the input stream afterwards. On IOException the
     * half-open socket is closed and nulled and false is returned.
     */
    private boolean connectSocket() {
        try {
            socket = device.createInsecureRfcommSocketToServiceRecord(BluetoothController.SERIAL_PORT);
            socket.connect();

            outputStream = socket.getOutputStream();

            connected = true;

            return true;
        } catch (IOException e) {
            e.printStackTrace();

            DLog.log("BluetoothAccessory", "connectToDevice fail device name : " + deviceName);

            try {
                if (socket != null)
                    socket.close();
                socket = null;

                connected = false;
            } catch (IOException ex) {

            }
        }
        return false;
    }

    /**
     * Resetting handshakeDone means every new connection must repeat the handshake before sendPing
     * or sendHeartbeat write again.
     */
    private void closeSocket() {
        try {
            if (socket != null) {
                socket.close();
            }
            connected = false;
            socket = null;
            handshakeDone = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Write failures are printed and swallowed, so callers never learn whether the bytes went out.
     */
    private void sendHeartbeat() {
        byte[] data = new byte[] {};
        if (outputStream != null && handshakeDone) {
            try {
                outputStream.write(data);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void sendPing() {
        byte[] data = new byte[] {};
        if (outputStream != null && handshakeDone) {
            try {
                outputStream.write(data);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * readLoop's loop condition reads this field, so interrupting it or replacing it ends the loop
     * once the current read returns.
     */
    private Thread thread = null;
    private Runnable readLoop =
            new Runnable() {

                @Override
                public void run() {
                    // On a failed connect the thread ends without onDisconnected, and the socket
                    // is cleaned up only when a listener is set.
                    if (connectSocket()) {
                        if (listener != null) listener.onConnected(BluetoothAccessory.this);
                    } else {
                        if (listener != null) closeSocket();
                        return;
                    }

                    try {
                        if (socket != null) {
                            inputStream = socket.getInputStream();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    byte[] data = new byte[128];
                    int len;

                    // Reads packets until the thread is interrupted or the stream fails
                    while (thread != null && !thread.isInterrupted()) {
                        try {
                            // The read blocks. Closing the socket from another thread makes it
                            // fail with IOException, which breaks the loop, so getState and
                            // connect2 can stop the thread.
                            len = inputStream.read(data);

                            Util.dump(data, 0, len);

                            // Frames starting with 0x3c are matched on bytes 1 to 3 whatever the
                            // length. Several of them write a reply on the output stream; for
                            // example, 0, 0, 0x02 replies and then reports onLocked.
                            if (data[0] == 0x3c) {
                                if (data[1] == 0 && data[2] == 0 && data[3] == 0x01) {
                                    byte[] text = new byte[] {};
                                    outputStream.write(text);
                                }
                                if (data[1] == 0 && data[2] == 0 && data[3] == 0x02) {
                                    byte[] text = new byte[] {};
                                    outputStream.write(text);

                                    if (listener != null) listener.onLocked(BluetoothAccessory.this);
                                }
                                if (data[1] == 0 && data[2] == 0 && data[3] == 0x06) {
                                    byte[] text = new byte[] {};
                                    outputStream.write(text);
                                }
                                if (data[1] == 2 && data[2] == 0 && data[3] == 0x07) {
                                    if (listener != null) listener.onUnlocked(BluetoothAccessory.this);
                                }
                                // Handshake completion: once this is set, the ping or heartbeat
                                // matching the current listening mode is sent at once.
                                if (data[1] == 2 && data[2] == 0 && data[3] == 0x09) {
                                    handshakeDone = true;
                                    if (listening) {
                                        sendPing();
                                    } else {
                                        sendHeartbeat();
                                    }
                                }

                            } else {
                                // Other packets are told apart by length: 5 bytes as a byte
                                // pattern, 6 and 8 as text, and 7 as either a framed byte pattern
                                // or text.
                                if (len == 6) {
                                    String cmd = new String(data, 0, 6);

                                    // On audio route 0 each pattern maps to its own event. On any
                                    // other route a single pattern acts as a toggle, giving
                                    // onUnlocked while listening and onLocked otherwise.
                                    if (controller.getAudioRoute() == 0) {
                                        if (cmd.equals("")) {
                                            if (listener != null) listener.onLocked(BluetoothAccessory.this);
                                        } else if (cmd.equals("")) {
                                            if (listener != null) listener.onUnlocked(BluetoothAccessory.this);
                                        } else if (cmd.equals("")) {
                                            if (listener != null) listener.onReleased(BluetoothAccessory.this);
                                        }
                                    } else {
                                        if (cmd.equals("")) {
                                            if (listening) {
                                                if (listener != null) listener.onUnlocked(BluetoothAccessory.this);
                                            } else {
                                                if (listener != null) listener.onLocked(BluetoothAccessory.this);
                                            }
                                        }
                                    }
                                } else if (len == 5) {
                                    if (controller.getAudioRoute() == 0) {
                                        // The two five-byte patterns differ only in data[2] and
                                        // data[4]: 0x30/0x71 gives onLocked and 0x31/0x72 gives
                                        // onUnlocked.
                                        if (data[0] == 0x02 && data[1] == 0x42 && data[2] == 0x30 && data[3] == 0x03 && data[4] == 0x71) {
                                            if (listener != null) listener.onLocked(BluetoothAccessory.this);
                                        } else if (data[0] == 0x02 && data[1] == 0x42 && data[2] == 0x31 && data[3] == 0x03 && data[4] == 0x72) {
                                            if (listener != null) listener.onUnlocked(BluetoothAccessory.this);
                                        }
                                    } else {
                                        if (data[0] == 0x02 && data[1] == 0x42 && data[2] == 0x31 && data[3] == 0x03 && data[4] == 0x72) {
                                            if (listening) {
                                                if (listener != null) listener.onUnlocked(BluetoothAccessory.this);
                                            } else {
                                                if (listener != null) listener.onLocked(BluetoothAccessory.this);
                                            }
                                        }
                                    }
                                } else if (len == 7 && data[0] == 0x01 && data[1] == (byte) 0xCD && data[2] == (byte) 0xFF && data[3] == (byte) 0xCD && data[4] == 0x01) {
                                    // After the fixed five-byte header, data[5] carries the state.
                                    // On route 0, 1 gives onLocked and 0 gives onUnlocked; on
                                    // other routes only 0 fires the listening toggle.
                                    byte pttstate = data[5];

                                    if (controller.getAudioRoute() == 0) {
                                        if (pttstate == 0x01) {
                                            if (listener != null) listener.onLocked(BluetoothAccessory.this);
                                        } else if (pttstate == 0x00) {
                                            if (listener != null) listener.onUnlocked(BluetoothAccessory.this);
                                        }
                                    } else {
                                        if (pttstate == 0x00) {
                                            if (listening) {
                                                if (listener != null) listener.onUnlocked(BluetoothAccessory.this);
                                            } else {
                                                if (listener != null) listener.onLocked(BluetoothAccessory.this);
                                            }
                                        }
                                    }

                                } else
                                    if (len == 7) {
                                        // A seven-byte packet that missed the framed header is
                                        // compared as text, and "+PTTE=R" gives onReleased.
                                        if (new String(data, 0, 7).equals("")) {
                                            if (listening) {
                                                if (listener != null) listener.onUnlocked(BluetoothAccessory.this);
                                            } else {
                                                if (listener != null) listener.onLocked(BluetoothAccessory.this);
                                            }
                                        } else if (new String(data, 0, 7).equals("+PTTE=R")) {
                                            if (listener != null) listener.onReleased(BluetoothAccessory.this);
                                        }
                                    } else if (len == 8) {
                                        if (new String(data, 0, 8).equals("")) {
                                            if (listener != null) listener.onUpdated(BluetoothAccessory.this);
                                        } else if (new String(data, 0, 8).equals("")) {
                                            if (listener != null) listener.onChanged(BluetoothAccessory.this);
                                        }
                                    }
                            }
                        } catch (IOException e) {
                            // Any read failure, including the one caused by closing the socket,
                            // leaves the loop.
                            break;
                        }
                    }

                    // The socket is closed before onDisconnected, so handshakeDone is already
                    // false when the listener is told.
                    if (listener != null) {
                        closeSocket();
                        listener.onDisconnected(BluetoothAccessory.this);
                    }
                }
            };

    /**
     * Tears the connection down: closes the socket so the blocked read fails, interrupts and joins
     * the read thread, then clears the field. Always returns true.
     */
    @Override
    public boolean getState() {
        closeSocket();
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
    public BluetoothDevice getDevice() {
        return device;
    }

    /**
     * Leaves the socket open. It only clears listening and sends a heartbeat, so later toggle
     * packets report onLocked.
     */
    @Override
    public boolean disconnect() {
        listening = false;
        sendHeartbeat();
        return true;
    }

    @Override
    public boolean startListening(int type) {
        listening = true;
        sendPing();
        return true;
    }

    /**
     * Returns true at once; the connection outcome arrives later through onConnected or the
     * absence of it. An old thread is stopped first by closing its socket before join, otherwise
     * join would wait on a blocked read.
     */
    public boolean connect2() {
        DLog.log("BluetoothAccessory", "BluetoothSPP connect device : name " + deviceName);

        if (thread != null) {
            closeSocket();
            thread.interrupt();
            try {
                thread.join();
            } catch (Exception e) {
                e.printStackTrace();
            }

            thread = null;
        }

        thread = new Thread(readLoop, "BluetoothSPP Thread");
        thread.start();

        return true;
    }

}
