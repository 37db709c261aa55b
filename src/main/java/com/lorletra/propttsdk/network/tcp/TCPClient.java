/*
 * Maintains one client TCP connection, plain or TLS, to a server and turns it into delegate
 * callbacks. connect() starts a background attempt that opens the socket and retries once on
 * failure, with TLS handshake failures getting their own retry. It then starts three threads: one
 * reads bytes and forwards them to PTTSocketDelegate.onTCPDataReceived, one drains the sendPackets
 * queue filled by appendPacket, and one closes the connection when a write stays in progress for 3
 * s. The threads share the socket, the streams and the isSending/startSendTime pair, and signal
 * each other through the monitors of the Thread objects themselves. disconnect() and the error
 * paths all lead to disconnectInternal, which closes everything and empties the queue.
 */
package com.lorletra.propttsdk.network.tcp;

import android.content.Context;

import com.lorletra.propttsdk.core.PTTController;
import com.lorletra.propttsdk.utils.DLog;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedDeque;

import javax.net.SocketFactory;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

public class TCPClient {

    static final String TAG = "TCPClient";
    public static final int ERROR_CONNECT = -1; //접속에러
    public static final int ERROR_READ = -2; //읽기에러
    public static final int ERROR_WRITE = -3; //쓰기에러


    //--- TCP/SOCKET 송수신시  처리 프로세스 시작---//
    private boolean useBlocking = true; // 블록킹 사용여부    false : 논블록킹, true : 블록킹


    /**
     * Worker threads for the current connection; connect replaces them, and these Thread objects
     * also serve as the monitors that sendPacket, appendPacket and the timeout loop wait on and
     * notify.
     */
    private Thread receiveThread;
    private Thread sendThread;
    private Thread sendTimeoutThread;

    /**
     * 102400 bytes; the largest chunk one read can hand to the delegate.
     */
    private final int RECEIVED_BUFFER_SIZE = (1024 * 100); //수신버퍼사이즈

    public boolean useSSL = true; //SSL 사용여부
    public String address; //접속할서버 IP

    public int port; //접속할서버 PORT
    /**
     * Milliseconds passed to Socket.connect by connect() and by retries.
     */
    public int connectionTimeout = 3000; //접속타이머

    /**
     * Milliseconds used as SO_TIMEOUT on plain sockets; 0 lets reads wait forever. setReadTimeout
     * takes seconds instead.
     */
    public int readTimeout = 0; //읽기타이머


    private SSLSocket _sslSocket;
    private Socket _sSocket = null;
    /**
     * hashCode of the current socket, used only to tie log lines from connect, read, send and
     * disconnect to one connection.
     */
    private int _nSocketId = 0;
    private DataOutputStream _dos = null; // 센드처리
    private DataInputStream _dis = null; //리시브처리
    private PTTSocketDelegate delegate = null;
    /**
     * Always this; the inner runnables pass it to the delegate so callbacks identify the client.
     */
    private TCPClient instance = null;
    private boolean isNeedToError = false;

    /**
     * Outgoing packets in FIFO order: appendPacket adds at the tail and sendPacket writes the head
     * before removing it. connect() and disconnectInternal empty it.
     */
    private Deque<byte[]> sendPackets = new ConcurrentLinkedDeque<>();




    /**
     * Used by both receive paths and handed directly to onTCPDataReceived; the next read
     * overwrites it, so the delegate must copy what it keeps before returning.
     */
    private byte[] receiveBuffer = new byte[RECEIVED_BUFFER_SIZE];

    private String identifier = "";

    /**
     * PEM root certificate that becomes the only trusted anchor when connect runs with useRootCA;
     * setRootCACertificate replaces it before connecting.
     */
    private String rootCACertificate = "-----BEGIN CERTIFICATE-----\n" +
            "MIIDhzCCAm8CCQDrL3ZM0widljANBgkqhkiG9w0BAQsFADCBhzELMAkGA1UEBhMC\n" +
            "S1IxDjAMBgNVBAgMBVNlb3VsMQ4wDAYDVQQHDAVTZW91bDESMBAGA1UECgwJSU1Q\n" +
            "VFQgSW5jMQ4wDAYDVQQLDAVTYWxlczEXMBUGA1UEAwwOUHJvUFRUMiBSb290Q0Ex\n" +
            "GzAZBgkqhkiG9w0BCQEWDGNzQGltcHR0LmNvbTAgFw0yMDA4MTMwNDM3MzRaGA8y\n" +
            "MTIwMDcyMDA0MzczNFowgYAxCzAJBgNVBAYTAktSMQ4wDAYDVQQIDAVTZW91bDEO\n" +
            "MAwGA1UEBwwFU2VvdWwxEjAQBgNVBAoMCUlNUFRUIEluYzEOMAwGA1UECwwFU2Fs\n" +
            "ZXMxEDAOBgNVBAMMB1Byb1BUVDIxGzAZBgkqhkiG9w0BCQEWDGNzQGltcHR0LmNv\n" +
            "bTCCASIwDQYJKoZIhvcNAQEBBQADggEPADCCAQoCggEBALK5J6xauxSf1gFw4MmV\n" +
            "eT1Nbt8JphzrC1SR+fLUiqjP4Y73jhwK6w+F3OjzeOPe+ADdcXn9r1Wv4tgpjbQq\n" +
            "wS9RwpaKSmT7TzDfBa8w7p7ST69EQyqTrJwc2Ad/tB9NnNb26GSfD7jCwvR+J9J8\n" +
            "le9q6MhCutY0NQgXzJIgJhuzfJrx5ODzQskxU3IgRAHzKUXm8GJBkmaRteWHsiIt\n" +
            "+Kc8uHwQ3pcdR9q2cbhQUbFmICmXpzQleXKHtdiJ2Gma2b2SyWGm2qYgnhV1XJW1\n" +
            "AIdlnCulna32pzgrb1Yluo8jeXd8ZZVlWIIVOE7aV8DYgM4RSD1G1E+ZenN5dHdl\n" +
            "QDkCAwEAATANBgkqhkiG9w0BAQsFAAOCAQEAJRyh1O8IoJ1EV27Lxznp8Gwukkz1\n" +
            "mViZsUn/iArjGHF1ELcIzLYd9UKUMMhPkZ1nAOsAtJh0qVhUxsrhUfuS55/Selsf\n" +
            "lVfneV6JuW09jPyDuMgrET7MHhOiuDnJGRjvV8HWydpll7eeBkPIZsvnh+YLBMjx\n" +
            "l0n12cqLN7n+AxMzoMAutDMqZl/uHW6FDQt0H4NKQxtnV9h2cJgUDu+dvWX8mBrA\n" +
            "MD+Ii11QnppaTWN1KYokrpr9gYQbaVR5TSOnbgqqJUjaaOS6D70V8lsRP1Ki9XiY\n" +
            "iNTCwFHWEh9CpPOxHVw5ycH++IcbORrQypRzZDVHOiWfUNByvJVYqvH01A==\n" +
            "-----END CERTIFICATE-----";

    /**
     * When set before the connection drops, the receive thread ends quietly instead of reporting
     * an error; disconnectSocket resets it to false.
     */
    private boolean isRequestedDisconnect = false;

    Runnable sendTimeoutRunnable;
    Runnable sendRunnable;
    Runnable receiveRunnable;

    //논블로킹식 수신용
    private int channelID = 0;
    /**
     * Starts at -1; set to 0 just before error-driven disconnect callbacks so the delegate can
     * read it with getReason.
     */
    private int reason = -1;
    private ByteBuffer receiveBufferNIO;
    private Selector selector = null;
    private SocketChannel sc = null;


    /**
     * Marks that the single allowed connect retry is in progress; cleared on success, on the
     * second failure and in disconnectInternal.
     */
    private boolean isSecondTry = false;


    /**
     * Start time of the current or last write; together with isSending it lets the timeout thread
     * measure how long a write has been blocked.
     */
    private long startSendTime = 0;


    private boolean isSending = false;

    private Object syncObject = new Object();

    private Context context;

    /**
     * Cipher suites applied to the next TLS socket and then cleared, so they last for one
     * connection attempt only.
     */
    private List<String> cipherSuitesList = new ArrayList<String>();

    public int getReason() {
        return reason;
    }

    public void setReason(int reason) {
        this.reason = reason;
    }

    public boolean isRequestedDisconnect() {
        return isRequestedDisconnect;
    }

    public void setIsRequestedDisconnect(boolean flag) {
        isRequestedDisconnect = flag;
    }

    public void setDelegate(PTTSocketDelegate delegateParam) {
        this.delegate = delegateParam;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getIdentifier() {
        return this.identifier;
    }

    public boolean isUseBlocking() {
        return useBlocking;
    }

    public void setUseBlocking(boolean useBlocking) {
        this.useBlocking = useBlocking;

        if (this.useBlocking == false) {
            receiveBufferNIO = ByteBuffer.allocate(RECEIVED_BUFFER_SIZE);
        }

    }

    public int getChannelID() {
        return this.channelID;
    }

    public void setChannelID(int channelID) {
        this.channelID = channelID;
    }

    public void setRootCACertificate(String crt) {
        this.rootCACertificate = crt;
    }

    public String getRootCACertificate() {
        return this.rootCACertificate;
    }

    /**
     * Becomes false once disconnectInternal nulls the socket; Socket.isConnected alone keeps
     * returning true after close.
     */
    public boolean isConnected() {
        if (_sSocket != null) {
            return _sSocket.isConnected();
        }
        return false;
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    /**
     * Takes seconds and stores milliseconds: 5 becomes 5000. Applies at once to a connected socket
     * and to later connects, which read the field.
     */
    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout * 1000;

        if (_sSocket != null && _sSocket.isConnected()) {
            try {
                _sSocket.setSoTimeout(this.readTimeout);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        DLog.log(TAG, "setReadTimeout readTimeout : " + this.readTimeout);
    }



    public TCPClient(Context context) {
        this.context = context;

        //인스턴스 생성
        instance = this;
        // useBlocking still holds its initializer here, so this buffer is normally allocated later
        // by setUseBlocking(false).
        if(useBlocking == false) {
            //NIO 생성
            receiveBufferNIO = ByteBuffer.allocate(RECEIVED_BUFFER_SIZE);
        }

        // sendTimeOut
        sendTimeoutRunnable = new Runnable() {
            @Override
            public void run() {
                while (sendTimeoutThread!=null && !sendTimeoutThread.isInterrupted()) {

                    synchronized (sendTimeoutThread) {
                        try {
                            // Bounded wait: sendPacket's notifyAll ends it early when a new write
                            // starts, and an interrupt ends the thread through the break.
                            sendTimeoutThread.wait(3000);
                        } catch (Exception e) {
                            e.printStackTrace();
                            break;
                        }
                    }

                    DLog.log(TAG, "sendTimeoutThread is running...");

                    long currentSendTimeMillis = System.currentTimeMillis();

                    // Example: a write began at t=10000 and is still blocked at t=13200; the
                    // difference 3200 is at least 3000, so the connection is torn down.
                    if (isSending && (currentSendTimeMillis - startSendTime >= 3000)) { // 3초

                        DLog.log(TAG, "sendTimeoutThread Timeout elapsed : " + (currentSendTimeMillis - startSendTime));

                        reason = 0;

                        PTTController.getInstance().writeLog("NET",
                                "sendTimeoutRunnable,," + _nSocketId + ":" + 3000 + ",timeout");

                        // isConnected is read before disconnectSocket nulls the socket, so the
                        // delegate is told only if a connection existed.
                        disconnectSocket(true, isConnected());
                    } else {

                        // No stuck write: park until sendPacket signals the next write, then pause
                        // a second. A write that starts at t=0 is therefore next examined around
                        // t=4000, unless another signal cuts the 3 s wait short.
                        synchronized (sendTimeoutThread) {
                            try {
                                sendTimeoutThread.wait();
                            } catch (Exception e) {
                                e.printStackTrace();
                                break;
                            }
                        }

                        try {
                            Thread.sleep(1000);
                        } catch (Exception e) {
                            e.printStackTrace();
                            break;
                        }
                    }

                }
            }
        };

        // Sending Routine
        sendRunnable = new Runnable() {

            @Override
            public void run() {
                try {
                    // Replaces the stream made in connect with a new one on the same socket; any
                    // exception here or in the loop silently ends the thread.
                    _dos = new DataOutputStream(_sSocket.getOutputStream());

                    // The loop exits once connect or disconnect installs a different sendThread or
                    // interrupts this one.
                    while (sendThread == Thread.currentThread() && !Thread.currentThread().isInterrupted()) {
                        sendPacket();
                    }
                } catch (Exception e) {

                }
            }
        };

        // Receiving Routine
        receiveRunnable = new Runnable() {

            @Override
            public void run() {
                try {
                    // Rebinds the input stream to the current socket; the blocking loop below
                    // reads through it until EOF, an error or an interrupt.
                    _dis = new DataInputStream(_sSocket.getInputStream());

                    while (receiveThread != null && !receiveThread.isInterrupted()) {
                        if (useBlocking == false) { // NIO

                            // NIO branch: blocks until a registered channel is ready; a zero
                            // result is treated as a failure and ends the thread through the
                            // catch.
                            int optKey = selector.select(); // 블로킹

                            DLog.log(TAG, "selector  select optKey : " + optKey);

                            if (optKey == 0) {
                                throw new Exception("Selector key is 0");
                            }

                            Set keySet = selector.selectedKeys();
                            Iterator i = keySet.iterator();

                            while (i.hasNext()) {
                                SelectionKey key = (SelectionKey)i.next();
                                DLog.log(TAG, "selector key : " + key);

                                // A pending non-blocking connect is completed here, and only then
                                // is onTCPConnected reported.
                                if (key.isConnectable()) {
                                    SocketChannel sc = (SocketChannel)key.channel();
                                    if (sc.isConnectionPending()) {
                                        sc.finishConnect();
                                    }
                                    DLog.log(TAG, "selector connected!!");
                                    if (delegate != null) {
                                        delegate.onTCPConnected(instance);
                                    }
                                } else if (key.isReadable()) {
                                    read(key);
                                }
                                // Selected keys stay in the set until removed, so each is dropped
                                // after handling to avoid processing it again on the next select.
                                i.remove();
                            }

                        } else {
                            //BLOCKING

                            if (_dis != null) {
                                // Blocks for up to RECEIVED_BUFFER_SIZE bytes, or until SO_TIMEOUT
                                // expires; the timeout throws and is handled as a lost connection.
                                int nReadBytes = _dis.read(receiveBuffer);
                                PTTController.getInstance().writeLog("NET",
                                        "receiveRunnable,_dis.read," + _nSocketId + "," + nReadBytes);
                                if (nReadBytes > 0) {
                                    if (delegate != null) {
                                        delegate.onTCPDataReceived(instance, receiveBuffer, nReadBytes);
                                    }
                                } else {
                                    // A non-positive count here means the peer closed the stream.
                                    // Unless a disconnect was requested this becomes an error
                                    // through the catch; otherwise the loop just ends.
                                    DLog.log(TAG, "read fail : " + nReadBytes + " isRequestedDisconnect : " + isRequestedDisconnect + " getIdentifier() : " + getIdentifier());
                                    if (isRequestedDisconnect == false) {
                                        throw new Exception("Read fail : " + nReadBytes);
                                    } else {
                                        break;
                                    }
                                }
                            } else {
                                break;
                            }
                        }

                    }

                    // Normal loop exit, such as a requested disconnect or a null _dis: close
                    // everything without telling the delegate.
                    disconnectInternal();
                } catch (Exception e) {
                    String msg = e.getMessage();
                    // Rewrites this platform socket message before logging; most catches in this
                    // class do the same substitution.
                    if (msg != null && msg.startsWith("Software caused connection abort")) {
                        msg = msg.replace("Software caused connection abort", "Network pipe");
                    }
                    PTTController.getInstance().writeLog("NET",
                            "receiveRunnable,," + _nSocketId + "," + msg);

                    // Errors after a requested disconnect are expected, because closing the socket
                    // makes the blocked read throw, so they are only logged.
                    if (isRequestedDisconnect == false) { // 접속해제를 요청하지 않았을때

                        e.printStackTrace();
                        disconnectInternal();

                        if (delegate != null) {

                            // An interrupt is reported with needToError false and leaves reason
                            // unchanged; any other failure reports an error with reason 0.
                            if (!(e instanceof InterruptedException)) {
                                reason = 0;
                                delegate.onTCPDisConnected(instance, true);
                            } else {
                                delegate.onTCPDisConnected(instance, false);
                            }
                        }
                    }
                }

            }
        };
    }

    /**
     * Handles one readable NIO key. clear() resets the position to 0, so the bytes read land at
     * the start of the backing array and are copied into receiveBuffer for the delegate. A result
     * of 0 still calls the delegate with length 0. A result of 0 or -1 closes the channel and
     * cancels the key; the exception thrown then is caught by the second catch below and only
     * logged, so the receive loop does not see it.
     */
    private void read(SelectionKey key) throws Exception {

        SocketChannel sc = (SocketChannel) key.channel();
        int read = 0;
        try {
            receiveBufferNIO.clear();

            read = sc.read(receiveBufferNIO);

            PTTController.getInstance().writeLog("NET",
                    "read,sc.read," + _nSocketId + "," + read);


            DLog.log(TAG, "NIO read : " + read +" receiveBufferNIO p : " + receiveBufferNIO.position()
            + " receiveBufferNIO limit : " + receiveBufferNIO.limit() + " receiveBufferNIO cap : " + receiveBufferNIO.capacity());

            if (read != -1) {
                // Example: read = 512 copies array bytes 0 to 511; -1 is skipped because it is not
                // a length.
                System.arraycopy(receiveBufferNIO.array(), 0, receiveBuffer, 0, read);

                if (delegate != null) {
                    delegate.onTCPDataReceived(instance, receiveBuffer, read);
                }
            }

            if (read <= 0) {
                key.channel().close();
                key.cancel();
                DLog.log(TAG, "NIO read fail : " + read + " isRequestedDisconnect : " + isRequestedDisconnect + " getIdentifier() : " + getIdentifier());
                if (isRequestedDisconnect == false) {
                    throw new Exception("Read fail : " + read);
                }
            }
        } catch (IOException e) {
            PTTController.getInstance().writeLog("NET",
                    "read,," + _nSocketId + "," + e.getMessage());
            try {
                sc.close();
            } catch (IOException ignored) {
            }

        } catch (Exception e) {
            PTTController.getInstance().writeLog("NET",
                    "read,," + _nSocketId + "," + e.getMessage());

        }

    }

    /**
     * Set once a TLS handshake failure has triggered its dedicated retry, so a second handshake
     * failure falls through to the generic isSecondTry handling; reset by plain-socket failures
     * and by disconnectSocket.
     */
    private boolean _isHandShakeFailed = false;




    /**
     * Opens the socket and starts the worker threads. It is synchronized and is re-entered on the
     * same thread by connectInternal for retries. A false return after a retry says nothing about
     * the retry's outcome, which reaches the delegate through onTCPConnected or onTCPDisConnected.
     * useRootCA chooses between the embedded root certificate and the platform's default trust.
     */
    private synchronized boolean connect(String addressParam, int portParam, boolean useSSLParam,
                                         int connectionTimeoutParam, int readTimeoutParam, boolean useRootCA) {

        DLog.log(TAG, "connect address : " + addressParam + " port : " + portParam + " useSSL : " + useSSLParam
                + " connectionTimeout : " + connectionTimeoutParam + " readTimeout : " + readTimeoutParam + " receiveThread : " + receiveThread);

        // Stored so connectInternal can retry against the same server.
        this.address = addressParam;
        this.port = portParam;

        if (!useSSLParam) {
            try {
                InetSocketAddress socketAddress = new InetSocketAddress(address, port);

                // NO SSL
                if (useBlocking) {
                    _sSocket = new Socket();
                    // The hash only labels log lines for this socket.
                    _nSocketId = _sSocket.hashCode();
                    _sSocket.connect(socketAddress, connectionTimeoutParam);
                    // Disables Nagle's algorithm so small packets go out immediately.
                    _sSocket.setTcpNoDelay(true);
                    _sSocket.setSoTimeout(readTimeoutParam);
                    // Close blocks for up to 3 seconds while unsent data is flushed.
                    _sSocket.setSoLinger(true,3);

                    if (_sSocket.isConnected()!=true) {

                        PTTController.getInstance().writeLog("SYS", "connect,," + _nSocketId + ":" + addressParam + ":" + portParam
                                + "," + "failure2");

                        return false;
                    }

                    OutputStream os = _sSocket.getOutputStream();
                    _dos = new DataOutputStream(os);

                    InputStream is = _sSocket.getInputStream();
                    _dis = new DataInputStream(is);

                    // Old workers are interrupted and given up to 100 ms to exit before new ones
                    // start; the old send loop also stops because sendThread no longer refers to
                    // it.
                    if (receiveThread != null) {
                        receiveThread.interrupt();
                        try {
                            receiveThread.join(100);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    receiveThread = new Thread(receiveRunnable);
                    receiveThread.start();

                    if (sendThread != null) {
                        sendThread.interrupt();
                        try {
                            sendThread.join(100);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    sendThread = new Thread(sendRunnable);
                    sendThread.start();

                    if (sendTimeoutThread != null) {
                        sendTimeoutThread.interrupt();
                        try {
                            sendTimeoutThread.join(100);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    sendTimeoutThread = new Thread(sendTimeoutRunnable);
                    sendTimeoutThread.start();

                    // Success ends any retry sequence, so the next failure gets a fresh retry.
                    this.isSecondTry = false;

                    DLog.log(TAG, "socket Connected  _dos : " + _dos);

                    if (delegate != null) {
                        delegate.onTCPConnected(instance);
                    }
                }


                PTTController.getInstance().writeLog("SYS", "connect,," + _nSocketId + ":" + addressParam + ":" + portParam
                        + "," + "success");


                return true;// 성공시

            } catch (Exception e) {
                e.printStackTrace();
                String msg = e.getMessage();
                if (msg.startsWith("Software caused connection abort")) {
                    msg = msg.replace("Software caused connection abort", "Network pipe");
                }
                PTTController.getInstance().writeLog("SYS", "connect,," + _nSocketId + ":" + addressParam + ":" + portParam
                        + "," + msg);


                DLog.log(TAG, "connect Exception : " + e.getMessage());


                // A plain-socket failure clears the TLS handshake marker.
                _isHandShakeFailed = false;
                // First failure: retry once on this thread with the same settings. Example: a
                // refused connect sets isSecondTry and re-enters connect; if that also fails, this
                // branch sees true, resets it and reports onTCPDisConnected(true) with reason 0.
                if (isSecondTry == false) {

                    isSecondTry = true;
                    connectInternal(false);

                    return false;

                } else {
                    isSecondTry = false;

                    if (delegate != null) {
                        reason = 0;
                        delegate.onTCPDisConnected(instance, true);
                    }
                }
            }
        } else {
            try {
                SSLContext sslContext = null;

                try {
                    // Asks for TLS 1.2 and falls back to the generic TLS protocol if that name is
                    // unavailable.
                    sslContext = SSLContext.getInstance("TLSv1.2");
                    if (sslContext == null) sslContext = SSLContext.getInstance("TLS");
                } catch (Exception e) {
                    sslContext = SSLContext.getInstance("TLS");
                }

                // With useRootCA the trust store holds only this one certificate, so servers whose
                // chain does not lead to it fail the handshake.
                if (useRootCA && !rootCACertificate.isEmpty()) {
                    InputStream caInput = new ByteArrayInputStream(rootCACertificate.getBytes());
                    CertificateFactory cf = CertificateFactory.getInstance("X.509");
                    X509Certificate ca = (X509Certificate) cf.generateCertificate(caInput);
                    String keyStoreType = KeyStore.getDefaultType();
                    KeyStore keyStore = KeyStore.getInstance(keyStoreType);

                    // load(null, null) creates an empty store to receive the entry.
                    keyStore.load(null, null);

                    keyStore.setCertificateEntry("ca", ca);
                    // 루트 인증서를 신뢰하는 TrustManager 생성하기
                    String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
                    TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
                    tmf.init(keyStore);

                    sslContext.init(null, tmf.getTrustManagers(), null);
                } else {
                    // Null managers select the platform's default key and trust managers.
                    sslContext.init(null, null, null);
                }

                SocketFactory sslSocketFactory = sslContext.getSocketFactory();

                InetSocketAddress socketAddress = new InetSocketAddress(address, port);

                // Created unconnected so connect can apply connectionTimeoutParam.
                _sSocket = (SSLSocket) sslSocketFactory.createSocket();
                _nSocketId = _sSocket.hashCode();

                DLog.log(TAG, "socketAddress : "+ socketAddress + " useBlocking : "+ useBlocking);
                if (useBlocking == true) {
                    // 블록킹
                    if (receiveThread != null) {
                        receiveThread.interrupt();
                        try {
                            receiveThread.join(100);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    _sslSocket = (SSLSocket) _sSocket;
                    if(cipherSuitesList.size() != 0) {
                        ((SSLSocket) _sSocket).setEnabledCipherSuites(cipherSuitesList.toArray(new String[cipherSuitesList.size()]));
                        cipherSuitesList.clear();
                    }
                    DLog.log(TAG, "before _sSocket.connect connectionTimeout : "+ connectionTimeoutParam);
                    _sSocket.connect(socketAddress, connectionTimeoutParam);
                    DLog.log(TAG, "after _sSocket.connect _sSocket.isConnected() : "+_sSocket.isConnected() + " isClosed : "+_sSocket.isClosed());
                    if (_sSocket.isConnected() != true) {

                        PTTController.getInstance().writeLog("SYS", "connect,," + _nSocketId + ":" + addressParam + ":" + portParam
                                + "," + "failure1");

                        return false;
                    }
                    ((SSLSocket) _sSocket).startHandshake();
                    // SSLSocket does not check the host name itself, so after the explicit
                    // handshake the session is checked against address with the default HTTPS
                    // verifier. A mismatch closes the socket and reaches the catch as a
                    // non-handshake failure.
                    if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(address, _sslSocket.getSession())) {
                        _sSocket.close();
                        throw new SSLPeerUnverifiedException("Hostname not verified : " + address);
                    }

                    _sSocket.getInputStream();
                    // Unlike the plain branch, the old receive thread was stopped before the
                    // handshake, and the new one starts only after verification.
                    receiveThread = new Thread(receiveRunnable);
                    receiveThread.start();

                    if (sendThread != null) {
                        sendThread.interrupt();
                        try {
                            sendThread.join(100);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    sendThread = new Thread(sendRunnable);
                    sendThread.start();

                    sendTimeoutThread = new Thread(sendTimeoutRunnable);
                    sendTimeoutThread.start();

                    this.isSecondTry = false;

                    if (delegate != null) {
                        delegate.onTCPConnected(instance);
                    }
                }

                PTTController.getInstance().writeLog("SYS", "connect,," + _nSocketId + ":" + addressParam + ":" + portParam
                        + "," + "success");

                return true;// 성공시
            } catch (Exception e) {
                e.printStackTrace();
                String msg = e.getMessage();
                if (msg.startsWith("Software caused connection abort")) {
                    msg = msg.replace("Software caused connection abort", "Network pipe");
                }
                PTTController.getInstance().writeLog("SYS", "connect,," + _nSocketId + ":" + addressParam + ":" + portParam
                        + "," + msg);


                DLog.log(TAG, "connect Exception : " + e.getMessage());

                // Handshake failures get one dedicated retry. Example: the first attempt from
                // connect() runs without the root certificate; if the platform rejects the chain,
                // the message names CertPathValidatorException and the retry passes useRootCA
                // true. Any other handshake failure retries with the same trust choice.
                if (e instanceof SSLHandshakeException && !_isHandShakeFailed) {
                    if (e.getMessage().indexOf("java.security.cert.CertPathValidatorException") >= 0)
                    {
                        _isHandShakeFailed = true;
                        connectInternal(true);
                    }
                    else {
                        // 기본 암호군으로 재시도
                        String[] suites = _sslSocket.getSupportedCipherSuites();
                        for (int i = 0; i < suites.length; i++) {
                            if (suites[i].contains("SSL_RSA_WITH_RC4_128_SHA")) {
                                DLog.log(TAG, "supportedCipherSuites[i] : " + suites[i]);

                                break;
                            }
                        }
                        _isHandShakeFailed = true;
                        connectInternal(useRootCA);
                    }

                    return false;
                } else {
                    // Other failures, and handshake failures after the dedicated retry, use the
                    // single generic retry as in the plain branch.
                    _isHandShakeFailed = false;
                    if (isSecondTry == false) {
                        isSecondTry = true;
                        connectInternal(useRootCA);

                        return false;
                    } else {
                        isSecondTry = false;

                        if (delegate != null) {
                            reason = 0;
                            delegate.onTCPDisConnected(instance, true);
                        }
                    }
                }
            }
        }
        // Reached only after a retry sequence has failed twice and the failure has been reported
        // to any delegate.
        return false;
    }

    /**
     * Retries reuse the stored address, port, useSSL and timeouts, so any changes made to those
     * public fields in the meantime apply to the retry.
     */
    private void connectInternal(boolean useRootCA){
        connect(address, port, useSSL, connectionTimeout, readTimeout, useRootCA);
    }

    /**
     * Empties the queue, so packets appended before this call are never sent. It then connects on
     * a new thread without the root certificate; TLS turns to it only after a certificate-path
     * failure.
     */
    public void connect() {

        sendPackets.clear();
        new Thread(new Runnable() {

            @Override
            public void run() {
                connect(address, port, useSSL, connectionTimeout, readTimeout, false);
            }
        }).start();
    }

    /**
     * Closes the streams, the NIO channel and the socket, drops the references, empties the queue
     * and stops the send and timeout threads. The receive thread is not stopped here: closing the
     * socket makes its blocked read fail, and that thread also calls this method on its own exit
     * paths. Synchronized so that calls from the receive, send and timeout threads do not
     * interleave.
     */
    private synchronized void disconnectInternal() { // Blocking Mode

        try {
            if (_dos!=null) {
                _dos.close();
            }
            if (_dis!=null) {
                _dis.close();
            }

            if (sc!=null){
                sc.close();
            }

            if (_sSocket != null) {
                _sSocket.close();
            }

            PTTController.getInstance().writeLog("NET",
                    "disconnectInternal,," + _nSocketId + "," + "success");

        } catch (Exception e) {
            e.printStackTrace();

            String msg = e.getMessage();
            if (msg.startsWith("Software caused connection abort")) {
                msg = msg.replace("Software caused connection abort", "Network pipe");
            }
            PTTController.getInstance().writeLog("NET",
                    "disconnectInternal,," + _nSocketId + "," + msg);
        }
        // Nulled even after a close failure, so isConnected reports false and later calls skip the
        // closed objects.
        _dos = null;
        _dis = null;
        _sSocket = null;

        sendPackets.clear();

        // A later connect starts with a fresh retry allowance.
        isSecondTry = false;

        if (sendThread != null) {
            sendThread.interrupt();
            try {
                sendThread.join(100);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        sendThread = null;

        if (sendTimeoutThread != null) {
            sendTimeoutThread.interrupt();
            try {
                sendTimeoutThread.join(100);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        sendTimeoutThread = null;

    }


    /**
     * Full teardown used by disconnect and the send watchdog. After disconnectInternal it also
     * stops the receive thread and wakes any waits on the thread monitors before interrupting. It
     * calls onTCPDisConnected(needToError) only when hasPreviousCon is true, then clears
     * isRequestedDisconnect and the handshake marker for the next connection.
     */
    private void disconnectSocket(final boolean needToError, final boolean hasPreviousCon) {

        disconnectInternal();

        if (receiveThread != null) {
            receiveThread.interrupt();
            try {
                if (receiveThread != null && receiveThread.isAlive()) {
                    receiveThread.join(100);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            receiveThread = null;
        }

        if (sendThread != null) {
            // notifyAll needs the monitor; waking the waiter first lets it see the interrupt and
            // leave its loop.
            synchronized (sendThread) {
                sendThread.notifyAll();
            }

            sendThread.interrupt();

            try {
                if (sendThread != null && sendThread.isAlive()) {
                    sendThread.join(100);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            sendThread = null;
        }

        if (sendTimeoutThread != null) {
            synchronized (sendTimeoutThread) {
                sendTimeoutThread.notifyAll();
            }

            sendTimeoutThread.interrupt();

            try {
                if (sendTimeoutThread != null && sendTimeoutThread.isAlive()) {
                    sendTimeoutThread.join(100);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            sendTimeoutThread = null;
        }

        if (hasPreviousCon) {
            if (delegate != null) {
                delegate.onTCPDisConnected(instance, needToError);
            }
        }

        isRequestedDisconnect = false;
        _isHandShakeFailed = false;
    }

    /**
     * Captures the connection state before teardown, because disconnectInternal nulls the socket
     * and isConnected would then read false. The close runs on a new thread and this returns true
     * at once. Set isRequestedDisconnect first to keep the receive thread from reporting an error.
     */
    public boolean disconnect() {

        final boolean hasPreviousCon = isConnected();


        new Thread(new Runnable() {

            @Override
            public void run() {
                disconnectSocket(false, hasPreviousCon);
            }
        }).start();

        return true;
    }

    /**
     * Queues without blocking; notifyAll on the sendThread monitor wakes sendPacket if it is
     * waiting on an empty queue. With no send thread the packet just stays queued. Always returns
     * 0.
     */
    public int appendPacket(byte[] packet) {
        sendPackets.add(packet);

        try {
            if (sendThread != null) {
                synchronized (sendThread) {
                    sendThread.notifyAll();
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }

        return 0;
    }

    /**
     * Callbacks arrive on the connect, receive, send or watchdog thread, never on the thread that
     * called connect() or appendPacket.
     */
    public interface PTTSocketDelegate {

        public void onTCPConnected(TCPClient socket);

        public void onTCPDisConnected(TCPClient socket, boolean needToError);

        /**
         * dataBuffer is the shared receiveBuffer; only its first dataLen bytes are new.
         */
        public void onTCPDataReceived(TCPClient socket, byte[] dataBuffer, int dataLen);

        public void onTCPError(TCPClient socket, int errorCode, String errorMsg);

    }

    /**
     * Writes on the caller's thread, bypassing the queue and the send thread. isSending is not
     * set, so the watchdog does not time this write. Failures, including a null stream before
     * connect, are only printed, and 0 is returned either way.
     */
    public int sendPacketDirect(byte[] sendedData) {

        try {
            _dos.write(sendedData);
            _dos.flush(); // 전송

            startSendTime = System.currentTimeMillis(); // Send 할때

            PTTController.getInstance().writeLog("NET",
                    "sendPacket,_dos.write," + _nSocketId + "," + sendedData.length);

        } catch (Exception e) { // 전송실패시
            e.printStackTrace();
        }

        return 0;
    }


    // Blocking Mode 접속시 적용됨
    private int sendPacket() { // 전송

        // One step of the send loop: write the head packet, stop the send and watchdog threads if
        // the socket is gone, or wait on the sendThread monitor when the queue is empty.
        try {
            if (sendPackets.size() > 0) {
                // Peeked rather than polled, so the packet stays queued until its write completes.
                byte[] sendedData = sendPackets.peekFirst();

                if (sendedData!=null) {

                    if (_sSocket!=null && _sSocket.isConnected() && _dos!=null) {

                        // Marks a write in progress and wakes the watchdog, which then checks
                        // whether the write finishes within 3000 ms.
                        startSendTime = System.currentTimeMillis();
                        isSending = true;
                        synchronized (sendTimeoutThread) {
                            sendTimeoutThread.notifyAll();
                        }

                        _dos.write(sendedData);
                        _dos.flush();

                        PTTController.getInstance().writeLog("NET",
                                "sendPacket,_dos.write," + _nSocketId + "," + sendedData.length);

                        isSending = false;

                        // Arrays compare by identity, so this removes exactly the head that was
                        // written.
                        sendPackets.removeFirstOccurrence(sendedData);
                    } else {
                        // Socket gone: interrupting this thread ends the loop in sendRunnable
                        // after this call returns.
                        sendThread.interrupt();
                        synchronized (sendTimeoutThread) {
                            sendTimeoutThread.interrupt();
                        }

                    }
                }

            } else {
                synchronized (sendThread) {
                    // Re-checked under the monitor: appendPacket's notifyAll needs the same lock,
                    // so a packet added after this check still wakes the wait.
                    if (sendPackets.isEmpty())
                        sendThread.wait();
                }
            }
        } catch (Exception e) { // 전송실패시
            e.printStackTrace();

            String msg = e.getMessage();
            if (msg.startsWith("Software caused connection abort")) {
                msg = msg.replace("Software caused connection abort", "Network pipe");
            }

            PTTController.getInstance().writeLog("NET",
                    "sendPacket,," + _nSocketId + "," + msg);

            // An interrupt is the normal way disconnect stops this thread and is not reported; any
            // other failure closes the connection and reports an error with reason 0.
            if (!(e instanceof InterruptedException)) {
                disconnectInternal(); // 접속종료요청

                if (delegate != null) {
                    reason = 0;
                    delegate.onTCPDisConnected(instance, true);
                }
            }
        }

        return 0;
    }

}
