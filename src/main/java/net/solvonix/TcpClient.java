/*
 * A TCP client with optional TLS that connects on a background thread and then runs three worker
 * threads. A receive thread reads into a shared buffer and hands each chunk to the Listener. A
 * send thread drains a FIFO queue of byte arrays, and a watchdog thread resets the connection when
 * one write has been running for 3 seconds or more. Callers set host, port and options, register a
 * Listener, call connectInBackground, enqueue data with queuePacket and stop with disconnect. A
 * failed connect is retried a bounded number of times before onDisconnected reports it, and
 * teardown always goes through disconnectInternal, which shares the object monitor with connect.
 */
package net.solvonix;

import android.content.Context;

import com.lorletra.propttsdk.utils.DLog;

import app.channel.Logger;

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
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;

import javax.net.SocketFactory;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

public class TcpClient {
    /**
     * Size of both receive buffers, so one onData call carries at most 102400 bytes.
     */
    private final int bufferSize = 100 * 1024; 				// 100k byte
    private Context context;
    /**
     * Callbacks run on whichever thread caused the event: the connecting thread, the receive
     * thread, the send thread, the watchdog or the thread started by disconnect. onData receives
     * the reused receiveBuffer, so only the first size bytes are valid and the next read
     * overwrites them; copy them if they must be kept.
     */
    public interface Listener {
        void onConnected(TcpClient sender);
        void onDisconnected(TcpClient sender, boolean retry);
        void onData(TcpClient sender, byte[] data, int size);
    }

    /**
     * Public settings read again by every connect and retry. Both timeouts are in milliseconds and
     * go to Socket.connect and setSoTimeout, where 0 means wait without limit.
     */
    public boolean useSSL					= true;
    public int connectionTimeout 			= 3000;
    public int readTimeout          		= 0;
    public String host;
    public int port;
    private boolean useBlocking = true;

    private Socket socket 					= null;
    private SSLSocket sslSocket;
    /**
     * Set to the socket's hashCode before connecting, so every log line of one socket, including
     * its failure lines, carries the same tag.
     */
    private int identifierCode 				= 0;
    private DataOutputStream dataOut 		= null;
    private DataInputStream dataIn 			= null;
    private Listener listener 				= null;
    /**
     * Lets the anonymous Runnables below pass the client itself to the Listener.
     */
    private TcpClient self 					= null;

    private boolean connectPending 			= false;
    /**
     * Guards changes to sendQueue. The send thread peeks a packet and removes it only after write
     * and flush return, so the head of the queue is always the packet being written.
     */
    private final Object queueLock 			= new Object();
    private Deque sendQueue 				= new ArrayDeque();
    /**
     * Reused for every read, on both the blocking and the selector path.
     */
    private byte[] receiveBuffer 			= new byte[bufferSize];
    private String identity 				= "";
    /**
     * PEM CA certificate that becomes the only trust anchor when a TLS connect runs with
     * useCaCertificate true. An empty string makes that connect use the platform's default trust
     * instead.
     */
    private String caCertificate 			= "-----BEGIN CERTIFICATE-----\n" +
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
     * When true, end of stream on the receive thread ends quietly with no read-failure callback.
     * connect and resetConnection set it back to false.
     */
    private boolean requestedDisconnect 	= false;
    private int channelID = 0;
    /**
     * -1 means no error has been recorded, and connect resets it to that value. The send, receive
     * and watchdog failure paths raise it to 0 only while it is still negative, so a code set
     * earlier through setErrorCode survives them. The final connect failure sets 0 outright.
     */
    private int errorCode 					= -1;

    private ByteBuffer nioBuffer;
    private Selector selector 				= null;
    private SocketChannel selectableChannel = null;

    /**
     * True while the single automatic reconnect after an ordinary failure is running. A failure
     * that occurs while it is set reports onDisconnected instead of retrying again.
     */
    private boolean retrying 				= false;

    /**
     * lastSendTime is stamped just before each queued write and is compared with the current time
     * by the watchdog while sending is true.
     */
    private Thread sendTimeoutThread;
    private long lastSendTime				= 0;

    private Thread receiveThread;
    private Thread sendThread;

    /**
     * True only for the span of one write and flush in writeNextPacket. The watchdog uses it to
     * tell a stuck write from an idle queue.
     */
    private boolean sending 				= false;
    private Object writeLock 				= new Object();
    /**
     * If non-empty when a TLS connect starts, these suites are applied to that socket and the list
     * is then cleared, so they affect a single attempt only.
     */
    private List enabledCipherSuites 		= new ArrayList();
    /**
     * Set after an SSLHandshakeException triggers a retry, so that a second handshake failure
     * takes the ordinary retry path. Non-handshake failures and resetConnection clear it.
     */
    private boolean rc4Fallback				= false;

    public TcpClient(Context context) {
        this.context = context;
        self = this;

        // The NIO buffer exists only for the selector path, which useBlocking, fixed true at field
        // initialisation, would have to enable.
        if( !useBlocking )
            nioBuffer = ByteBuffer.allocate(bufferSize);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }
    public void setRequestedDisconnect( boolean r ) { this.requestedDisconnect = r; }
    public void setErrorCode( int e ) { this.errorCode = e; }
    public int getChannelID() { return channelID; }
    public String getIdentifier() { return identity; }
    public int getErrorCode() { return this.errorCode; }
    public String getCaCertificate() { return caCertificate; }

    /**
     * Socket.isConnected stays true once a connection was made, even after close, so this turns
     * false only when disconnectInternal sets socket to null.
     */
    public boolean isConnected() {
        if( socket != null )
            return socket.isConnected();
        else
            return false;
    }

    public boolean isRequestedDisconnect() {
        return this.requestedDisconnect;
    }

    /**
     * Holds the same monitor as the body of connect, so a teardown cannot interleave with a
     * connect in progress. Close failures are only logged, and the fields are cleared anyway. It
     * does not stop the receive thread; closing the socket ends that thread's blocking read.
     */
    private synchronized void disconnectInternal() {
        try {
            if (dataOut != null) dataOut.close();
            if (dataIn != null) dataIn.close();

            if( selectableChannel != null )
                selectableChannel.close();

            if (socket != null) socket.close();
            Logger.getInstance().log("NET", "disconnectInternal,,"+identifierCode+",success");
        } catch (Exception e) {
            e.printStackTrace();
            String msg = e.getMessage();
            // Rewrites only the logged text of the exception message.
            if( msg.startsWith("Software caused connection abort") )
                msg = msg.replace("Software caused connection abort", "Network pipe");
            Logger.getInstance().log("NET", "disconnectInternal,,"+identifierCode+","+msg);
        }

        dataOut = null;
        dataIn = null;
        socket = null;

        // Queued packets are dropped on every teardown, so nothing queued for the old connection
        // is sent on a later one.
        synchronized( queueLock ) {
            sendQueue.clear();
        }
        retrying = false;

        // The join waits at most 100 ms, so the thread may still be alive afterwards. Its loop
        // still ends because sendTask runs only while the sendThread field refers to it, and that
        // field is nulled next.
        if( sendThread != null ) {
            sendThread.interrupt();
            try {
                sendThread.join(100);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        sendThread = null;

        if( sendTimeoutThread != null ) {
            sendTimeoutThread.interrupt();
            try {
                sendTimeoutThread.join(100);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        sendTimeoutThread = null;
    }

    public void setIdentifier( String id ) {
        this.identity = id;
    }

    public void setCaCertificate( String c ) {
        this.caCertificate = c;
    }

    public void setChannelID( int id ) {
        channelID = id;
    }

    /**
     * Takes seconds and stores milliseconds: setReadTimeout(5) stores 5000, and 0 disables the
     * timeout. The value applies at once to a live socket and to every later connect.
     */
    public void setReadTimeout(int timeout){
        readTimeout = timeout*1000;
        if ( socket != null && socket.isConnected() ) {
            try {
                socket.setSoTimeout(readTimeout);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        DLog.log("TCPClient", "setReadTimeout readTimeout : " + readTimeout);
    }

    /**
     * Selector-path counterpart of the blocking read loop. A positive read is copied into
     * receiveBuffer and delivered. A result of 0 or -1 closes the channel and cancels the key. The
     * "Read fail" exception thrown when the disconnect was not requested is caught below and only
     * logged, so no callback fires from here.
     */
    private void readChannel(SelectionKey key) {

        SocketChannel sc = (SocketChannel)key.channel();
        try {
            nioBuffer.clear();
            int read = sc.read(nioBuffer);
            Logger.getInstance().log("NET", "read,sc.read,"+identifierCode+","+read);

            DLog.log("TCPClient", "NIO read : " + read + " receiveBufferNIO p : " + nioBuffer.position() + " receiveBufferNIO limit : " + nioBuffer.limit() + " receiveBufferNIO cap : " + nioBuffer.capacity());

            if (read != -1) {
                System.arraycopy(nioBuffer.array(), 0, receiveBuffer, 0, read);
                if (listener != null) {
                    listener.onData(self, receiveBuffer, read);
                }
            }

            // Only a positive count keeps the channel open. A zero-byte read is handled like end
            // of stream.
            if( read > 0 ) {
                // continue
            }
            else {
                key.channel().close();
                key.cancel();

                DLog.log("TCPClient", "NIO read fail : " + read + " isRequestedDisconnect : " + requestedDisconnect + " getIdentifier() : " + getIdentifier());

                if( !requestedDisconnect )
                    throw new Exception("Read fail : " + read);
            }
        }
        catch (IOException ie) {
            String msg = ie.getMessage();
            Logger.getInstance().log("NET", "read,,"+identifierCode+","+msg);
            try {
                sc.close();
            } catch (IOException e) {
            }
        }
        catch (Exception e) {
            String msg = e.getMessage();
            Logger.getInstance().log("NET", "read,,"+identifierCode+","+msg);
        }
    }

    /**
     * Records the connection state before the teardown thread starts. The Listener then gets
     * onDisconnected with retry false only if a socket existed. It returns true in every case,
     * before the teardown has run.
     */
    public boolean disconnect()
    {
        final boolean wasConnected = isConnected();

        new Thread(new Runnable() {
            public void run() {
                resetConnection(false, wasConnected);
            }
        }).start();

        return true;
    }

    /**
     * Writes on the caller's thread, bypassing the queue and the watchdog's sending flag. Any
     * failure, including a call made with no open stream, is caught and printed, and 0 is returned
     * in every case.
     */
    public int sendImmediate( byte[] data ) {
        try {
            dataOut.write(data);
            dataOut.flush();

            lastSendTime = System.currentTimeMillis();
            Logger.getInstance().log("NET", "sendPacket,_dos.write,"+identifierCode+","+data.length);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * One step of the send loop. It writes the head packet if the queue holds one, or blocks until
     * queuePacket or resetConnection notifies the send thread's monitor. It always returns 0 and
     * reports failures through the Listener.
     */
    private int writeNextPacket() {
        try {
            if( sendQueue.size() > 0 ) {
                byte[] data = null;

                // Only a peek: the packet stays queued until its write has succeeded.
                synchronized( queueLock ) {
                    data = (byte[])sendQueue.getFirst();
                }

                if( data != null ) {

                    // The socket is checked on each step because teardown can null these fields
                    // from another thread at any time.
                    if( socket != null && socket.isConnected() && dataOut != null ) {

                        // The timestamp, the flag and the watchdog wake-up all happen before the
                        // write. That way, a write that blocks inside write or flush is still
                        // timed from its start.
                        lastSendTime = System.currentTimeMillis();
                        sending = true;
                        synchronized (sendTimeoutThread) {
                            sendTimeoutThread.notifyAll();
                        }
                        dataOut.write(data);
                        dataOut.flush();
                        Logger.getInstance().log("NET", "sendPacket,_dos.write,"+identifierCode+","+data.length);

                        sending = false;
                        // Removal follows the flush, so a write that throws leaves the packet at
                        // the head until teardown clears the queue.
                        synchronized( queueLock ) {
                            sendQueue.removeFirst();
                        }
                    }
                    else {
                        // With no usable socket, both workers are interrupted so their loops end.
                        // The packet stays queued.
                        sendThread.interrupt();
                        synchronized (sendTimeoutThread) {
                            sendTimeoutThread.interrupt();
                        }
                    }
                }

            }
            else {
                // The emptiness check is repeated inside the monitor that queuePacket notifies
                // under, so a packet added between the size check and this point is not left
                // waiting for a notify that has already fired.
                synchronized( sendThread ) {
                    if( sendQueue.isEmpty() )
                        sendThread.wait();
                }
            }
        }
        catch (Exception e ) {
            e.printStackTrace();

            String msg = e.getMessage();
            if( msg.startsWith("Software caused connection abort") )
                msg = msg.replace("Software caused connection abort", "Network pipe");
            Logger.getInstance().log("NET", "sendPacket,,"+identifierCode+","+msg);

            // An interrupt means the thread is being shut down. Any other error tears the
            // connection down and reports onDisconnected with retry true and an errorCode of at
            // least 0.
            if( !(e instanceof InterruptedException) ) {
                disconnectInternal();
                if( listener != null ) {
                    if( errorCode < 0 ) errorCode = 0;
                    listener.onDisconnected(self, true);
                }
            }
        }

        return 0;
    }

    /**
     * The whole body runs under the object monitor, and retries call back in on the same thread,
     * which works because the lock is reentrant. A plain-TCP failure first sets retrying and
     * retries once. A second failure clears it and reports onDisconnected(retry=true) with
     * errorCode 0. For example, two refused connects give two false returns and exactly one
     * callback.
     */
    private boolean connect( final String address, final int port, final boolean useSSL, final int connectionTimeout, final int readTimeout, final boolean useCaCertificate ) {

        synchronized (this) {
            DLog.log("TCPClient", "connect address : " + address + " port : " + port + " useSSL : " + useSSL + " connectionTimeout : " + connectionTimeout + " readTimeout : " + readTimeout + " receiveThread : " + receiveThread);

            // Stored so that retryConnect and later connectInBackground calls reuse the same
            // target.
            host = address;
            this.port = port;
            this.errorCode = -1;
            requestedDisconnect = false;
            if( !useSSL ) {
                try {
                    InetSocketAddress socketAddress = new InetSocketAddress(address, port);

                    // Only the blocking branch creates threads. With useBlocking false, this path
                    // would log success without opening a socket.
                    if( useBlocking ) {
                        socket = new Socket();
                        identifierCode = socket.hashCode();

                        socket.connect(socketAddress, connectionTimeout);
                        socket.setTcpNoDelay( true );
                        socket.setSoTimeout( readTimeout );
                        // TCP_NODELAY sends small packets without delay. The linger setting makes
                        // close wait up to 3 seconds for unsent data.
                        socket.setSoLinger(true, 3);

                        if (!socket.isConnected()) {
                            Logger.getInstance().log("SYS", "connect,,"+identifierCode+":"+address+":"+port+",failure2");
                            return false;
                        }

                        // These streams are created again by sendTask and receiveTask from the
                        // socket field when those threads start.
                        OutputStream os = socket.getOutputStream();
                        dataOut = new DataOutputStream(os);
                        dataIn = new DataInputStream(socket.getInputStream());

                        // Each older worker is interrupted and given up to 100 ms to end before
                        // its field is replaced by a fresh thread.
                        if (receiveThread != null) {
                            receiveThread.interrupt();
                            try {
                                receiveThread.join(100);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        receiveThread = new Thread(receiveTask);
                        receiveThread.start();

                        if (sendThread != null) {
                            sendThread.interrupt();
                            try {
                                sendThread.join(100);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        sendThread = new Thread(sendTask);
                        sendThread.start();

                        if (sendTimeoutThread != null) {
                            sendTimeoutThread.interrupt();
                            try {
                                sendTimeoutThread.join(100);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        sendTimeoutThread = new Thread(sendTimeoutTask);
                        sendTimeoutThread.start();

                        retrying = false;

                        DLog.log("TCPClient", "socket Connected  _dos : " + dataOut);

                        if (listener != null) {
                            listener.onConnected(self);
                        }
                    }

                    Logger.getInstance().log("SYS", "connect,," + identifierCode + ":" + address + ":" + port + ",success");
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                    String msg = e.getMessage();
                    if( msg != null && msg.startsWith("Software caused connection abort") )
                        msg = msg.replace("Software caused connection abort", "Network pipe");
                    Logger.getInstance().log("SYS", "connect,,"+identifierCode+":"+address+":"+port+","+msg);

                    DLog.log("TCPClient", "connect Exception : "+e.getMessage() );

                    rc4Fallback = false;
                    if( !retrying )  {
                        retrying = true;
                        retryConnect( false );
                    }
                    else {
                        retrying = false;
                        if( listener != null ) {
                            errorCode = 0;
                            listener.onDisconnected( self, true );
                        }
                    }
                    return false;
                }
            }
            else {
                // TLSv1.2 is requested first, and the generic TLS context is used if that request
                // throws.
                SocketFactory socketFactory = null;
                SSLContext sslContext = null;

                try {
                    try {
                        sslContext = SSLContext.getInstance("TLSv1.2");
                        if( sslContext == null )
                            sslContext = SSLContext.getInstance("TLS");
                    }
                    catch (Exception e) {
                        sslContext = SSLContext.getInstance("TLS");
                    }

                    // The PEM text is parsed into an X.509 certificate and stored under alias "ca"
                    // in an empty in-memory KeyStore. The trust managers built from that KeyStore
                    // accept only chains that end at this certificate.
                    if( useCaCertificate && !caCertificate.isEmpty() ) {
                        // set CA Certificate in SSL Context

                        InputStream responseCert = new ByteArrayInputStream(caCertificate.getBytes());
                        CertificateFactory cf = CertificateFactory.getInstance("X.509");
                        X509Certificate caCert = (X509Certificate) cf.generateCertificate(responseCert);

                        KeyStore caKeyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                        caKeyStore.load(null, null);
                        caKeyStore.setCertificateEntry("ca", caCert);

                        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                        tmf.init(caKeyStore);

                        sslContext.init(null, tmf.getTrustManagers(), null);
                    }
                    else {
                        sslContext.init(null, null, null);
                    }

                    // The unconnected SSLSocket is stored in the Socket-typed field and kept in
                    // sslSocket, so the handshake-failure path below can query its supported
                    // suites.
                    socketFactory = sslContext.getSocketFactory();

                    InetSocketAddress socketAddress = new InetSocketAddress(address, port);

                    socket = (SSLSocket) socketFactory.createSocket();
                    identifierCode = socket.hashCode();

                    DLog.log("TCPClient", "socketAddress : " + socketAddress + " useBlocking : " + useBlocking);
                    if( useBlocking ) {
                        if (receiveThread != null) {
                            receiveThread.interrupt();
                            try {
                                receiveThread.join(100);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        sslSocket = (SSLSocket) socket;
                        // Uses the one-shot suite list, then empties it so that a retry runs with
                        // the socket's defaults.
                        if( enabledCipherSuites.size() != 0 ) {
                            ((SSLSocket) socket).setEnabledCipherSuites((String[]) enabledCipherSuites.toArray(new String[enabledCipherSuites.size()]));
                            enabledCipherSuites.clear();
                        }

                        DLog.log("TCPClient", "before _sSocket.connect connectionTimeout : " + connectionTimeout);
                        // The handshake is started explicitly so that certificate and protocol
                        // errors surface inside this try block rather than on the first read or
                        // write. The host name is then checked against the session with the
                        // platform's default HTTPS verifier. A mismatch throws and is handled like
                        // any other failure.
                        socket.connect(socketAddress, connectionTimeout);
                        DLog.log("TCPClient", "after _sSocket.connect _sSocket.isConnected() : " + socket.isConnected() + " isClosed : " + socket.isClosed());

                        if (!socket.isConnected()) {
                            Logger.getInstance().log("SYS", "connect,,"+identifierCode+":"+address+":"+port+",failure1");
                            return false;
                        }

                        ((SSLSocket) socket).startHandshake();

                        if( !HttpsURLConnection.getDefaultHostnameVerifier().verify(address, ((SSLSocket) socket).getSession()) )
                            throw new SSLPeerUnverifiedException("Hostname verification failed for " + address);

                        InputStream is = socket.getInputStream();

                        // dataIn and dataOut are never set on the TLS path here; receiveTask and
                        // sendTask wrap the socket's streams when they start.
                        receiveThread = new Thread(receiveTask);
                        receiveThread.start();

                        if (sendThread != null) {
                            sendThread.interrupt();
                            try {
                                sendThread.join(100);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        sendThread = new Thread(sendTask);
                        sendThread.start();

                        sendTimeoutThread = new Thread(sendTimeoutTask);
                        sendTimeoutThread.start();

                        retrying = false;

                        if (listener != null) {
                            listener.onConnected(self);
                        }
                    }
                    Logger.getInstance().log("SYS", "connect,,"+identifierCode+":"+address+":"+port+",success");
                    return true;
                }
                catch (Exception e) {
                    e.printStackTrace();
                    String msg = e.getMessage();
                    if( msg != null && msg.startsWith("Software caused connection abort") )
                        msg = msg.replace("Software caused connection abort", "Network pipe");
                    Logger.getInstance().log("SYS", "connect,,"+identifierCode+":"+address+":"+port+","+msg);

                    DLog.log("TCPClient", "connect Exception : " + e.getMessage());

                    // Handshake failures retry before the ordinary path does. A certificate-path
                    // error retries with useCaCertificate true, so the embedded CA becomes the
                    // trust anchor. Example from connectInBackground: attempt 1 (default trust)
                    // fails path validation and sets the flag. Attempt 2 (CA) fails its handshake,
                    // clears the flag and sets retrying. Attempt 3 fails, sets the flag and
                    // retries. Attempt 4 fails, and onDisconnected fires, so there are four
                    // attempts at most.
                    if( e instanceof SSLHandshakeException && !rc4Fallback ) {

                        // For other handshake errors, the loop only logs the first supported suite
                        // whose name contains that string. The retry keeps the same trust choice.
                        if( e.getMessage().indexOf("java.security.cert.CertPathValidatorException") < 0 ) {

                            String[] s = sslSocket.getSupportedCipherSuites();

                            for (int i = 0; i < s.length; i++) {
                                if (s[i].contains("SSL_RSA_WITH_RC4_128_SHA")) {
                                    DLog.log("TCPClient", "supportedCipherSuites[i] : " + s[i]);
                                    break;
                                }
                            }

                            rc4Fallback = true;
                            retryConnect(useCaCertificate);
                        }
                        else {
                            rc4Fallback = true;
                            retryConnect( true );
                        }
                    }
                    else {
                        // Every non-handshake failure, including one that occurs on a retry, falls
                        // back to the single-retry rule of the plain path.
                        rc4Fallback = false;
                        if (!retrying) {
                            retrying = true;
                            retryConnect(useCaCertificate);
                        } else {
                            retrying = false;
                            if (listener != null) {
                                errorCode = 0;
                                listener.onDisconnected(self, true);
                            }
                        }
                    }
                    return false;
                }
            }
        }
    }

    /**
     * Runs on the current thread inside the caller's synchronized block, so each retry nests one
     * call deeper. All settings come from the fields.
     */
    private void retryConnect( boolean useCaCertificate ) {
        connect(host, port, useSSL, connectionTimeout, readTimeout, useCaCertificate);
    }

    /**
     * Drops anything queued while disconnected, then connects on a new thread, so the outcome is
     * visible only through the Listener. Trust starts at the platform default; the embedded CA is
     * used only after a handshake failure retries with it.
     */
    public void connectInBackground() {

        synchronized( queueLock ) {
            sendQueue.clear();
        }

        new Thread(new Runnable() {
            public void run() {
                connect(host, port, useSSL, connectionTimeout, readTimeout, false);
            }
        }).start();
    }

    /**
     * Full teardown: disconnectInternal plus the receive thread, then an optional callback.
     * requestedDisconnect and rc4Fallback are cleared last, after the Listener has run.
     */
    private void resetConnection( boolean retry, boolean useCallback ) {
        disconnectInternal();

        // disconnectInternal leaves the receive thread alone, so it is interrupted and briefly
        // joined here. Its blocking read has usually ended already because the socket was closed.
        if( receiveThread != null ) {
            receiveThread.interrupt();

            try {
                if( receiveThread != null && receiveThread.isAlive() )
                    receiveThread.join(100);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            receiveThread = null;
        }

        if( sendThread != null ) {
            // The notifyAll comes before the interrupt so that a worker blocked in wait wakes
            // whether or not it checks for the interrupt.
            synchronized (sendThread) {
                sendThread.notifyAll();
            }
            sendThread.interrupt();

            try {
                if( sendThread != null && sendThread.isAlive() )
                    sendThread.join(100);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            sendThread = null;
        }

        if( sendTimeoutThread != null ) {
            synchronized (sendTimeoutThread) {
                sendTimeoutThread.notifyAll();
            }
            sendTimeoutThread.interrupt();

            try {
                if( sendTimeoutThread != null && sendTimeoutThread.isAlive() )
                    sendTimeoutThread.join(100);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            sendTimeoutThread = null;
        }

        // retry is passed through as given: true from the watchdog and false from disconnect.
        if( useCallback && listener != null ) {
            listener.onDisconnected(self, retry);
        }

        requestedDisconnect = false;

        rc4Fallback = false;
    }

    /**
     * Works without a connection, but the packet is lost if connectInBackground or a teardown
     * clears the queue first. ArrayDeque rejects null elements, so a null packet throws
     * NullPointerException here. It always returns 0.
     */
    public int queuePacket( byte[] packet )
    {
        // The packet is added before the notify, so a woken send thread always finds it.
        synchronized( queueLock ) {
            sendQueue.add( packet );
        }

        try {
            if( sendThread != null ) {
                synchronized (sendThread) {
                    sendThread.notifyAll();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Watchdog loop. It waits up to 3 s, or until a write notifies it, and then acts only if a
     * write is running and began at least 3000 ms ago. Otherwise it parks until the next write
     * begins. Trace: a write starts at t=0 and wakes the parked watchdog, which sleeps 1 s and
     * then waits 3 s. If sending is still true at about t=4 s, the connection is reset. Any
     * interrupt ends the loop.
     */
    Runnable sendTimeoutTask = new Runnable() {
        @Override
        public void run() {
            while( sendTimeoutThread != null && !sendTimeoutThread.isInterrupted() ) {
                synchronized (sendTimeoutThread) {
                    try {
                        sendTimeoutThread.wait(3000);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                        break;
                    }
                }

                DLog.log("TCPClient", "sendTimeoutThread is running...");

                long now = System.currentTimeMillis();

                // resetConnection reports onDisconnected with retry true only while a socket is
                // still set.
                if( sending && now - lastSendTime >= 3000 ) {
                    DLog.log("TCPClient", "sendTimeoutThread Timeout elapsed : " + (now - lastSendTime));

                    if( errorCode < 0 )	errorCode = 0;
                    Logger.getInstance().log("NET", "sendTimeoutRunnable,,"+identifierCode+":3000,timeout");
                    resetConnection( true, isConnected() );
                    continue;
                }
                else {
                    // With no overdue write, the watchdog parks until writeNextPacket notifies it
                    // at the start of the next write.
                    synchronized (sendTimeoutThread) {
                        try {
                            sendTimeoutThread.wait();
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                            break;
                        }
                    }
                }

                // The pause follows each wake-up, so a write detected as overdue has already had
                // more than 3 s.
                try {
                    Thread.sleep(1000);
                } catch (Exception e) {
                    e.printStackTrace();
                    break;
                }
            }
        }
    };

    /**
     * Runs on the send thread and loops only while it is still the thread stored in sendThread.
     * Replacing or nulling that field ends an older thread after its current step.
     */
    Runnable sendTask = new Runnable() {
        @Override
        public void run() {
            try {
                // Any failure here, such as socket already being null, ends the thread silently.
                dataOut = new DataOutputStream(socket.getOutputStream());
                while (sendThread == Thread.currentThread() && !Thread.currentThread().isInterrupted()) {
                    writeNextPacket();
                }
            }
            catch (Exception e) {
            }
        }
    };

    /**
     * Blocking receive loop that hands each positive read to onData. A read timeout, a socket
     * error or an unrequested end of stream ends in the catch below. There it tears down and
     * reports retry true, or reports retry false for an InterruptedException. Setting readTimeout
     * makes idleness drop the connection.
     */
    Runnable receiveTask = new Runnable() {
        @Override
        public void run() {
            try {
                // Rewraps the socket's input, replacing any stream set by connect.
                dataIn = new DataInputStream(socket.getInputStream());
                while (receiveThread != null && !receiveThread.isInterrupted()) {
                    // Selector branch, used only when useBlocking is false. Connectable keys
                    // finish the connect and report onConnected, and readable keys go to
                    // readChannel.
                    if( !useBlocking ) {
                        int optKey = selector.select( );
                        DLog.log("TCPClient", "selector  select optKey : " + optKey);

                        // A select that wakes with no ready keys is treated as a failure and ends
                        // the loop through the catch.
                        if( optKey == 0 ) {
                            throw new Exception( "Selector key is 0" );
                        }
                        else {
                            Iterator selectedKeys = selector.selectedKeys().iterator();

                            while (selectedKeys.hasNext()) {
                                SelectionKey key = (SelectionKey) selectedKeys.next();
                                DLog.log("TCPClient", "selector key : " + key);

                                if( key.isConnectable() ) {
                                    SocketChannel sc = (SocketChannel)key.channel();
                                    if( sc.isConnectionPending() ) {
                                        sc.finishConnect();
                                    }

                                    DLog.log("TCPClient", "selector connected!!");

                                    if (listener != null) {
                                        listener.onConnected(self);
                                    }
                                }
                                else if (key.isReadable()) {
                                    readChannel(key);
                                }

                                // Handled keys are removed so that the next select does not report
                                // them again.
                                selectedKeys.remove();
                            }
                        }
                        continue;
                    }

                    // disconnectInternal nulls dataIn, so a teardown on another thread ends this
                    // loop at the next pass.
                    if( dataIn == null )
                        break;

                    int read = 0;
                    read = dataIn.read( receiveBuffer );
                    Logger.getInstance().log("NET", "receiveRunnable,_dis.read,"+identifierCode+","+read);

                    // dataIn.read returns -1 at end of stream. With a non-empty buffer it does not
                    // return 0, so the else branch means the peer closed.
                    if( read > 0 ) {
                        if( listener != null ) {
                            listener.onData(self, receiveBuffer, read);
                        }
                    }
                    else {
                        DLog.log("TCPClient", "read fail : " + read + " isRequestedDisconnect : " + requestedDisconnect + " getIdentifier() : " + getIdentifier());
                        // An end of stream that was requested leaves the loop without any
                        // callback.
                        if( !requestedDisconnect )
                            throw new Exception("Read fail : " + read);

                        break;
                    }
                }
                // On a normal exit the socket is torn down without notifying the Listener.
                disconnectInternal();
            } catch (Exception e) {
                String msg = e.getMessage();
                if( msg != null && msg.startsWith("Software caused connection abort") )
                    msg = msg.replace("Software caused connection abort", "Network pipe");
                Logger.getInstance().log("NET", "receiveRunnable,,"+identifierCode+","+requestedDisconnect+","+msg);

                // Errors after a requested disconnect are only logged, since the requester already
                // expects the connection to close.
                if (!requestedDisconnect) {
                    e.printStackTrace();

                    disconnectInternal();
                    if (listener != null) {
                        if (e instanceof InterruptedException)
                            listener.onDisconnected(self, false);
                        else {
                            if (errorCode < 0) errorCode = 0;
                            listener.onDisconnected(self, true);
                        }
                    }
                }
            }
        }
    };
}
