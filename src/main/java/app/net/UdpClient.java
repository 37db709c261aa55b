/*
 * Exchanges unicast UDP datagrams with one remote host: send queues packets that a send thread
 * drains, and a receive thread hands each incoming datagram to a listener. connect and disconnect
 * each start a new thread that calls the synchronized connectInternal or disconnectInternal, so
 * two quick calls may run in either order. connectInternal binds a reusable socket to local port
 * 41023, or 41123 if that fails, and starts both threads; disconnectInternal closes the socket,
 * empties the queue and stops both threads. The public address and port fields name the remote end
 * and must be set before connect.
 */
package app.net;

import android.content.Context;

import com.lorletra.propttsdk.utils.DLog;

import app.channel.Logger;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayDeque;
import java.util.Deque;

public class UdpClient {

    private boolean       connected                 = false;
    private String        tag                       = "";

    private Context       context;
    private InetAddress   remoteAddress;
    public  String        address;
    public  int           port;
    private Thread        receiveThread;
    private Thread        sendThread;
    private DatagramSocket socket                   = null;
    private UdpListener  listener                  = null;

    private UdpClient     client                   = null;
    /**
     * Guards sendQueue, which caller threads add to and the send thread peeks at and removes from.
     */
    private final Object  queueLock                = new Object();
    /**
     * FIFO of byte arrays; a packet leaves the queue only after its send succeeds.
     */
    private Deque         sendQueue                = new ArrayDeque();

    private byte[]        buffer                    = new byte[1024 * 100];
    private final int     bufferSize                = 1024 * 100;
    private String        identifier                = "";

    private boolean       closing                   = false;

    public UdpClient( Context context, String tag ) {
        this.context = context;
        this.tag     = tag;
        client       = this;
    }
    /**
     * Closing the socket first makes a blocked receive throw so the receive thread exits; pending
     * packets are dropped, then each worker is interrupted and waited on for up to 100 ms.
     */
    private synchronized void disconnectInternal() {

        DLog.log("UDPClient", "disconnectInternal start id : " + getIdentifier() );


        // clean up current connection
        try {
            if( socket != null ) {
                socket.close();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }


        connected         = false;
        socket            = null;

        synchronized( queueLock ) {
            sendQueue.clear();
        }

        if( sendThread != null ) {
            sendThread.interrupt();

            try {
                sendThread.join(100);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        sendThread            = null;



        if( receiveThread != null ) {
            receiveThread.interrupt();

            try {
                receiveThread.join(100);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        receiveThread         = null;

        DLog.log("UDPClient", "disconnectInternal end id : " + getIdentifier() );

    }

    /*
    sends the first queued packet, or sleeps when the queue is empty; always returns 0
     */
    private int sendPacket() {
        // check the data
        try {
            // Size is checked outside the lock; if disconnectInternal empties the queue in
            // between, getFirst throws NoSuchElementException and the catch handles it as a send
            // failure.
            if( sendQueue.size() > 0 ) {

                byte[] data = null;
                synchronized( queueLock ) {
                    // Peeked, not removed, so the packet stays queued until socket.send returns.
                    data = (byte[])sendQueue.getFirst();

                }

                if( data != null && socket != null ) {
                    DatagramPacket toSend = new DatagramPacket( data, data.length, remoteAddress, port );

                    socket.send(toSend);

                    synchronized( queueLock ) {
                        sendQueue.removeFirst();
                    }

                    Logger.getInstance().log( "NET", "sendPacket,udp.write,"+port+","+data.length );

                }



            }
            else {
                // With nothing queued, a packet added now is picked up after this sleep, within
                // about 30 ms.
                Thread.sleep(30, 0);    // sleep a little
            }
        }
        catch(Exception e) {
            e.printStackTrace();


            // An interrupt comes from connectInternal or disconnectInternal stopping this thread,
            // so only other failures, such as a send error, tear the connection down.
            if( !(e instanceof InterruptedException) ) {
                disconnectInternal();
            }
        }

        return 0;

    }

    public void setListener( UdpListener listener ) {
        this.listener = listener;
    }

    /**
     * Returns true immediately; teardown runs on a new thread.
     */
    public boolean disconnect( ) {
        DLog.log( "UDPClient", "UDPClient disconnect identifier : " + identifier  );

        final boolean isJoined = isConnected();

        new Thread(new Runnable() {
            @Override
            public void run() {

                disconnectSocket( false, isJoined );
            }
        }).start();


        return true;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getTag() {
        return tag;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setIdentifier( String identifier ) {
        this.identifier = identifier;
    }


    /**
     * The socket is bound but not connected, so it accepts datagrams from any sender and each send
     * names remoteAddress and port. A failing fallback bind or an unresolvable address returns
     * false, which connect discards.
     */
    private synchronized boolean connectInternal( String address, final int port ) {


        try {
            DLog.log( "UDPClient", "connect address : " + address + " port : " + port + " receiveThread : " + receiveThread );

            this.address = address;
            this.port    = port;

            remoteAddress  = InetAddress.getByName(address);

            // connect a socket, falling back to a second local port

            try {
                if (socket != null) socket.close();
                socket = new DatagramSocket(null);
                socket.setReuseAddress(true);

                socket.bind(new InetSocketAddress(41023));

            }
            catch (Exception e1) {
                e1.printStackTrace();
                DLog.log( "UDPClient", "connect Exception : " + e1.getMessage() );

                // If the bind to 41123 also fails, the exception reaches the outer catch and no
                // threads are started.
                if (socket != null) socket.close();
                socket = new DatagramSocket(null);
                socket.setReuseAddress(true);
                socket.bind(new InetSocketAddress(41123));
            }

            // Marked connected right after binding; nothing is exchanged with the remote host
            // first.
            connected = true;

            // start a receive thread
            if( receiveThread != null ) {
                receiveThread.interrupt();

                try {
                    receiveThread.join(100);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
            receiveThread = new Thread(receiveRunnable);
            receiveThread.start();


            // start a send thread
            if( sendThread != null ) {
                sendThread.interrupt();

                try {
                    sendThread.join(100);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
            sendThread = new Thread(sendRunnable );
            sendThread.start();

            if( listener != null ) {
                listener.onConnected( client );
            }

        }
        catch (Exception e) {
            e.printStackTrace();
            DLog.log( "UDPClient", "connect Exception : " + e.getMessage() );
            return false;
        }

        return true;
    }

    /**
     * Clears pending packets before scheduling connectInternal, so data queued earlier is
     * discarded; packets queued after this call are kept and sent once the send thread runs.
     */
    public  void  connect( ) {

        DLog.log( "UDPClient", "UDPClient connect" );

        synchronized( queueLock ) {
            sendQueue.clear();
        }

        new Thread(new Runnable() {
            @Override
            public void run() {

                connectInternal( address, port );
            }
        }).start();
    }

    private void disconnectSocket(boolean errorOccured, boolean isConnected ) {


        DLog.log("UDPClient", "disconnectSocket start isError : " + errorOccured + " id : " + identifier);

        disconnectInternal();

    }

    /*
    puts the data on the send queue; always returns 0
     */
    public int send( byte[] data ) {

        synchronized ( queueLock ) {
            // Queued even when not connected. A null array makes ArrayDeque.add throw
            // NullPointerException to the caller.
            sendQueue.add( data );
        }


        try {
            if( sendThread != null ) {

                // notifyAll requires holding the monitor of the object it is called on, hence the
                // synchronized block.
                synchronized ( sendThread ) {
                    sendThread.notifyAll();
                }

            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return 0;
    }


    /**
     * One 4 KB array is reused for every datagram, so longer datagrams are truncated.
     */
    Runnable receiveRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            try {

                DLog.log( "UDPClient", "receiveRunnable  : " + getIdentifier() + " receiveThread : " + receiveThread );

                // pull data
                byte[] data = new byte[1024 * 4];

                // infinite data receive loop
                while (receiveThread != null && !receiveThread.isInterrupted()) {

                    DatagramPacket mudp = new DatagramPacket(data, data.length);
                    socket.receive(mudp);

                    Logger.getInstance().log( "NET", "receiveRunnable,udp.read,"+mudp.getPort()+","+mudp.getLength() );

                    if( listener != null ) {
                        // The listener must copy the first byteSize bytes before returning, since
                        // the next receive overwrites the buffer.
                        listener.onPacket( client, mudp.getData(), mudp.getLength() );
                    }
                }

                disconnectInternal();
            }
            catch (Exception e) {
                // receive fails once the socket is closed
            }

            DLog.log( "UDPClient", "UDPClient runnable end" );

        }
    };

    /**
     * Keeps calling sendPacket while the running thread is still the one stored in sendThread. The
     * identity check matters because an InterruptedException from the sleep clears the interrupt
     * flag; the loop then ends only when disconnectInternal nulls sendThread or connectInternal
     * replaces it.
     */
    Runnable sendRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            DLog.log( "UDPClient", "sendThread start id : " + getIdentifier() );

            // infinite data send loop
            while (Thread.currentThread() == sendThread && !Thread.currentThread().isInterrupted()) {


                try {
                    sendPacket();
                }
                catch (Exception e) {
                }
            }

            DLog.log("UDPClient", "sendThread end id : " + getIdentifier());

        }
    };
    /*
        Listener interface
     */
    public interface UdpListener {
        /**
         * Called on the thread running connectInternal after both worker threads have started.
         */
        public void onConnected( UdpClient client );
        public void onPacket( UdpClient client, byte[] bytes, int byteSize );
    }
}
