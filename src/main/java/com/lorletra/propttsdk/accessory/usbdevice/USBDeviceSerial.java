package com.lorletra.propttsdk.accessory.usbdevice;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import com.felhr.usbserial.UsbSerialDevice;
import com.felhr.usbserial.UsbSerialInterface;
import com.lorletra.propttsdk.core.PTTController;
import com.lorletra.propttsdk.utils.DLog;

import protocol.ButtonFrame;
import protocol.CommandState;
import protocol.Frame;
import protocol.StatusFrame;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public class USBDeviceSerial extends USBDeviceAccessory {

    private Context context;
    private boolean connected = false;
    private ConnectionThread connectionThread = null;
    private UsbSerialDevice serialPort = null;

    private boolean headerSeen = false;
    private boolean headerStarted = false;
    private boolean lengthKnown = false;
    private int byteCount = 0;
    private int headerFieldCount = 0;
    private int expectedLength = 0;

    public USBDeviceSerial(Context context, USBDeviceController controller, UsbDevice device) {
        this.device = device;
        this.controller = controller;
        this.context = context;
    }

    private boolean connectToDevice() {
        try {

            // Any earlier port is closed first, so a reconnect never keeps two handles to the
            // device.
            if (serialPort != null) {
                serialPort.close();
                serialPort = null;
            }

            // Without USB permission nothing is opened, and the method returns false.
            if (controller.getUsbManager().hasPermission(device)) {
                UsbDeviceConnection connection = controller.getUsbManager().openDevice(device);
                serialPort = UsbSerialDevice.createUsbSerialDevice(device, connection);
                PTTController.getInstance().writeLog("", "USBDeviceSerial,connectToDevice,mSerialPort," + serialPort);
                if (serialPort != null){
                    if (serialPort.open()) {
                        PTTController.getInstance().writeLog("", "USBDeviceSerial,connectToDevice,mSerialPort open,");
                        serialPort.setBaudRate(115200);
                        serialPort.setDataBits(8);
                        serialPort.setStopBits(1);
                        serialPort.setParity(UsbSerialInterface.PARITY_NONE);
                        serialPort.setFlowControl(UsbSerialInterface.FLOW_CONTROL_OFF);
                        serialPort.read(readCallback);

                        // connected must be true before sendData below, because sendData writes
                        // only while connected.
                        connected = true;
                        // Only device type 1 is sent an ON status frame right after the port
                        // opens.
                        if (controller.getUSBDeviceType() == 1){
                            StatusFrame statusFrame = new StatusFrame();
                            statusFrame.setState(CommandState.ON);

                            byte[] statusByte = Frame.toBytes(statusFrame);

                            sendData(statusByte);
                        }
                    } else {
                        // Serial port could not be opened
                        connected = false;
                        serialPort = null;
                        // The raw connection is closed here because no serial port now owns it.
                        if (connection != null) connection.close();
                        PTTController.getInstance().writeLog("", "USBDeviceSerial,connectToDevice,mSerialPort not open,");
                    }
                } else if (connection != null) {
                    // No serial driver matched the device, so the opened connection is released.
                    connection.close();
                }
            }

            return connected;
        } catch (Exception e) {
            e.printStackTrace();

            DLog.log("USBDeviceAccessory", "connectToDevice fail device name : " + "");
            PTTController.getInstance().writeLog("", "USBDeviceSerial,connectToDevice,Exception," + e.getMessage());

            try {

                // On any exception the method reports failure and the thread retries on its next
                // pass.
                connected = false;
            } catch (Exception ex) {

            }
        }
        return false;
    }

    private void disconnectDevice() {
        PTTController.getInstance().writeLog("", "USBDeviceSerial,disconnectDevice,");
        try {
            if (serialPort != null) {
                serialPort.close();
                serialPort = null;
            }

            connected = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unboxes each element. A null element throws NullPointerException.
     */
    byte[] toPrimitiveBytes(final Byte[] bytes) {
        byte b[] = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) b[i] = bytes[i].byteValue();
        return b;
    }

    // Frames start with 0xFE 0xFA; the 3rd and 4th bytes after that give the payload length (little endian)
    private UsbSerialInterface.UsbReadCallback readCallback = new UsbSerialInterface.UsbReadCallback() {
        private final List<Byte> byteList = new ArrayList<Byte>();

        @Override
        public void onReceivedData(byte[] data) {

            StringBuilder builder = new StringBuilder();
            for (int index = 0; index < data.length; index++) {
                builder.append(String.format("", data[index]) + "    ");
            }

            PTTController.getInstance().writeLog("", "USBDeviceSerial,onReceivedData,data.length," + data.length);

            for (int index = 0; index < data.length; index++) {
                PTTController.getInstance().writeLog("", "USBDeviceSerial,onReceivedData,start," + headerSeen);
                // Parser state lives in fields, not locals, so a frame may span several
                // onReceivedData calls. A byte that breaks the 0xFE 0xFA sequence is dropped, not
                // rechecked as a new start. In FE FE FA, the second FE only resets the search.
                if (!headerSeen) {
                    if (!headerStarted) {
                        if ((byte) 0xFE == data[index]) {
                            headerStarted = true;
                            continue;
                        } else {
                            headerStarted = false;
                            headerSeen = false;
                            continue;
                        }
                    } else {
                        if (!headerSeen) {
                            if ((byte) 0xFA == data[index]) {
                                headerSeen = true;
                                continue;
                            } else {
                                headerStarted = false;
                                headerSeen = false;
                                continue;
                            }
                        }
                    }
                }
                // The 0xFE 0xFA marker bytes are never stored, so byteList index 0 is the first
                // byte after the header. This makes indexes 2 and 3 the length field.
                byteList.add(data[index]);

                if (lengthKnown) {
                    byteCount++;
                    // The frame closes once one byte more than the length has followed the four
                    // header-field bytes. With length bytes 0x03 0x00, expectedLength is 3 and the
                    // frame completes after 4 more bytes, so byteList holds 8 bytes.
                    if (expectedLength < byteCount) {

                        Byte[] byteObject = byteList.toArray(new Byte[byteList.size()]);
                        byte[] packets = toPrimitiveBytes(byteObject);

                        for (byte b : packets) {
                            String.format("", b);
                        }

                        // Frame.parse receives everything after the marker, header fields
                        // included.
                        Frame frame = Frame.parse(packets, (short) expectedLength);
                        if (frame != null){
                            if (frame.result == Frame.ResultCode.SUCCESS) {
                                if (frame instanceof ButtonFrame) {
                                    ButtonFrame buttonFrame = (ButtonFrame) frame;
                                    if (buttonFrame.button != null) {
                                        if (buttonFrame.button.toString().equals("")) {
                                            if (event != null) event.onUSBDeviceSOS(USBDeviceSerial.this);

                                        }
                                    }
                                }
                            }
                        }

                        // All parser state is reset together so that the next byte is searched for
                        // as a fresh 0xFE.
                        byteList.clear();
                        headerStarted = false;
                        headerSeen = false;

                        byteCount = 0;
                        headerFieldCount = 0;
                        expectedLength = 0;
                        lengthKnown = false;
                    }
                } else {

                    headerFieldCount++;
                    if (headerFieldCount == 4) {
                        byte[] dataLength = new byte[2];
                        dataLength[0] = byteList.get(2);
                        dataLength[1] = byteList.get(3);

                        ByteBuffer bb = ByteBuffer.allocate(2);
                        bb.order(ByteOrder.LITTLE_ENDIAN);
                        bb.put(dataLength);

                        // getShort is signed, so length bytes of 0x8000 or above give a negative
                        // length. The frame then closes on the first byte after the length field.
                        expectedLength = bb.getShort(0);

                        lengthKnown = true;
                    }
                }
            }
            PTTController.getInstance().writeLog("", "USBDeviceSerial,onReceivedData,builder.toString," + builder.toString());
        }
    };

    /**
     * Returns false when there is no open port, when not connected, or when the write throws. The
     * exception itself is discarded.
     */
    public boolean sendData(byte[] data){
        try {
            PTTController.getInstance().writeLog("", "USBDeviceSerial,sendData," + serialPort + ":" + connected + ",");
            if (serialPort != null && connected){
                serialPort.write(data);
                return true;
            }
        }catch (Exception ex){
        }
        return false;
    }

    public boolean connect() {
        DLog.log("USBDeviceAccessory", "USBDeviceSerial connect device : name " + "");
        PTTController.getInstance().writeLog("", "USBDeviceSerial,connect,,");

        // The old thread is stopped and joined before a new one starts, so only one thread ever
        // retries the connection. interrupt() wakes it from its sleep so join does not wait out
        // the full second.
        if (connectionThread != null) {
            try {
                PTTController.getInstance().writeLog("", "USBDeviceSerial,connect,11,,tid="+connectionThread.getId());
                connectionThread.requestStop();
                connectionThread.interrupt();
                PTTController.getInstance().writeLog("", "USBDeviceSerial,connect,22,,tid="+connectionThread.getId());
                connectionThread.join();
            } catch (Exception e) {
                e.printStackTrace();
            }
            PTTController.getInstance().writeLog("", "USBDeviceSerial,connect,33,,tid="+connectionThread.getId());
            connectionThread = null;
        }

        // Cleared so the new thread opens the port again instead of trusting the old state.
        connected = false;

        connectionThread = new ConnectionThread();
        connectionThread.start();

        // Always true. Success is reported later through onUSBDeviceConnected.
        return true;
    }

    private class ConnectionThread extends Thread{

        boolean stopRequested = false;
        void requestStop(){
            stopRequested=true;
        }

        @Override
        public void run() {
            // Tries to connect once per second while not connected. After a successful connect it
            // only idles until a stop is requested.
            while(!stopRequested){
                PTTController.getInstance().writeLog("", "USBDeviceSerial,run,isConnected=" + connected + "" + currentThread().getId());
                if (!connected){
                    PTTController.getInstance().writeLog("", "USBDeviceSerial,run,call connectToDevice,");
                    if (connectToDevice()) {
                        PTTController.getInstance().writeLog("", "USBDeviceSerial,run,connected,");
                        if (event != null) event.onUSBDeviceConnected(USBDeviceSerial.this);
                    }
                }

                try {
                    sleep(1000);
                } catch (Exception e) {
                }
            }
        }
    }

    public boolean disconnect() {

        PTTController.getInstance().writeLog("", "USBDeviceSerial,disconnect,");

        // The thread is stopped before the port is closed, so it cannot reopen the port after
        // disconnectDevice.
        if (connectionThread!=null) {
            try {
                PTTController.getInstance().writeLog("", "USBDeviceSerial,disconnect,11,tid="+connectionThread.getId());
                connectionThread.requestStop();
                connectionThread.interrupt();
                PTTController.getInstance().writeLog("", "USBDeviceSerial,disconnect,22,tid="+connectionThread.getId());
                connectionThread.join();
                PTTController.getInstance().writeLog("", "USBDeviceSerial,disconnect,33,tid="+connectionThread.getId());
            } catch (Exception e) {
                e.printStackTrace();
            }

            connectionThread = null;
        }

        disconnectDevice();
        // Fired on every call, even when no connection was ever made.
        if (event != null) event.onUSBDeviceDisconnected(this);

        return true;
    }

    @Override
    public int getUSBDeviceStatus() {
        // 1 means connected, 0 means not connected.
        return connected ? 1 : 0;
    }

    @Override
    public boolean lock(int channel) {
        return true;
    }

    @Override
    public boolean unlock() {
        return true;
    }

    @Override
    public UsbDevice getDevice() {
        return device;
    }

}
