/*
 * Joins a multicast group on a port and delivers each received datagram to a delegate from a
 * dedicated receive thread. Public connect() and disconnect() queue their work on one
 * single-thread executor, so setup and teardown run one at a time in call order. The private
 * connect and disconnectInternal share the object's lock, and both replace or clear the socket,
 * the receive thread and the isConnected flag. Address and port, and the delegate if wanted, must
 * be set before connect().
 */
package com.lorletra.propttsdk.network.udp;

import android.content.Context;

import com.lorletra.propttsdk.utils.DLog;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MulticastClient {
    static final String TAG = "MulticastClient";

    private final int RECEIVED_BUFFER_SIZE = 100 * 1024;

    public String address;
    public int port;
    private MulticastSocket _sSocket = null;
    private PTTSocketDelegate delegate = null;

    private InetAddress socketAddress;
    /**
     * Lets the anonymous runnables pass this client, not themselves, to delegate callbacks.
     */
    private MulticastClient instance = null;

    private Context context = null;
    private Thread receiveThread;
    private byte[] receiveBuffer = new byte[RECEIVED_BUFFER_SIZE];

    private String identifier = "";

    private boolean isSecondTry = false;
    private boolean isConnected = false;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    public void setDelegate(PTTSocketDelegate _delegate) {
        this.delegate = _delegate;
    }

    public void setIdentifier(String _id) { this.identifier = _id; }

    public String getIdentifier() { return this.identifier; }

    public boolean isConnected() { return this.isConnected; }

    /**
     * The connected callback is called on the worker thread and the data callback on the receive
     * thread.
     */
    public interface PTTSocketDelegate {
        void onMulticastError(MulticastClient socket, int error, String errorMessage);

        void onMulticastDataReceived(MulticastClient socket, byte[] data, int size);

        void onMulticastDisConnected(MulticastClient socket, boolean isBySystem);

        void onMulticastConnected(MulticastClient socket);
    }

    public MulticastClient(Context _context) {
        this.context = _context;
        instance = this;
    }

    /**
     * Setup errors are logged and leave isConnected false, so no receive thread starts and no
     * connected callback fires, yet the method still returns true. It returns false only when
     * something outside the inner try throws, such as an unresolvable address in getByName.
     */
    private synchronized boolean connect(String address, int port) {
        try {
            DLog.log(TAG, "connect address : " + address + " port : " + port + " receiveThread : " + receiveThread);
            this.address = address;
            this.port = port;
            socketAddress = InetAddress.getByName(address);

            try {
                // Closing the old socket frees the port and makes a receive blocked on it throw,
                // which ends the old receive loop.
                if (_sSocket != null) {
                    _sSocket.close();
                    isConnected = false;
                }
                _sSocket = new MulticastSocket(null);
                // Reuse must be set before bind, which is why the socket is created unbound.
                _sSocket.setReuseAddress(true);
                _sSocket.bind(new InetSocketAddress(port));
                _sSocket.joinGroup(InetAddress.getByName(address));
                isConnected = true;
            } catch (Exception ex) {
                ex.printStackTrace();
                DLog.log(TAG, "connect Exception : " + ex.getMessage());
            }

            if(isConnected) {
                // The old thread gets at most 100 ms, so a stuck receive cannot stall connect.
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
                if (delegate != null) delegate.onMulticastConnected(instance);
            }
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            DLog.log(TAG, "connect Exception : " + ex.getMessage());
            return false;
        }
    }

    private void connectInternal() {
        DLog.log(TAG, "MulticastClient connectInternal");
        connect(this.address, this.port);
    }

    /**
     * Runs connect on a background thread, in call order with disconnect, so DNS lookup and
     * socket setup stay off the caller's thread;
     * address and port must be set first.
     */
    public void connect() {
        DLog.log(TAG, "MulticastClient connect");
        worker.execute(new Runnable() {
            @Override
            public void run() {
                connect(address, port);
            }
        });
    }

    /**
     * The socket is closed before the interrupt because closing is what unblocks a pending
     * receive.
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
        if(receiveThread != null) {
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
        DLog.log(TAG, "MulticastClient disconnect identifier : " + this.identifier);
        // This is read on the caller's thread before the queued teardown runs, and the method
        // returns true without waiting for it.
        final boolean bRetry = isConnected();
        worker.execute(new Runnable() {
            @Override
            public void run() {
                disconnectSocket(false, bRetry);
            }
        });
        return true;
    }

    /**
     * One 4096-byte buffer is reused for every packet, so the array handed to the delegate is
     * overwritten by the next receive and must be copied if kept. Longer datagrams are cut to 4096
     * bytes. A closed socket makes receive throw, which ends the loop in the empty catch.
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
                        delegate.onMulticastDataReceived(instance, packet.getData(), packet.getLength());
                }
                disconnectInternal();
            } catch (Exception exception) {

            }

            DLog.log(TAG, "MulticastClient runnable end");
        }
    };
}
