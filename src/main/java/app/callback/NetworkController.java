/*
 * Runs one control TCP connection, audio and video media connections over TCP or UDP, video share
 * (VS), file share (FS) and upload share (US) TCP clients and multicast receivers, and turns
 * requests into length-prefixed binary frames. Every outgoing frame starts with a 4-byte header
 * (tag, zero, 16-bit big-endian length of the rest), and request headers also carry a static
 * sequence counter that the request methods return so replies can be matched. Incoming bytes
 * arrive through the client listener callbacks, are collected in per-connection ByteBuffers, cut
 * into complete frames and reported to one ControllerListener through onCommand. Commands and
 * media use UDP once a first UDP packet has arrived, and use the TCP audio client until then.
 * setListener must be called before any client connects, because the connect and disconnect
 * callbacks call the listener without a null check.
 */
package app.callback;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.lorletra.propttsdk.utils.DLog;

import app.channel.Logger;
import app.http.HttpRequest;
import app.net.MulticastClient;
import app.net.UdpClient;
import net.solvonix.TcpClient;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

// Glue layer around the TCP/UDP/HTTP clients. This file owns the
// controller callback contract and forwards requests into the underlying clients.
public class NetworkController implements TcpClient.Listener, UdpClient.UdpListener, MulticastClient.MulticastListener {

    /**
     * Single sink for decoded frames and connection events. In onCommand, last is false only for
     * the middle chunks of a raw control sequence. sequence is the header sequence for 0x21 frames
     * and raw sequences, the current send counter for 0x51 frames over TCP, and 0 for media
     * frames. fromUDP is true for frames parsed from UDP or multicast datagrams.
     */
    public interface ControllerListener {
        void onCommand(int tag, int cmd, boolean success, byte[] aryData, boolean last, int sequence, TcpClient client, boolean fromUDP);


        /**
         * Called with "A", "V" or "VS" for media and video share clients; control connection
         * events go to onTcpOpened and onTcpClosed instead.
         */
        void onClientOpened(String tag, TcpClient client);
        void onClientClosed(String tag, TcpClient client);
        void onTcpOpened(TcpClient client);
        /**
         * server_close receives the retry flag that TcpClient passes to onDisconnected.
         */
        void onTcpClosed(TcpClient client, boolean server_close);
        void onUdpOpened(String tag, UdpClient client);
    }


    private Context context;
    private ControllerListener listener;

    /**
     * The control, audio and video clients are created once in the constructor and reused across
     * reconnects; only their host, port, SSL flag and identifier are rewritten before each
     * connect.
     */
    TcpClient controlClient;
    TcpClient videoClient;
    TcpClient audioClient;
    UdpClient udpVideo;
    UdpClient udpAudio;
    /**
     * Keyed by the Integer port, so joinMulticast stores two entries per group (port and port + 1)
     * and closeMulticast removes both.
     */
    Map multicastClients = new HashMap();

    /**
     * Static, so one pair of Wi-Fi locks is shared by every controller in the process and created
     * only on the first joinMulticast.
     */
    static WifiManager.WifiLock wifiLock;
    static WifiManager.MulticastLock multicastLock;

    /**
     * Becomes true when the first UDP packet arrives and false again in connectControl and
     * resetUdp; requestCommand and sendMediaPacket pick UDP over TCP audio only while it is true
     * and the UDP audio client reports connected.
     */
    boolean udpReady = false;

    /**
     * Keyed by client identifier; onConnected, onDisconnected and onData look clients up here to
     * give them their own parse buffer in shareBuffers.
     */
    Map videoShareClients = new HashMap();
    /**
     * FS and US clients use the listener passed to openMediaClient, so this class keeps them only
     * to update read timeouts and to close them in disconnect.
     */
    Map fileShareClients = new HashMap();
    Map uploadShareClients = new HashMap();


    /**
     * Shared by every instance. buildHeader writes it into bytes 6-7 and then increments it,
     * wrapping from 0xFFFF to 0.
     */
    public static int sequence = 0;
    /**
     * Each receive buffer keeps unparsed bytes in [0, limit); parsing consumes whole frames and
     * compacts the rest back to index 0, and the unparsed bytes must stay within the capacity set
     * in onConnected.
     */
    private ByteBuffer controlBuffer;
    private ByteBuffer videoBuffer;
    private ByteBuffer audioBuffer;
    /**
     * Maps a VS TcpClient to its own 1000 KiB receive buffer; entries are added in onConnected and
     * removed in onDisconnected or disconnect.
     */
    private Map shareBuffers = new HashMap();
    /**
     * True while the control connection is inside a raw frame sequence; it survives across onData
     * calls so a sequence can span several reads.
     */
    private boolean readingRaw = false;
    /**
     * Command byte and sequence from the header that opened the current raw sequence; every chunk
     * and the final empty frame are reported with these values.
     */
    private byte pendingCommand;
    private int pendingValue;
    /**
     * Scratch arrays reused for each 4-byte header read by the parsers.
     */
    private byte[] headerBytes = new byte[4];
    private byte[] subHeaderBytes = new byte[4];
    private byte[] tmpBytes = new byte[4];
    private byte[] frameBytes = new byte[4];

    /**
     * Base URL that requestHttp prefixes to each request path; replaceable through setServerUrl.
     */
    private String serverUrl = "http://server.example:8088";

    /**
     * Holds only the most recent HTTP request; each requestHttp call replaces it.
     */
    HttpRequest httpRequest;


    /**
     * Every TCP and UDP client gets this object as listener, so all their connection and data
     * callbacks come back into the methods at the end of this class. The control client keeps the
     * TcpClient default for useSSL until connectControl sets it.
     */
    public NetworkController(Context context) {
        this.context = context;

        controlClient = new TcpClient(context);
        controlClient.setListener(this);

        audioClient = new TcpClient(context);
        audioClient.useSSL = false;
        audioClient.setListener(this);

        videoClient = new TcpClient(context);
        videoClient.useSSL = false;
        videoClient.setListener(this);

        // The tags given here are what getTag returns, and onConnected(UdpClient) passes them on
        // to onUdpOpened.
        udpAudio = new UdpClient(context, "A");
        udpAudio.setListener(this);

        udpVideo = new UdpClient(context, "B");
        udpVideo.setListener(this);

    }

    public void setListener(ControllerListener listener) {
        this.listener = listener;
    }

    public String getServerUrl() {
        return this.serverUrl;
    }

    /**
     * Applies the value as read timeout to the three fixed TCP clients and to every share client
     * currently in the three maps; clients opened later get their own timeout from
     * openMediaClient.
     */
    public void setStreamId(int streamId) {
        controlClient.setReadTimeout(streamId);
        audioClient.setReadTimeout(streamId);
        videoClient.setReadTimeout(streamId);

        if(videoShareClients != null) {
            for (Iterator iter = videoShareClients.values().iterator(); iter.hasNext(); ) {
                TcpClient client = (TcpClient) iter.next();
                client.setReadTimeout(streamId);
            }
        }
        if(fileShareClients != null) {
            for (Iterator iter = fileShareClients.values().iterator(); iter.hasNext(); ) {
                TcpClient client = (TcpClient) iter.next();
                client.setReadTimeout(streamId);
            }

        }
        if(uploadShareClients != null) {
            for (Iterator iter = uploadShareClients.values().iterator(); iter.hasNext(); ) {
                TcpClient client = (TcpClient) iter.next();
                client.setReadTimeout(streamId);
            }
        }
    }


    /**
     * Returns -1 without queueing when the control client is not connected. Otherwise the args are
     * stored under the current sequence before buildPacket uses it, so the returned number equals
     * the sequence in the header. Example: with sequence at 41, args are stored under 41, header
     * bytes 6-7 are 0x00 0x29 and the counter moves to 42.
     */
    public int requestTcpCommand(byte cmd, JSONObject args) {

        if(controlClient.isConnected() == false) {
            Logger.getInstance().log("NET", "Controller,requestCommandByTCP,"+ "command:"+cmd+",_tcpControlClient." + "disconnected");
            return -1;
        }

        // save args to pendingRequests
        if (args != null)
            pendingRequests.put(sequence, args);
        else
            pendingRequests.put(sequence, null);

        // A null args object is sent as an empty payload, which buildPacket turns into an 8-byte
        // header-only packet.
        String sJson = "";
        if (args != null)
            sJson = args.toString();

        // Read before buildPacket, because buildHeader increments the counter.
        int reqSeq = sequence;
        // create packet
        byte[] aryData = buildPacket(cmd, sJson.getBytes());

        controlClient.queuePacket(aryData);
        // After command 0x12 the control client is marked as requested-disconnect, so a later
        // disconnect() call skips the error code and close step for it.
        if(cmd == (byte)0x12) {
            controlClient.setRequestedDisconnect(true);
        }
        return reqSeq;
    }
    public boolean isControlConnected() {
        return controlClient.isConnected();
    }
    /**
     * Passes the value to the control client's setCaCertificate; getControlAddress reads it back
     * and requestHttp hands it to HttpRequest.send.
     */
    public void setControlTag(String param) {
        controlClient.setCaCertificate(param);
    }

    public String getControlAddress() {
        return controlClient.getCaCertificate();
    }

    public void setServerUrl(String url) {
        this.serverUrl = url;
    }

    /**
     * Same steps as requestTcpCommand, queued on the TCP audio client; returns -1 when that client
     * is not connected.
     */
    public int requestTcpAudioCommand(byte cmd, JSONObject args) {

        if(audioClient.isConnected() == false) {
            Logger.getInstance().log("NET",  "Controller,requestCommandByTCPAudio,"+ "command:"+cmd+",_tcpAudioMediaClient." + "disconnected");
            return -1;
        }

        // save args to pendingRequests
        if (args != null)
            pendingRequests.put(sequence, args);
        else
            pendingRequests.put(sequence, null);

        String sJson = "";
        if (args != null)
            sJson = args.toString();

        int reqSeq = sequence;
        // create packet
        byte[] aryData = buildPacket(cmd, sJson.getBytes());

        audioClient.queuePacket(aryData);
        return reqSeq;
    }

    /**
     * Same steps as requestTcpCommand, queued on the TCP video client; returns -1 when that client
     * is not connected.
     */
    public int requestVideoCommand(byte cmd, JSONObject args) {

        if(videoClient.isConnected() == false) {
            Logger.getInstance().log("NET",  "Controller,requestCommandByTCPVideo,"+ "command:"+cmd+",_tcpVideoMediaClient." + "disconnected");
            return -1;
        }

        // save args to pendingRequests
        if (args != null)
            pendingRequests.put(sequence, args);
        else
            pendingRequests.put(sequence, null);

        String sJson = "";
        if (args != null)
            sJson = args.toString();

        int reqSeq = sequence;
        // create packet
        byte[] aryData = buildPacket(cmd, sJson.getBytes());

        videoClient.queuePacket(aryData);
        return reqSeq;
    }

    /**
     * Returns -1 unless the UDP audio client reports connected; it does not check udpReady, which
     * only requestCommand does.
     */
    public int requestUdpCommand(byte cmd, JSONObject args) {

        if(udpAudio.isConnected() == false) {
            return -1;
        }

        // save args to pendingRequests
        if (args != null)
            pendingRequests.put(sequence, args);
        else
            pendingRequests.put(sequence, null);

        String sJson = "";
        if (args != null)
            sJson = args.toString();

        int reqSeq = sequence;
        // create packet (sent twice with the same sequence number)
        byte[] aryData = buildPacket(cmd, sJson.getBytes());

        // buildPacket runs once, so both datagrams carry the same sequence, and a receiver can
        // drop the second copy by sequence as parseUdpPacket does with lastSeq.
        udpAudio.send(aryData);
        udpAudio.send(aryData);
        return reqSeq;
    }

    /**
     * Chooses UDP only after a UDP packet has been received on a connected UDP audio client;
     * otherwise the request goes over TCP audio, whose -1 still reports a missing connection.
     */
    public int requestCommand(byte cmd, JSONObject args) {

        if(udpAudio.isConnected()==true && udpReady == true) {
            return requestUdpCommand(cmd, args);
        }
        else {
            return requestTcpAudioCommand(cmd, args);
        }
    }


    /**
     * Same steps as requestTcpCommand for a caller-supplied share client; returns -1 when that
     * client is not connected.
     */
    public int requestShareCommand(TcpClient client, byte cmd, JSONObject args) {

        if(client.isConnected() == false) {
            Logger.getInstance().log("NET",  "Controller,requestCommandByTCPVideoShare,"+ "command:"+cmd+",client." + "disconnected");
            return -1;
        }

        // save args to pendingRequests
        if (args != null)
            pendingRequests.put(sequence, args);
        else
            pendingRequests.put(sequence, null);

        String sJson = "";
        if (args != null)
            sJson = args.toString();

        int reqSeq = sequence;
        // create packet
        byte[] aryData = buildPacket(cmd, sJson.getBytes());

        client.queuePacket(aryData);
        return reqSeq;
    }

    /**
     * Builds a tag 0x11 request: the 8-byte header from buildHeader followed by the payload. The
     * length field counts the 4 header bytes after it plus the payload, so a 10-byte payload gives
     * length 14 and an 18-byte array. Only the low 16 bits of the length are written.
     */
    public static byte[] buildPacket(byte cmd, byte[] aryLoad) {

        ByteBuffer buffer;
        int length = 0;

        int iLen = 0;
        // A null or empty payload gives an 8-byte packet with length 4.
        if(aryLoad != null && aryLoad.length > 0) {
            iLen = aryLoad.length;

            buffer= ByteBuffer.allocate(iLen+8);
            ((Buffer) buffer).position(0);

            length = iLen+4;
            byte[] aryHeader = buildHeader((byte)0x11, length, cmd);

            buffer.put(aryHeader);

            buffer.put(aryLoad);
            ((Buffer) buffer).position(0);

        }
        else {
            buffer= ByteBuffer.allocate(8);
            ((Buffer) buffer).position(0);

            length = 4;
            byte[] aryHeader = buildHeader((byte)0x11, length, cmd);

            buffer.put(aryHeader);
            ((Buffer) buffer).position(0);

        }
        // The buffer was allocated at exactly the frame size, so the backing array is the whole
        // packet.
        return buffer.array();
    }

    /**
     * Builds only a 4-byte frame header (tag, zero, 16-bit length); requestPhotoImage follows it
     * with the chunk bytes, and a length of 0 marks the end of a chunk sequence.
     */
    private byte[] buildSmallPacket(byte cmd, int length) {

        byte[] aryData = new byte[4];
        aryData[0] = cmd;
        aryData[1] = 0x00;
        aryData[2] = (byte)((length>>8) & 0xFF);
        aryData[3] = (byte)(length & 0xFF);

        return aryData;
    }

    /**
     * Builds a tag 't' audio frame: 4-byte header, 32-bit big-endian timestamp, one byte of
     * mediaId and COS, then aryLength payload bytes. The length field is aryLength + 5 to cover
     * the timestamp and that byte.
     */
    private byte[] buildAudioPacket(int timestamp, int mediaId, short COS,byte[] aryLoad, int aryLength ) {

        int length = aryLength + 5;
        byte[] aryData = new byte[9];
        aryData[0] = 't';
        aryData[1] = 0x00;
        aryData[2] = (byte)((length>>8) & 0xFF);
        aryData[3] = (byte)(length & 0xFF);
        aryData[4] = (byte)((timestamp>>24) & 0xFF);
        aryData[5] = (byte)((timestamp>>16) & 0xFF);
        aryData[6] = (byte)((timestamp>>8) & 0xFF);
        aryData[7] = (byte)(timestamp & 0xFF);
        // The low 4 bits of mediaId go into the high nibble and the low 4 bits of COS into the low
        // nibble; mediaId 2 and COS 3 give 0x23.
        aryData[8] = (byte)((mediaId << 4)&0xF0 | (COS & 0x0F));

        ByteBuffer buffer = ByteBuffer.allocate(9+aryLength);
        ((Buffer) buffer).position(0);
        buffer.put(aryData, 0, 9);
        buffer.put(aryLoad, 0, aryLength);
        ((Buffer) buffer).position(0);
        return buffer.array();
    }

    /**
     * Builds a 20-byte media header plus payload: mediaId in bytes 4-5, the low byte of
     * mediaSessionId in byte 7, timestamp in 8-11, frameSize in 12-15, then frameId, frameFlag,
     * the low byte of seg and aFrameId. sendMediaPacket and sendVideoPacket use tag 0x72,
     * sendSharePacket uses 0x92.
     */
    private byte[] buildVideoPacket(byte cmd, short mediaId, int timestamp, byte frameId, byte frameFlag, int frameSize, short seg, byte aFrameId, byte[] aryLoad, int aryLength, int mediaSessionId ) {

        // 16 counts the header bytes after the first four, so a 1000-byte payload gives length
        // 1016 and a 1020-byte array.
        int length = aryLength + 16;
        byte[] aryData = new byte[20];
        aryData[0] = cmd;
        aryData[1] = 0x00;
        aryData[2] = (byte)((length>>8) & 0xFF);
        aryData[3] = (byte)(length & 0xFF);
        aryData[4] = (byte)((mediaId>>8) & 0xFF);
        aryData[5] = (byte)(mediaId & 0xFF);
        aryData[6] = (byte)0;
        aryData[7] = (byte)mediaSessionId;
        aryData[8] = (byte)((timestamp>>24) & 0xFF);
        aryData[9] = (byte)((timestamp>>16) & 0xFF);
        aryData[10] = (byte)((timestamp>>8) & 0xFF);
        aryData[11] = (byte)(timestamp & 0xFF);
        aryData[12] = (byte)((frameSize>>24) & 0xFF);
        aryData[13] = (byte)((frameSize>>16) & 0xFF);
        aryData[14] = (byte)((frameSize>>8) & 0xFF);
        aryData[15] = (byte)(frameSize & 0xFF);
        aryData[16] = frameId;
        aryData[17] = frameFlag;
        aryData[18] = (byte)(seg & 0xFF);
        aryData[19] = aFrameId;

        ByteBuffer buffer = ByteBuffer.allocate(20+aryLength);
        ((Buffer) buffer).position(0);
        buffer.put(aryData, 0, 20);
        buffer.put(aryLoad, 0, aryLength);
        ((Buffer) buffer).position(0);
        return buffer.array();
    }

    /**
     * Builds an 8-byte header (tag, zero, length = payload + 4, then three zeros and the low byte
     * of mediaSessionId) followed by aryLength payload bytes.
     */
    private byte[] buildDataPacket(byte cmd, int mediaSessionId, byte[] aryLoad, int aryLength ) {

        int length = aryLength+4;
        byte[] aryData = new byte[8];
        aryData[0] = cmd;
        aryData[1] = 0x00;
        aryData[2] = (byte)((length>>8) & 0xFF);
        aryData[3] = (byte)(length & 0xFF);
        aryData[4] = 0;
        aryData[5] = 0;
        aryData[6] = 0;
        aryData[7] = (byte)mediaSessionId;

        ByteBuffer buffer = ByteBuffer.allocate(8+aryLength);
        ((Buffer) buffer).position(0);
        buffer.put(aryData, 0, 8);
        buffer.put(aryLoad, 0, aryLength);
        return buffer.array();
    }


    /**
     * Only configures the control client and starts a background connect; the result arrives later
     * through onConnected or onDisconnected, so the method returns true in every case.
     */
    public boolean connectControl(String ip,int port,boolean isCertificateSSL) {

        TcpClient client = controlClient;
        client.host = ip;
        client.port = port;
        client.useSSL = isCertificateSSL;

        String idValue = ip+":"+port;
        controlClient.setIdentifier(idValue);


        // Cleared so commands and media go over TCP audio until the new session's first UDP packet
        // arrives.
        udpReady = false;
        Logger.getInstance().log("SYS", "Controller,serverSessionConnect,"+ip+","+port);

        applyClientState(0, controlClient);
        return true;
    }

    /**
     * "A" and "V" reconfigure and reconnect the fixed audio and video clients. "VS" creates a
     * client that reports to this controller and is parsed here. "FS" and "US" create clients that
     * report to clientListener, so their data never reaches onData here. Any other type returns
     * null without connecting.
     */
    public TcpClient openMediaClient(String type, String host, int port, boolean useSSL, String identifier, int readTimeout, TcpClient.Listener clientListener) {

        if(type.equals("A")) {
            TcpClient client = audioClient;
            client.host = host;
            client.port = port;
            client.useSSL = useSSL;
            audioClient.setReadTimeout(readTimeout);
            audioClient.setIdentifier(identifier);
            applyClientState(0, audioClient);
            return audioClient;
        } else if(type.equals("V")) {
            TcpClient client = videoClient;
            client.host = host;
            client.port = port;
            client.useSSL = useSSL;
            videoClient.setReadTimeout(readTimeout);
            videoClient.setIdentifier(identifier);
            applyClientState(0, videoClient);
            return videoClient;
        } else if(type.equals("VS")) {
            TcpClient client = new TcpClient(context);
            client.setListener(this);
            client.host = host;
            client.port = port;
            client.useSSL = useSSL;
            client.setReadTimeout(readTimeout);
            client.setIdentifier(identifier);

            // Stored under its identifier before connecting, so onConnected can find it and give
            // it a share buffer; a repeated identifier replaces the earlier map entry.
            videoShareClients.put(identifier, client);
            applyClientState(0, client);
            return client;
        } else if(type.equals("FS")) {
            TcpClient client = new TcpClient(context);
            client.setListener(clientListener);
            client.host = host;
            client.port = port;
            client.useSSL = useSSL;
            client.setReadTimeout(readTimeout);
            client.setIdentifier(identifier);
            fileShareClients.put(identifier, client);
            applyClientState(0, client);
            return client;
        } else if(type.equals("US")) {
            TcpClient client = new TcpClient(context);
            client.setListener(clientListener);
            client.host = host;
            client.port = port;
            client.useSSL = useSSL;
            client.setReadTimeout(readTimeout);
            client.setIdentifier(identifier);
            uploadShareClients.put(identifier, client);
            applyClientState(0, client);
            return client;
        }
        return null;
    }

    /**
     * Sets address, port and identifier on the fixed UDP audio or video client and connects it;
     * any other type returns null.
     */
    public UdpClient openUdpClient(String type, String host, int port, String identifier) {

        if(type.equals("A")) {
            UdpClient client = udpAudio;
            client.address = host;
            client.port = port;
            udpAudio.setIdentifier(identifier);
            applyUdpState(0, udpAudio);
            return udpAudio;
        } else if(type.equals("V")) {
            UdpClient client = udpVideo;
            client.address = host;
            client.port = port;
            udpVideo.setIdentifier(identifier);
            applyUdpState(0, udpVideo);
            return udpVideo;
        }
        return null;
    }

    /**
     * Joins the group on two ports, port and port + 1, each with its own MulticastClient whose
     * datagrams go through parseUdpPacket. For port 5000 the map gets entries for 5000 and 5001.
     * Returns true in every case.
     */
    public boolean joinMulticast(String address,int port) {

        // The static locks are created and acquired only on the first call in the process; if no
        // WifiManager is available, the clients are still opened without them.
        if (wifiLock == null) {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null) {
                wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "NetworkController");
                multicastLock = wifiManager.createMulticastLock("NetworkController");
                multicastLock.setReferenceCounted(true);

                wifiLock.acquire();
                multicastLock.acquire();

            }
        }

        MulticastClient client = new MulticastClient(context);
        client.setListener(this);
        client.address = address;
        client.port = port;
        client.connect();

        multicastClients.put(port, client);

        client = new MulticastClient(context);
        client.setListener(this);
        client.address = address;
        client.port = port+1;
        client.connect();

        multicastClients.put(port + 1, client);
        return true;
    }


    /**
     * State 0 starts a background connect, state 1 disconnects, and any other state does nothing;
     * the return value is always 0.
     */
    private int applyClientState(int state, TcpClient client) {
        if (state != 0) {
            if (state == 1) {
                client.disconnect();

            }
        }
        else client.connectInBackground();
        return 0;
    }

    /**
     * Same mapping as applyClientState for UDP clients, except that state 0 calls connect
     * directly.
     */
    private int applyUdpState(int state, UdpClient client) {
        if (state != 0) {
            if (state == 1) {
                client.disconnect();
            }
        }
        else client.connect();

        return 0;
    }

    /**
     * Disconnects and removes the clients under port and port + 1, skipping any that are missing,
     * so calling it twice or with an unknown port is harmless; returns true in every case.
     */
    public boolean closeMulticast(int port) {

        MulticastClient client = (MulticastClient)multicastClients.get(port);
        if(client != null) {
            client.disconnect();
            multicastClients.remove(port);
        }

        client = (MulticastClient)multicastClients.get(port+1);
        if(client != null) {
            client.disconnect();
            multicastClients.remove(port + 1);
        }

        return true;
    }

    /**
     * A null client is ignored; otherwise the client is disconnected, and VS clients are then
     * removed from the maps by onDisconnected.
     */
    public int closeClient(TcpClient client) {
        if(client != null) {
            applyClientState(1, client);
        }
        return 0;
    }

    /**
     * Returns false when no ConnectivityManager exists. From API 23 it needs an active network
     * with capabilities, and then accepts a missing legacy NetworkInfo or one in CONNECTED state;
     * before API 23 it needs a CONNECTED active NetworkInfo.
     */
    public static boolean isNetworkAvailable(Context context){
        ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (manager == null)
            return false;

        if (Build.VERSION.SDK_INT >= 23) {
            Network activeNetwork = manager.getActiveNetwork();
            if (activeNetwork != null && manager.getNetworkCapabilities(activeNetwork) != null) {

                NetworkInfo netInfo = manager.getActiveNetworkInfo();
                if (netInfo == null || netInfo.getState() == NetworkInfo.State.CONNECTED)
                    return true;
            }
        }else{
            NetworkInfo netInfo = manager.getActiveNetworkInfo();
            if(netInfo != null && netInfo.getState() == NetworkInfo.State.CONNECTED) {
                return true;
            }
        }

        return false;

    }


    /**
     * Sends one of three POST requests to serverUrl with args as the body. The callback receives
     * the HttpRequest response unchanged. Any other cmd sends nothing, and the return value is
     * always 0, so results arrive only through the callback.
     */
    public int requestHttp(boolean hasMyId, String cmd, JSONObject args, final ResponseCallback callback) {

        Logger.forContext(context).log("SYS", "Controller,requestCommandByHTTP,"+cmd+","+serverUrl+",isNetworkAvailable:"+isNetworkAvailable(this.context));

        if(cmd.equals("PROVISION_REQ")) {
            this.httpRequest = new HttpRequest() {
                @Override
                public void onResponse(boolean isError, int status, String body, String url) {
                    callback.onResult(isError, status, body, url);
                }
            };
            httpRequest.url = serverUrl + (hasMyId ? "/pv/provisionDeviceUser" : "/pv/provisionUser");
            httpRequest.method = "POST";
            httpRequest.body = args;

            // Exceptions from send are caught and logged only for the provisioning request; for
            // the other two commands they reach the caller.
            try {
                httpRequest.send(getControlAddress(), this.context);
            } catch (Exception e) {
                Logger.forContext(context).log("SYS", "Controller,requestCommandByHTTP,"+cmd + ",e:"+e.getMessage());
            }
        } else if(cmd.equals("ALLOC_VIDEO_REQ")) {
            this.httpRequest = new HttpRequest() {
                @Override
                public void onResponse(boolean isError, int status, String body, String url) {
                    callback.onResult(isError, status, body, url);
                }
            };
            httpRequest.url = serverUrl + (hasMyId ? "/pv/getVideoServerForDeviceUser" : "/pv/getVideoServer");
            httpRequest.method = "POST";
            httpRequest.body = args;

            httpRequest.send(getControlAddress(), this.context);
        } else if(cmd.equals("RESOLVE_VIDEO_REQ")) {
            this.httpRequest = new HttpRequest() {
                @Override
                public void onResponse(boolean isError, int status, String body, String url) {
                    callback.onResult(isError, status, body, url);
                }
            };
            httpRequest.url = serverUrl + "/pv/resolveVideoServer";
            httpRequest.method = "POST";
            httpRequest.body = args;
            httpRequest.send(getControlAddress(), this.context);
        }
        return 0;
    }



    /**
     * Closes every connection this controller opened. The requested-disconnect flag makes the
     * fixed clients close at most once across repeated calls, and only the control client records
     * errorCode. Share and multicast maps are emptied after their clients are closed.
     */
    public int disconnect(int errorCode) {
        DLog.log("NetworkController", "disconnect start reason : "+errorCode);
        if(controlClient.isRequestedDisconnect() == false) {
            controlClient.setRequestedDisconnect(true);
            controlClient.setErrorCode(errorCode);

            applyClientState(1, controlClient);
        }


        if(audioClient.isRequestedDisconnect() == false) {
            audioClient.setRequestedDisconnect(true);

            applyClientState(1, audioClient);

            // The UDP audio client is closed together with its TCP partner, and udpVideo likewise
            // with videoClient below.
            applyUdpState(1, udpAudio);
        }

        if(videoClient.isRequestedDisconnect() == false) {
            videoClient.setRequestedDisconnect(true);

            applyClientState(1, videoClient);

            applyUdpState(1, udpVideo);
        }

        if(videoShareClients != null) {
            for (Iterator iter = videoShareClients.values().iterator(); iter.hasNext(); ) {
                TcpClient client = (TcpClient) iter.next();
                applyClientState(1, client);
            }
            videoShareClients.clear();
            // Share buffers are dropped with the VS clients so a later VS connection gets a fresh
            // buffer in onConnected.
            shareBuffers.clear();
        }
        if(fileShareClients != null) {
            for (Iterator iter = fileShareClients.values().iterator(); iter.hasNext(); ) {
                TcpClient client = (TcpClient) iter.next();
                applyClientState(1, client);
            }
            fileShareClients.clear();
        }
        if(uploadShareClients != null) {
            for (Iterator iter = uploadShareClients.values().iterator(); iter.hasNext(); ) {
                TcpClient client = (TcpClient) iter.next();
                applyClientState(1, client);
            }
            uploadShareClients.clear();
        }
        if(multicastClients != null) {
            for (Iterator iter = multicastClients.values().iterator(); iter.hasNext(); ) {
                MulticastClient client = (MulticastClient) iter.next();
                client.disconnect();
            }
            multicastClients.clear();
        }
        return 0;
    }
    /**
     * Closes the UDP audio client and clears udpReady, so requestCommand and sendMediaPacket go
     * back to TCP audio until another UDP packet arrives.
     */
    public void resetUdp() {
        udpAudio.disconnect();
        udpReady = false;
    }


    /**
     * Uploads an image over the control connection and returns the sequence used by its first
     * header, or -1 when the control client is not connected. The format matches what onData reads
     * as a raw sequence: a header with length 0, chunks of at most 65535 bytes each with a 4-byte
     * header, and a final empty chunk header.
     */
    public int requestPhotoImage(byte[] aryImage) {

        if(controlClient.isConnected() == false) {
            Logger.getInstance().log("NET", "Controller,requestPhotoImageByTCP," + ",_tcpControlClient." + "disconnected");
            return -1;
        }

        int reqSeq = sequence;

        // A null image sends only an 8-byte tag 0x11 request for command 0x23 with length 4.
        if(aryImage == null) {

            int length = 4;
            byte[] aryCmd = buildHeader((byte) 0x11, length, (byte) 0x23);

            controlClient.queuePacket(aryCmd);
            return reqSeq;
        }

        // 131070 bytes holds the largest packet built here: 8 header bytes, 4 chunk header bytes
        // and 65535 data bytes.
        ByteBuffer buffer = ByteBuffer.allocate(131070);
        ((Buffer) buffer).position(0);
        // The opening tag 0x19 header has length 0 and is sent in the same packet as the first
        // chunk.
        byte[] aryResult = buildHeader((byte) 0x19, 0, (byte) 0x23);
        buffer.put(aryResult);

        int nRemain = aryImage.length;
        byte[] aryWrite = new byte[65535];
        ByteBuffer aryBuffer = ByteBuffer.wrap(aryImage);
        ((Buffer) aryBuffer).position(0);
        // Example with a 70000-byte image: the first packet is 8 + 4 + 65535 = 65547 bytes, the
        // second is 4 + 4465 = 4469 bytes, and then the 4-byte terminator follows.
        while (nRemain > 0) {
            if (nRemain <= 65535) {

                byte[] aryData = buildSmallPacket((byte) 0x11, nRemain);
                aryWrite = new byte[nRemain];
                buffer.put(aryData);
                aryBuffer.get(aryWrite, 0, nRemain);
                buffer.put(aryWrite);
                int nBufferLen = buffer.position();
                byte[] aryPlain = new byte[nBufferLen];
                ((Buffer) buffer).position(0);
                buffer.get(aryPlain, 0, nBufferLen);

                controlClient.queuePacket(aryPlain);
                nRemain = 0;
            } else {

                byte[] aryData = buildSmallPacket((byte) 0x11, 65535);
                buffer.put(aryData);
                aryBuffer.get(aryWrite, 0, 65535);
                buffer.put(aryWrite);
                int nBufferLen = buffer.position();
                byte[] aryPlain = new byte[nBufferLen];
                ((Buffer) buffer).position(0);
                buffer.get(aryPlain, 0, nBufferLen);

                controlClient.queuePacket(aryPlain);

                nRemain = nRemain - 65535;

                // the chunk was sent, start the next one at the beginning of the buffer
                ((Buffer) buffer).clear();
            }
        }

        // The zero-length chunk header ends the sequence; the receiving side in onData treats a
        // zero-length frame the same way.
        byte[] aryData = buildSmallPacket((byte) 0x11, 0);
        controlClient.queuePacket(aryData);

        return reqSeq;
    }




    /**
     * Writes tag, zero, 16-bit length, the requested command, zero and the 16-bit sequence, then
     * advances the shared counter. Example: sequence 0xFFFF is written as 0xFF 0xFF and the
     * counter returns to 0.
     */
    private static byte[] buildHeader(byte cmd, int length, byte reqCmd) {

        byte[] aryData = new byte[8];
        aryData[0] = cmd;
        aryData[1] = 0x00;
        aryData[2] = (byte)((length>>8) & 0xFF);
        aryData[3] = (byte)(length & 0xFF);
        aryData[4] = reqCmd;
        aryData[5] = 0x00;
        aryData[6] = (byte)((sequence>>8) & 0xFF);
        aryData[7] = (byte)(sequence & 0xFF);

        sequence++;
        if (sequence > 0xFFFF) {
            sequence = 0;
        }
        return aryData;

    }

    /**
     * Type 0x14 builds an audio frame with mediaSessionId as mediaId and seq as COS; any other
     * type builds a 0x72 media frame with type as mediaId and frameId cast to a byte. Returns the
     * UDP send or TCP queue result, or -1 when neither path is connected.
     */
    public int sendMediaPacket(short type, int timestamp, int frameId, int frameSize, short seq, byte[] aryPacket, int packetLen, int mediaSessionId) {

        byte[] aryWrite;
        if(type == 0x14)
            aryWrite = buildAudioPacket(timestamp, mediaSessionId, seq, aryPacket, packetLen);
        else
            aryWrite = buildVideoPacket((byte)0x72, type, timestamp, (byte) 0, (byte) frameId, frameSize, seq, (byte) 0, aryPacket, packetLen, mediaSessionId);

        int result = -1;

        // UDP is used only after a UDP packet has confirmed the path; otherwise the frame is
        // queued on TCP audio.
        if(udpAudio.isConnected()==true && udpReady == true) {
            result = udpAudio.send(aryWrite);
        }
        else {
            if(audioClient.isConnected() == false) {
                return result;
            }

            result = audioClient.queuePacket(aryWrite);
        }

        return result;
    }

    /**
     * Always uses the TCP video client with mediaSessionId 0 and frameFlag 0; returns -1 when that
     * client is not connected, otherwise the queuePacket result.
     */
    public int sendVideoPacket(short type,int timestamp, byte frameId, int frameSize, short seg, byte[] aryPacket, int packetLen) {


        if(videoClient.isConnected() == false) {
            return -1;
        }

        byte[] aryWrite;
        aryWrite = buildVideoPacket((byte)0x72, type, timestamp, (byte) 0, frameId, frameSize, seg, (byte) 0, aryPacket, packetLen, 0);

        return videoClient.queuePacket(aryWrite);
    }

    /**
     * Builds a tag 0x92 media frame for the given share client, passing frameFlag and aFrameId
     * through; returns -1 when the client is not connected.
     */
    public int sendSharePacket(short type,int timestamp, byte frameId, byte frameFlag, int frameSize, short seg, byte aFrameId, byte[] aryPacket, int packetLen, TcpClient client) {


        if(client.isConnected() == false) {
            return -1;
        }

        byte[] aryWrite;
        aryWrite = buildVideoPacket((byte)0x92, type, timestamp, frameId, frameFlag, frameSize, seg, aFrameId, aryPacket, packetLen, 0);

        return client.queuePacket(aryWrite);
    }

    /**
     * Wraps the data in a tag 0xC2 frame and sends it with sendImmediate instead of the send
     * queue; returns -1 when the client is not connected.
     */
    public int sendShareData(int mediaSessionId, byte[] aryData, int packetLen, TcpClient client) {


        if(client.isConnected() == false) {
            return -1;
        }

        byte[] aryWrite;
        aryWrite = buildDataPacket((byte)0xC2, mediaSessionId, aryData, packetLen);
        return client.sendImmediate(aryWrite);
    }



    /**
     * Appends new bytes to a media or VS receive buffer and reports each complete frame. Every
     * path below leaves position at 0, so the new limit is the old limit plus bytesRead and the
     * data is put at the old limit.
     */
    private synchronized void parseBuffer(ByteBuffer buffer, byte[] readBuffer, int bytesRead, TcpClient client) {

        int beforePos = buffer.limit();
        ((Buffer) buffer).limit(buffer.limit()+buffer.position()+bytesRead);
        ((Buffer) buffer).position(beforePos);
        buffer.put(readBuffer, 0, bytesRead);

        int readSize = buffer.limit();
        ((Buffer) buffer).position(0);

        // Each pass needs a full 4-byte header; a header reporting length 10 needs 14 buffered
        // bytes before the frame is consumed.
        while (readSize >= 4) {
            buffer.get(headerBytes);
            byte tag = headerBytes[0];
            int length = 0;
            length = (headerBytes[2] & 0xff) << 8;
            length |= headerBytes[3] & 0xff;

            // An incomplete frame stays in the buffer with position reset to 0, so the next call
            // reparses it from its header.
            if(readSize < length+4) {
                ((Buffer) buffer).position(0);
                return;
            }

            // Tag 0x21 has a 4-byte sub-header (command, result, 16-bit sequence) and a payload of
            // length - 4 bytes.
            if (tag == 0x21) {
                buffer.get(subHeaderBytes);
                byte cmd = subHeaderBytes[0];
                byte requestCmd = subHeaderBytes[1];
                int requestSeq = (subHeaderBytes[2] & 0xff) << 8;
                requestSeq |= subHeaderBytes[3] & 0xff;

                boolean success = true;
                // A result byte of 0x46 is reported as success false; any other value counts as
                // success.
                if(requestCmd == 0x46) {
                    success = false;
                }

                byte[] aryLoad = null;
                if(length != 0) {

                    aryLoad = new byte[length-4];
                    buffer.get(aryLoad);
                }

                // compact moves the unread bytes to index 0 and flip makes them the new [0, limit)
                // range, keeping the buffer rule described at the field.
                buffer.compact();
                ((Buffer) buffer).flip();
                readSize = buffer.limit();

                listener.onCommand(tag, cmd, success, aryLoad, true, requestSeq, client, false);
            }
            else if (tag == 0x51) {
                buffer.get(subHeaderBytes);
                byte cmd = subHeaderBytes[0];
                byte[] aryLoad = null;
                if(length != 0) {
                    aryLoad = new byte[length-4];
                    buffer.get(aryLoad);
                }

                buffer.compact();
                ((Buffer) buffer).flip();
                readSize = buffer.limit();

                // Tag 0x51 frames are reported with the current send counter rather than a parsed
                // sequence, and command 0x92 is consumed without a callback.
                if(cmd != (byte)0x92) {
                    listener.onCommand(tag, cmd, true, aryLoad, true, sequence, client, false);
                }
            }
            else if(tag == 0x72 || tag == (byte) 0x92 || tag == 0x74) {

                // Media frames hand over all length bytes after the header, with the media
                // sub-header still included, and report command and sequence as 0.
                byte[] aryLoad = new byte[length];
                buffer.get(aryLoad);
                listener.onCommand(tag, 0, true, aryLoad, true, 0, client, false);

                buffer.compact();
                ((Buffer) buffer).flip();
                readSize = buffer.limit();
            }
            else if(tag == (byte)0xC2) {

                // Tag 0xC2 frames are handed over the same way as media frames.
                byte[] aryLoad = new byte[length];
                buffer.get(aryLoad);
                listener.onCommand(tag, 0, true, aryLoad, true, 0, client, false);

                buffer.compact();
                ((Buffer) buffer).flip();
                readSize = buffer.limit();
            }
            else {
                // Frames with any other tag are consumed and dropped so parsing stays aligned on
                // the next header.
                byte[] aryLoad = new byte[length];
                buffer.get(aryLoad);
                buffer.compact();
                ((Buffer) buffer).flip();

                readSize = buffer.limit();
            }
        }
    }

    /**
     * Parses exactly one frame from a UDP or multicast datagram; a datagram too short for its
     * header, for its declared length, or for a 0x21/0x51 sub-header is ignored without a
     * callback.
     */
    private synchronized void parseUdpPacket(byte[] aryData, int dataLen, TcpClient client) {

        if (aryData == null || dataLen < 4 || dataLen > aryData.length) {
            return;
        }

        byte tag = aryData[0];
        int length = 0;
        length = (aryData[2] & 0xff) << 8;
        length |= aryData[3] & 0xff;

        // Example: a 12-byte datagram whose header reports length 10 needs 14 bytes and is
        // dropped.
        if (length + 4 > dataLen) {
            return;
        }

        if (tag == 0x21 || tag == 0x51) {
            if (dataLen < 8 || (length != 0 && length < 4)) {
                return;
            }
        }

        // Command is read from byte 4 and the sequence from bytes 6-7; the payload starts at byte
        // 8, after the 4-byte header and the 4-byte sub-header.
        if (tag == 0x21) {
            byte cmd = aryData[4];
            int seqHigh = (aryData[6] & 0xff) << 8;
            int requestSeq = seqHigh | aryData[7] & 0xff;

            // duplicated datagrams carry the same sequence and are dropped
            if(lastSeq != requestSeq) {
                lastSeq = requestSeq;
                byte[] aryLoad = null;
                if(length != 0) {

                    aryLoad = new byte[length-4];
                    System.arraycopy(aryData, 8, aryLoad, 0, length-4);
                }

                listener.onCommand(tag, cmd, true, aryLoad, true, requestSeq, client, true);
            }
            return;

        }
        else if (tag == 0x51) {
            byte cmd = aryData[4];
            int seqHigh = (aryData[6] & 0xff) << 8;
            int requestSeq = seqHigh | aryData[7] & 0xff;

            if(lastSeq != requestSeq) {
                lastSeq = requestSeq;
                byte[] aryLoad = null;
                if(length != 0) {
                    aryLoad = new byte[length-4];
                    System.arraycopy(aryData, 8, aryLoad, 0, length-4);
                }

                // As in parseBuffer, command 0x92 is consumed without a callback, but its sequence
                // still updates lastSeq.
                if(cmd != (byte)0x92) {
                    listener.onCommand(tag, cmd, true, aryLoad, true, requestSeq, client, true);

                }
            }
            return;
        }
        else if(tag == 0x72 || tag == (byte) 0x92 || tag == 0x74) {

            // Media payload is copied from byte 4, after the header, with the media sub-header
            // kept.
            byte[] aryLoad = new byte[length];
            System.arraycopy(aryData, 4, aryLoad, 0, length);
            listener.onCommand(tag, 0, true, aryLoad, true, 0, client, true);
            return;
        }
        else {
            return;
        }

    }

    /**
     * Allocates a fresh empty receive buffer for the connected client, choosing it by identity:
     * 100 KiB for audio and video, 1000 KiB for a VS client found by identifier, and 200 KiB for
     * any other client, which is treated as the control connection. Every branch clears
     * readingRaw, so a half-read raw sequence does not carry over into a new connection.
     */
    @Override
    public void onConnected(TcpClient client) {
        if(client == audioClient) {
            readingRaw = false;
            audioBuffer = ByteBuffer.allocate(1024*100);
            ((Buffer) audioBuffer).limit(0);
            ((Buffer) audioBuffer).position(0);
            listener.onClientOpened("A", client);
        }
        else if(client == videoClient) {
            readingRaw = false;
            videoBuffer = ByteBuffer.allocate(1024*100);
            ((Buffer) videoBuffer).limit(0);
            ((Buffer) videoBuffer).position(0);
            listener.onClientOpened("V", client);
        }
        else if(videoShareClients.get(client.getIdentifier()) != null) {
            readingRaw = false;
            ByteBuffer buffer = ByteBuffer.allocate(1024*1000);
            ((Buffer) buffer).limit(0);
            ((Buffer) buffer).position(0);
            shareBuffers.put(client, buffer);
            listener.onClientOpened("VS", client);
        }
        else {
            readingRaw = false;
            controlBuffer = ByteBuffer.allocate(1024*200);
            ((Buffer) controlBuffer).limit(0);
            ((Buffer) controlBuffer).position(0);
            listener.onTcpOpened(client);
        }
    }
    /**
     * Reports the close to the listener by client kind. A VS client and its buffer are removed so
     * a reconnect starts clean. Clients matching no branch are not reported.
     */
    @Override
    public void onDisconnected(TcpClient client, boolean retry) {
        if(client == audioClient) {
            listener.onClientClosed("A", client);
        }
        else if(client == videoClient) {
            listener.onClientClosed("V", client);
        }
        else if(videoShareClients.get(client.getIdentifier()) != null) {
            listener.onClientClosed("VS", client);
            videoShareClients.remove(client.getIdentifier());
            shareBuffers.remove(client);
        }
        else if(controlClient == client) {
            listener.onTcpClosed(client, retry);
        }
    }
    /**
     * Control data goes through the frame and raw-sequence parser below, while audio, video and VS
     * data go to parseBuffer with that client's buffer. On any return the read position may be
     * left mid-buffer; this does not matter, because each call first moves the position to the
     * limit to append and then back to 0 to parse.
     */
    @Override
    public void onData(TcpClient client, byte[] data, int bytesRead) {

        if(client == controlClient) {
            ((Buffer) controlBuffer).position(controlBuffer.limit());
            ((Buffer) controlBuffer).limit(controlBuffer.limit()+bytesRead);
            controlBuffer.put(data, 0, bytesRead);
            int nConRemain = controlBuffer.limit();
            ((Buffer) controlBuffer).position(0);
            // Frames are handled in a loop until fewer than 4 unparsed bytes remain or a frame is
            // incomplete.
            while (nConRemain >= 4) {

                // Continues a raw sequence started in an earlier call: each frame is a 4-byte
                // header plus length bytes, and a zero-length frame ends the sequence.
                if (readingRaw) {
                    while (nConRemain >= 4) {
                        controlBuffer.get(frameBytes);
                        byte tag = frameBytes[0];
                        int packetLen = 0;
                        packetLen = (frameBytes[2] & 0xff) << 8;
                        packetLen |= (frameBytes[3] & 0xff);
                        // On the terminator the sequence is reported once more with null data and
                        // last true, and the method returns, so any bytes after the terminator
                        // wait for the next onData call.
                        if (packetLen == 0) {
                            readingRaw = false;

                            controlBuffer.compact();
                            ((Buffer) controlBuffer).flip();
                            nConRemain = controlBuffer.limit();

                            if (listener != null) {
                                listener.onCommand((int) tag, (int) this.pendingCommand, true, null, true, this.pendingValue, client, false);
                                return;
                            } else
                                return;
                        }
                        // An incomplete chunk is left for the next call, which restarts parsing
                        // from the chunk header at index 0.
                        if (packetLen + 4 > nConRemain)
                            return;

                        byte[] code = new byte[packetLen];
                        controlBuffer.get(code);

                        controlBuffer.compact();
                        ((Buffer) controlBuffer).flip();
                        nConRemain = controlBuffer.limit();
                        // Only chunks tagged 0x1 or 17 (0x11) reach the listener, with last false;
                        // other chunks are consumed and dropped.
                        if (tag != 0x1 && tag != 17)
                            continue;
                        if (listener != null)
                            listener.onCommand((int) tag, (int) this.pendingCommand, true, code, false, this.pendingValue, client, false);
                    }
                } else {
                    // Normal mode: each frame has a 4-byte header, and tags 0x21 and 0x51 add a
                    // 4-byte sub-header counted in the length.
                    controlBuffer.get(headerBytes);
                    byte packetTag = headerBytes[0];
                    int lenHigh = (headerBytes[2] & 0xff) << 8;
                    int packetLen = lenHigh | headerBytes[3] & 0xff;
                    // Waits until the whole frame, header included, is buffered.
                    if ((packetLen + 4) > nConRemain) {
                        return;
                    }

                    if (packetLen == 0) {
                        // an empty header starts a raw frame sequence that ends with an empty frame
                        controlBuffer.get(this.subHeaderBytes);
                        byte cmd = this.subHeaderBytes[0];
                        byte cmdResult = this.subHeaderBytes[1];

                        int seqHigh = (this.subHeaderBytes[2] & 0xff) << 8;
                        int requestSeq = seqHigh | this.subHeaderBytes[3] & 0xff;

                        // Saved so every chunk and the terminator can be reported under the
                        // opening header's command and sequence.
                        this.pendingCommand = cmd;
                        this.pendingValue = requestSeq;

                        this.readingRaw = true;

                        controlBuffer.compact();
                        ((Buffer) controlBuffer).flip();
                        nConRemain = controlBuffer.limit();
                        boolean continueNext = false;
                        // Chunks already buffered are handled at once with the same rules as the
                        // raw branch above. If the buffer runs out or a chunk is incomplete,
                        // readingRaw stays true and the next call resumes in the raw branch.
                        while (nConRemain >= 4) {
                            continueNext = false;
                            controlBuffer.get(this.frameBytes);
                            byte tag = this.frameBytes[0];
                            lenHigh = (this.frameBytes[2] & 0xff) << 8;
                            packetLen = lenHigh | (this.frameBytes[3] & 0xff);

                            if (packetLen == 0) {
                                this.readingRaw = false;
                                controlBuffer.compact();
                                ((Buffer) controlBuffer).flip();
                                nConRemain = controlBuffer.limit();

                                if (listener != null) {
                                    listener.onCommand((int) tag, (int) this.pendingCommand, true, null, true, this.pendingValue, client, false);
                                }
                                continueNext = true;
                                break;
                            }

                            // An incomplete chunk ends this pass; continueNext is still false, so
                            // the outer loop stops too.
                            if (packetLen + 4 > nConRemain) break;

                            byte[] code = new byte[packetLen];
                            controlBuffer.get(code);

                            controlBuffer.compact();
                            ((Buffer) controlBuffer).flip();
                            nConRemain = controlBuffer.limit();
                            // 0x11 is the same value as the 17 checked in the raw branch, so both
                            // paths forward the same chunk tags.
                            if (tag == 0x1 || tag == 0x11) {
                                if (listener != null) {
                                    listener.onCommand((int) tag, (int) this.pendingCommand, true, code, false, this.pendingValue, client, false);
                                    continueNext = true;
                                } else {
                                    continueNext = true;
                                }
                            } else {
                                continueNext = true;
                            }
                        }

                        // continueNext is true after the terminator or a consumed chunk, so the
                        // outer loop goes on with whatever frames follow in the buffer.
                        if (continueNext) continue;

                        break;
                    } else if (packetTag == 0x21) {

                        // Result byte 70 marks failure, the same value parseBuffer checks as 0x46.
                        boolean bool = true;
                        controlBuffer.get(this.subHeaderBytes);
                        byte cmd = this.subHeaderBytes[0];
                        byte cmdResult = this.subHeaderBytes[1];

                        int seqHigh = (this.subHeaderBytes[2] & 0xff) << 8;
                        int requestSeq = seqHigh | this.subHeaderBytes[3] & 0xff;

                        if (cmdResult == 70)
                            bool = false;

                        byte[] code = null;
                        if (packetLen != 0) {
                            code = new byte[packetLen - 4];
                            controlBuffer.get(code);
                        }

                        controlBuffer.compact();
                        ((Buffer) controlBuffer).flip();
                        nConRemain = controlBuffer.limit();

                        // The callback runs after compacting, so the listener cannot disturb the
                        // bytes that are still unparsed.
                        listener.onCommand((int) packetTag, (int) cmd, bool, code, true, requestSeq, client, false);

                        continue;
                    } else if (packetTag == 0x51) {
                        controlBuffer.get(this.subHeaderBytes);
                        byte cmd = this.subHeaderBytes[0];

                        byte[] code = null;
                        if (packetLen != 0) {
                            code = new byte[packetLen - 4];
                            controlBuffer.get(code);
                        }

                        controlBuffer.compact();
                        ((Buffer) controlBuffer).flip();
                        nConRemain = controlBuffer.limit();

                        // Unlike parseBuffer, command 0x92 is not filtered here; every 0x51 frame
                        // is reported with the current send counter.
                        listener.onCommand((int) packetTag, (int) cmd, true, code, true, NetworkController.sequence, client, false);

                        continue;
                    } else if (packetTag == 0x72) {

                        byte[] code = null;
                        if (packetLen != 0) {
                            code = new byte[packetLen];
                            controlBuffer.get(code);
                        }
                        controlBuffer.compact();
                        ((Buffer) controlBuffer).flip();
                        nConRemain = controlBuffer.limit();

                        listener.onCommand((int) packetTag, 0, true, code, true, 0, client, false);

                        continue;
                    } else if (packetTag == 116) {
                        byte[] code = null;
                        if (packetLen != 0) {
                            code = new byte[packetLen];
                            controlBuffer.get(code);
                        }
                        controlBuffer.compact();
                        ((Buffer) controlBuffer).flip();
                        nConRemain = controlBuffer.limit();

                        listener.onCommand((int) packetTag, 0, true, code, true, 0, client, false);
                    } else {
                        // Unknown tags are skipped by reading past their length so the next header
                        // lines up.
                        controlBuffer.get(new byte[packetLen]);
                        controlBuffer.compact();
                        ((Buffer) controlBuffer).flip();
                        nConRemain = controlBuffer.limit();
                    }
                }
            }
            return;
        }
        // Data from clients that match none of these branches is dropped.
        if(client == audioClient) parseBuffer(audioBuffer, data, bytesRead, client);
        else if(client == videoClient) parseBuffer(videoBuffer, data, bytesRead, client);
        else if(videoShareClients.get(client.getIdentifier()) != null) parseBuffer((ByteBuffer)shareBuffers.get(client), data, bytesRead, client);
    }
    /**
     * Sequence of the last accepted 0x21 or 0x51 datagram. Both tags share it, so a repeat is
     * dropped only when it directly follows the datagram it copies, which is how requestUdpCommand
     * sends its two copies.
     */
    int lastSeq = 0;

    /**
     * Only forwards the UDP client's tag to onUdpOpened; udpReady stays false until a packet
     * actually arrives.
     */
    @Override
    public void onConnected(UdpClient client) {

        DLog.log("NetworkController","onUDPConnected ========================> ");
        listener.onUdpOpened(client.getTag(), client);


    }
    /**
     * The first received packet proves the UDP path works and switches commands and media to UDP.
     * Frames are reported with audioClient as their client whichever UDP client they came from.
     */
    @Override
    public void onPacket(UdpClient client, byte[] data, int packetLen) {
        if(udpReady == false) udpReady = true;
        parseUdpPacket(data, packetLen, audioClient);
    }

    @Override
    public void onConnected(MulticastClient client) {

        DLog.log("NetworkController","onMulticastConnected ========================> ");


    }
    /**
     * Multicast datagrams use the same one-frame parser as UDP, are reported with audioClient and
     * fromUDP true, and do not change udpReady.
     */
    @Override
    public void onData(MulticastClient client, byte[] data, int bytesRead) {
        parseUdpPacket(data, bytesRead, audioClient);

    }
    /**
     * Returns the live map of request arguments keyed by header sequence; every request method
     * adds an entry, with null for requests without args.
     */
    public Map getPendingRequests() {
        return pendingRequests;
    }
    /**
     * Because the counter wraps at 0xFFFF, a later request with the same sequence overwrites the
     * earlier entry.
     */
    private Map pendingRequests = new HashMap();

}
