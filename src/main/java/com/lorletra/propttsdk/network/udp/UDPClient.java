/*
 * Sends queued byte arrays to a remote address and port over UDP and passes each datagram received
 * on the same socket to a delegate. connect() starts a new thread that binds a fixed local port,
 * then starts one receive thread and one send thread. appendPacket queues outgoing data, and the
 * send thread drains the shared deque in order. disconnect() uses a new thread to close the
 * socket, empty the deque and stop both workers. Setup and teardown hold the object's lock so they
 * never overlap, but separate calls are not kept in call order.
 */
package com.lorletra.propttsdk.network.udp;

import android.content.Context;

import com.lorletra.propttsdk.utils.DLog;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Deque;
import java.util.concurrent.ConcurrentLinkedDeque;

public class UDPClient {
    static final String TAG = "UDPClient";

    private final int RECEIVED_BUFFER_SIZE = 100 * 1024;

    public String address;
    public int port;
    private DatagramSocket _sSocket = null;
    private PTTSocketDelegate delegate = null;

    private InetAddress socketAddress;
    /**
     * Lets the anonymous runnables pass this client to callbacks and read its destination address
     * and port.
     */
    private UDPClient instance = null;

    private Context context = null;
    private String mediaType;

    //send
    private Thread sendThread;
    /**
     * Shared by appendPacket callers and the send thread; the head stays in place until it has
     * been sent.
     */
    private Deque<byte[]> sendPackets = new ConcurrentLinkedDeque<byte[]>();
    private Thread receiveThread;
    private byte[] receiveBuffer = new byte[RECEIVED_BUFFER_SIZE];

    private String identifier = "";

    private boolean isSecondTry = false;
    private boolean isConnected = false;

    public void setDelegate(PTTSocketDelegate _delegate) {
        this.delegate = _delegate;
    }

    public void setIdentifier(String _id) { this.identifier = _id; }

    public String getIdentifier() { return this.identifier; }

    public String getMediaType() {
        return mediaType;
    }

    public boolean isConnected() { return this.isConnected; }

    /**
     * The connected callback is called on the connect thread and the data callback on the receive
     * thread.
     */
    public interface PTTSocketDelegate {
        void onUDPError(UDPClient socket, int error, String errorMessage);

        void onUDPDataReceived(UDPClient socket, byte[] data, int size);

        void onUDPDisConnected(UDPClient socket, boolean isBySystem);

        void onUDPConnected(UDPClient socket);
    }

    public UDPClient(Context _context, String mediaType) {
        this.context = _context;
        this.mediaType = mediaType;
        instance = this;
    }

    /**
     * The given address and port are the destination of every send. Locally the socket binds port
     * 41023, or 41123 if setting up on the first port throws. If the second setup also throws, the
     * outer catch returns false and isConnected keeps its earlier value.
     */
    private synchronized boolean connect(String address, int port) {
        try {
            DLog.log(TAG, "connect address : " + address + " port : " + port + " receiveThread : " + receiveThread);
            this.address = address;
            this.port = port;
            socketAddress = InetAddress.getByName(address);

            try {
                if (_sSocket != null) _sSocket.close();
                _sSocket = new DatagramSocket(null);
                _sSocket.setReuseAddress(true);
                _sSocket.bind(new InetSocketAddress(41023));
            } catch (Exception ex) {
                ex.printStackTrace();
                DLog.log(TAG, "connect Exception : " + ex.getMessage());
                // fall back to the alternate local port
                if (_sSocket != null) _sSocket.close();
                _sSocket = new DatagramSocket(null);
                _sSocket.setReuseAddress(true);
                _sSocket.bind(new InetSocketAddress(41123));
            }

            isConnected = true;
            // Each old thread gets at most 100 ms to stop; a stale send loop also exits once
            // sendThread names another thread.
            if (receiveThread != null) {
                receiveThread.interrupt();
                try {
                    receiveThread.join(100);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            receiveThread = new Thread(receiveRunnable);
            receiveThread.start();

            if (sendThread != null) {
                sendThread.interrupt();
                try {
                    sendThread.join(100);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            sendThread = new Thread(sendRunnable);
            sendThread.start();
            if (delegate != null) delegate.onUDPConnected(instance);
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            DLog.log(TAG, "connect Exception : " + ex.getMessage());
            return false;
        }
    }

    private void connectInternal() {
        DLog.log(TAG, "UDPClient connectInternal");
        connect(this.address, this.port);
    }

    public void connect() {
        DLog.log(TAG, "UDPClient connect");
        // Pending packets from a previous session are dropped before reconnecting. The deque is
        // shared between callers and the send thread.
        sendPackets.clear();
        // Because each call starts a fresh thread, two quick calls can reach the synchronized
        // connect in either order.
        new Thread(new Runnable() {
            @Override
            public void run() {
                connect(address, port);
            }
        }).start();
    }

    /**
     * Closing first makes a blocked receive throw, and clearing the deque keeps leftover packets
     * from going out on a later session.
     */
    private synchronized void disconnectInternal() {
        DLog.log(TAG, "disconnectInternal start id : " + getIdentifier());
        try {
            if (_sSocket != null) {
                _sSocket.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        isConnected = false;
        _sSocket = null;
        sendPackets.clear();
        if (sendThread != null) {
            sendThread.interrupt();
            try {
                sendThread.join(100);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        sendThread = null;
        if (receiveThread != null) {
            receiveThread.interrupt();
            try {
                receiveThread.join(100);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        receiveThread = null;

        DLog.log(TAG, "disconnectInternal end id : " + getIdentifier());
    }

    private void disconnectSocket(boolean isBySystem, final boolean reConnect) {
        DLog.log(TAG, "disconnectSocket start isError : " + isBySystem + " id : " + identifier);
        disconnectInternal();
    }

    public boolean disconnect() {
        DLog.log(TAG, "UDPClient disconnect identifier : " + this.identifier);
        // This is read on the caller's thread before teardown starts, and the method returns true
        // without waiting for it.
        final boolean bRetry = isConnected();
        new Thread(new Runnable() {
            @Override
            public void run() {
                disconnectSocket(false, bRetry);
            }
        }).start();
        return true;
    }

    /**
     * Always returns 0. When the deque is empty the send loop rechecks it after each 30 ms sleep,
     * so a packet queued while idle may wait up to about 30 ms. Packets queued before connect()
     * are dropped by its clear.
     */
    public int appendPacket(byte[] packet) {
        sendPackets.add(packet);
        try {
            if (sendThread != null)
                synchronized (sendThread) {
                    sendThread.notifyAll();
                }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return 0;
    }

    /**
     * Sends at most one packet per call. It peeks at the head and removes that same array only
     * after send succeeds, so with A and B queued, one call sends A and leaves B at the head. A
     * send error other than an interrupt tears down the client, which also empties the deque.
     */
    private int sendPacket() {
        try {
            if (sendPackets.size() > 0) {
                byte[] packet = sendPackets.peekFirst();


                if (packet != null && _sSocket != null) {
                    DatagramPacket datagramPacket = new DatagramPacket(packet, packet.length, instance.socketAddress, instance.port);
                    _sSocket.send(datagramPacket);
                    sendPackets.removeFirstOccurrence(packet);
                }
            } else Thread.sleep(30, 0);
        } catch (Exception exception) {
            exception.printStackTrace();
            if (!(exception instanceof InterruptedException)) {
                disconnectInternal();
            }
        }
        return 0;
    }

    /**
     * An interrupt during the 30 ms sleep is caught in sendPacket and clears the interrupt flag.
     * The check that sendThread still names this thread is therefore what ends the loop, once
     * disconnectInternal nulls or replaces the field.
     */
    Runnable sendRunnable = new Runnable() {
        @Override
        public void run() {
            DLog.log(TAG, "sendThread start id : " + getIdentifier());
            while (sendThread == Thread.currentThread() && !Thread.currentThread().isInterrupted()) {
                try {
                    sendPacket();
                } catch (Exception exception) {

                }
            }
            DLog.log(TAG, "sendThread end id : " + getIdentifier());
        }
    };

    /**
     * One 4096-byte buffer is reused for every packet, so the array given to the delegate must be
     * copied if kept, and longer datagrams are cut to 4096 bytes. Closing the socket makes receive
     * throw, which ends the loop.
     */
    Runnable receiveRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                DLog.log(TAG, "receiveRunnable  : " + getIdentifier() + " receiveThread : " + receiveThread);
                byte[] mReadBuffer = new byte[4096];
                while (receiveThread != null && !receiveThread.isInterrupted()) {
                    DatagramPacket packet = new DatagramPacket(mReadBuffer, mReadBuffer.length);
                    _sSocket.receive(packet);
                    if (delegate != null)
                        delegate.onUDPDataReceived(instance, packet.getData(), packet.getLength());
                }
                disconnectInternal();
            } catch (Exception exception) {

            }

            DLog.log(TAG, "UDPClient runnable end");
        }
    };
}
