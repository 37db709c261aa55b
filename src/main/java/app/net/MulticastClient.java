/*
 * Joins a UDP multicast group on a port and hands each received datagram to a listener. connect
 * and disconnect queue connectInternal and disconnectInternal on one single-thread executor, so
 * they run in call order, off the caller's thread. connectInternal binds a reusable socket to the
 * port, joins the group and starts a receive thread that loops on socket.receive;
 * disconnectInternal closes the socket, which makes that receive throw and ends the thread. The
 * public address and port fields must be set before connect, since connectInternal reads them.
 */
package app.net;

import android.content.Context;

import com.lorletra.propttsdk.utils.DLog;

import app.channel.Logger;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MulticastClient {

    /**
     * True only after connectInternal joined the group; cleared by disconnectInternal or when an
     * old socket is replaced.
     */
    private boolean         joined                 = false;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private Context         context;
    private InetAddress     group;
    public  String          address;
    public  int             port;
    private Thread          receiveThread;
    private MulticastSocket socket                 = null;
    private MulticastListener listener             = null;

    private MulticastClient client                 = null;
    private byte[]          buffer                 = new byte[1024 * 100];
    private final int       bufferSize             = 1024 * 100;
    private String          identifier             = "";
    private boolean         closing                = false;

    public MulticastClient( Context context ) {
        this.context = context;
        client = this;
    }
    /**
     * Closes the socket first so a thread blocked in receive gets an exception and exits, then
     * interrupts that thread. Synchronized with connectInternal so setup and teardown never
     * overlap.
     */
    private synchronized void disconnectInternal() {

        DLog.log("MulticastClient", "disconnectInternal start id : " + getIdentifier() );


        // clean up current connection
        try {
            if( socket != null ) {
                socket.close();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }


        joined      = false;
        socket      = null;

        if( receiveThread != null ) {
            receiveThread.interrupt();

            try {
                // The wait is capped at 100 ms, so the receive thread may still be finishing when
                // this returns.
                receiveThread.join(100);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        receiveThread         = null;

        DLog.log("MulticastClient", "disconnectInternal end id : " + getIdentifier() );

    }

    public void setListener( MulticastListener listener ) {
        this.listener = listener;
    }

    /**
     * Returns true at once; the teardown runs later on the worker thread.
     */
    public boolean disconnect( ) {
        DLog.log( "MulticastClient", "MulticastClient disconnect identifier : " + identifier  );

        final boolean isJoined = isJoined();

        worker.execute(new Runnable() {
            @Override
            public void run() {

                disconnectSocket( false, isJoined );
            }
        });


        return true;
    }

    public String getIdentifier() {
        return identifier;
    }

    public boolean isJoined() {
        return joined;
    }

    /**
     * Replaces any socket with a new one and joins the group; only if that worked does it restart
     * the receive thread and notify the listener. A socket or join failure is just logged and
     * still returns true with joined false; false comes from failures outside that step, such as
     * an unresolvable address.
     */
    private synchronized boolean connectInternal( String address, final int port ) {


        try {
            DLog.log( "MulticastClient", "connect address : " + address + " port : " + port + " receiveThread : " + receiveThread );

            this.address = address;
            this.port    = port;



            group  = InetAddress.getByName(address);

            // connect a socket

            try {
                if (socket != null) {
                    socket.close();
                    joined = false;
                }
                socket = new MulticastSocket(null);
                // Set before bind because address reuse only takes effect on an unbound socket.
                socket.setReuseAddress(true);

                socket.bind(new InetSocketAddress(port));

                socket.joinGroup(InetAddress.getByName(address));

                joined = true;
            }
            catch (Exception e) {
                e.printStackTrace();
                DLog.log( "MulticastClient", "connect Exception : " + e.getMessage() );

            }

            if( joined ) {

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

                if( listener != null ) {
                    listener.onConnected( client );
                }
            }

        }
        catch (Exception e) {
            e.printStackTrace();
            DLog.log( "MulticastClient", "connect Exception : " + e.getMessage() );
            return false;
        }

        return true;
    }


    /**
     * The result of connectInternal is discarded, so a failure shows only as isJoined staying
     * false and no onConnected call.
     */
    public  void  connect( ) {

        DLog.log( "MulticastClient", "MulticastClient connect" );

        worker.execute(new Runnable() {
            @Override
            public void run() {

                connectInternal( address, port );
            }
        });
    }

    private void disconnectSocket(boolean errorOccured, boolean joined ) {


        DLog.log("MulticastClient", "disconnectSocket start isError : " + errorOccured + " id : " + identifier);

        disconnectInternal();

    }



    /**
     * Receives into one 4 KB array reused for every datagram, so longer datagrams are truncated
     * and the listener must copy the bytes before returning.
     */
    Runnable receiveRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            try {

                DLog.log( "MulticastClient", "receiveRunnable  : " + getIdentifier() + " receiveThread : " + receiveThread );

                // pull data
                byte[] data = new byte[1024 * 4];

                // infinite data receive loop
                while (receiveThread != null && !receiveThread.isInterrupted()) {

                    DatagramPacket mudp = new DatagramPacket(data, data.length);
                    // Blocks until a datagram arrives; once the socket is closed or nulled this
                    // throws and the catch ends the thread.
                    socket.receive(mudp);

                    Logger.getInstance().log( "NET", "receiveRunnable,mudp.read,"+mudp.getPort()+","+mudp.getLength() );

                    if( listener != null ) {
                        listener.onData( client, mudp.getData(), mudp.getLength() );
                    }
                }

                // Reached only when the loop ends by interrupt rather than a receive error; the
                // teardown then runs on this thread.
                disconnectInternal();
            }
            catch (Exception e) {
                // receive fails once the socket is closed
            }

            DLog.log( "MulticastClient", "MulticastClient runnable end" );

        }
    };

    /*
        Listener interface
     */
    public interface MulticastListener {
        public void onConnected( MulticastClient client );
        /**
         * Called on the receive thread; bytes is the shared buffer and only the first byteSize
         * bytes are valid.
         */
        public void onData( MulticastClient client, byte[] bytes, int byteSize );
    }
}
