/*
 * Manages every network connection of a push-to-talk client: a TCP control connection with
 * optional SSL, TCP and UDP audio and video media connections, per-identifier video-share,
 * file-share and upload TCP connections, paired multicast listeners, and an HTTP client for
 * provisioning requests. Outgoing requests get an 8-byte header holding a frame type, a 16-bit
 * size, a command byte and a 16-bit sequence number taken from a static counter, and each request
 * body is recorded in a sequence map under that number. Incoming TCP bytes are appended to a
 * receive ByteBuffer per connection and cut into complete frames, including multipart responses
 * spread over several reads, while each UDP or multicast datagram is parsed as a single frame.
 * Decoded messages reach the NetworkControllerDelegate through onPTTMessages. The delegate must be
 * set before connecting, and the first UDP datagram switches audio sending from TCP to UDP.
 */
package com.lorletra.propttsdk.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.lorletra.propttsdk.core.PTTController;
import com.lorletra.propttsdk.network.http.HTTPClient;
import com.lorletra.propttsdk.network.tcp.TCPClient;
import com.lorletra.propttsdk.network.udp.MulticastClient;
import com.lorletra.propttsdk.network.udp.UDPClient;
import com.lorletra.propttsdk.utils.DLog;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class NetworkController implements TCPClient.PTTSocketDelegate, UDPClient.PTTSocketDelegate, MulticastClient.PTTSocketDelegate {
    static final String TAG = "NetworkController";
    /**
     * Application context handed to every socket client built here and used to look up the Wi-Fi
     * and connectivity system services.
     */
    private Context context;
    /**
     * Fixed connections built once in the constructor and reused across reconnects; the connect
     * methods only rewrite their address, port and options before connecting again.
     */
    TCPClient _tcpControlClient;
    TCPClient _tcpAudioMediaClient;
    TCPClient _tcpVideoMediaClient;
    UDPClient _udpAudioMediaClient;
    UDPClient _udpVideoMediaClient;

    /**
     * Multicast listeners keyed by port; multicastMediaSessionConnect always adds a pair, at the
     * given port and port + 1.
     */
    Map<Integer, MulticastClient> _multicastPosrts = new HashMap<>();

    /**
     * True once a UDP datagram has arrived; while set and the UDP audio client reports connected,
     * audio requests and audio frames go over UDP instead of TCP. serverSessionConnect and
     * disableUDP clear it.
     */
    boolean _activeUDP = false;

    /**
     * Dynamic connections keyed by the identifier given to tcpMediaSessionConnect; a second
     * connect with the same identifier replaces the stored client. Only video-share clients report
     * to this class; file-share and upload clients report to the delegate the caller passed.
     */
    Map<String, TCPClient> _tcpVideoShareClients = new HashMap<>();
    Map<String, TCPClient> _tcpFileShareClients = new HashMap<>();
    Map<String, TCPClient> _tcpUploadClients = new HashMap<>();

    /**
     * Most recent HTTP request; each requestCommandByHTTP call replaces it, so cancelHTTP only
     * reaches the latest one.
     */
    HTTPClient _httpClient;
    /**
     * Receive buffers: bytes in [0, limit) have been received but not parsed yet, position is 0
     * between reads, and each buffer is reallocated empty when its connection reports connected.
     */
    private ByteBuffer _receivedData;
    private ByteBuffer _receivedAudioData;
    private ByteBuffer _receivedVideoData;
    /**
     * One receive buffer per video-share client object, created in onTCPConnected and dropped in
     * onTCPDisConnected or disconnect().
     */
    private Map<TCPClient, ByteBuffer> _receivedVideoShareDatas = new HashMap<>();

    /**
     * Static, so the first multicastMediaSessionConnect that finds wifiLock null creates and
     * acquires both locks for the whole process, and all instances share them.
     */
    static WifiManager.MulticastLock multicastLock;
    static WifiManager.WifiLock wifiLock;

    /**
     * Control-stream state: true between a zero-size multipart start frame and its zero-length
     * terminator chunk, so the next read resumes chunk parsing. Every onTCPConnected clears it,
     * whichever client connected.
     */
    private boolean _isParsingMultiparts = false;

    /**
     * Scratch arrays that all the TCP parsers reuse for every 4-byte header they read; their
     * contents only hold meaning right after the get that filled them.
     */
    private byte[] basic_header = new byte[4];
    private byte[] response_header = new byte[4];
    private byte[] notification_header = new byte[4];
    private byte[] multipart_header = new byte[4];
    /**
     * Command and sequence number of the multipart response in progress, saved so that chunks
     * arriving in later reads can still be reported with them after the start frame is consumed.
     */
    private byte _lastMultiPartCommand;
    private int _lastMultiPartSeq;

    /**
     * Base address that requestCommandByHTTP appends its request paths to; setProvisionServerUri
     * changes it for later requests.
     */
    private String provisionServerUri = "http://provision.example:8088";

    /**
     * Receives all connection events and parsed messages; most callbacks call it without a null
     * check, so it must be set before any connect call.
     */
    private NetworkControllerDelegate delegate;

    public void setDelegate(NetworkControllerDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Applies the timeout to the three fixed TCP clients and to every dynamic client currently in
     * the maps; clients created later take the readTimeout argument of tcpMediaSessionConnect
     * instead. UDP and multicast clients are left unchanged.
     */
    public void setReadTimeOut(int readTimeOut) {
        _tcpControlClient.setReadTimeout(readTimeOut);
        _tcpAudioMediaClient.setReadTimeout(readTimeOut);
        _tcpVideoMediaClient.setReadTimeout(readTimeOut);
        if (_tcpVideoShareClients != null) {
            for (TCPClient tcpClient : _tcpVideoShareClients.values()) {
                tcpClient.setReadTimeout(readTimeOut);
            }
        }
        if (_tcpFileShareClients != null) {
            for (TCPClient tcpClient : _tcpFileShareClients.values()) {
                tcpClient.setReadTimeout(readTimeOut);
            }
        }
        if (_tcpUploadClients != null) {
            for (TCPClient tcpClient : _tcpUploadClients.values()) {
                tcpClient.setReadTimeout(readTimeOut);
            }
        }
    }

    /**
     * Reflects only the control connection; the media connections keep their own state.
     */
    public boolean isServerSessionConnected() {
        return _tcpControlClient.isConnected();
    }

    public String getProvisionServerUri() {
        return this.provisionServerUri;
    }

    public void setProvisionServerUri(String provisionServerUri) {
        this.provisionServerUri = provisionServerUri;
    }

    /**
     * The certificate is held by the control TCP client, and HTTP requests also receive it through
     * getRootCACertificate.
     */
    public void setRootCACertificate(String rootCACertificate) {
        _tcpControlClient.setRootCACertificate(rootCACertificate);
    }

    public String getRootCACertificate() {
        return _tcpControlClient.getRootCACertificate();
    }

    /**
     * Builds the fixed clients with this object as their delegate but opens nothing; connections
     * start only in the connect methods. The media TCP clients start with SSL off, while the
     * control client keeps the TCPClient default until serverSessionConnect sets it.
     */
    public NetworkController(Context context) {
        this.context = context;
        this._tcpControlClient = new TCPClient(context);
        _tcpControlClient.setDelegate(this);

        this._tcpAudioMediaClient = new TCPClient(context);
        this._tcpAudioMediaClient.useSSL = false;
        _tcpAudioMediaClient.setDelegate(this);

        this._tcpVideoMediaClient = new TCPClient(context);
        this._tcpVideoMediaClient.useSSL = false;
        _tcpVideoMediaClient.setDelegate(this);


        // The UDP clients are built with the labels "A" and "B"; onUDPConnected reports
        // client.getMediaType() to the delegate.
        this._udpAudioMediaClient = new UDPClient(context, "A");
        _udpAudioMediaClient.setDelegate(this);

        this._udpVideoMediaClient = new UDPClient(context, "B");
        _udpVideoMediaClient.setDelegate(this);
    }

    /*------------------------------------------------------------------------------------*
     * PTT protocol header.
     *------------------------------------------------------------------------------------*/
    public static int seq = 0;
    /**
     * Frame types go in byte 0 of every frame, and the MULTIPART_* values go in byte 0 of each
     * 4-byte multipart chunk header. The parsers deliver only chunks of type 0x01 or 0x11, so
     * MULTIPART_IMAGE and REQUEST_JSON, both 0x11, pass the same test.
     */
    public static final byte MULTIPART_JSON 	= 0x01;
    public static final byte MULTIPART_IMAGE 	= 0x11;
    public static final byte REQUEST_JSON 		= 0x11;
    public static final byte REQUEST_MULTIPART 	= 0x19;
    public static final byte RESPONSE_JSON 		= 0x21;
    public static final byte NOTIFICATION_JSON 	= 0x51;
    public static final byte RESPONSE_MULTIPART	= 0x29;

    /**
     * Command codes go in byte 4, the first byte of the second header. The request, response and
     * notification of one operation share a value because the frame type already tells them apart.
     * A command code may equal a frame-type value, as CONNECT_REQ and REQUEST_JSON do, because the
     * two sit in different bytes.
     */
    public static final byte CONNECT_REQ 							= 0x11;
    public static final byte CONNECT_RES 							= 0x11;
    public static final byte DISCONNECT_REQ 						= 0x12;
    public static final byte DISCONNECT_RES 						= 0x12;
    public static final byte SETUP_REQ 								= 0x13;
    public static final byte SETUP_RES 								= 0x13;
    public static final byte CONNECT2_REQ 							= 0x15;
    public static final byte CONNECT2_RES 							= 0x15;
    public static final byte DISCONNECT2_NOT 						= 0x16;
    public static final byte CONNECT2_NOT 							= 0x15;
    public static final byte CHANNELS_REQ 							= 0x17;
    public static final byte CHANNELS_RES 							= 0x17;
    public static final byte MEMBERS_REQ 							= 0x18;
    public static final byte MEMBERS_RES 							= 0x18;
    public static final byte READY_REQ 								= 0x1A;
    public static final byte READY_RES 								= 0x1A;
    public static final byte READY_NOT                              = 0x1A;
    public static final byte UNREADY_REQ 							= 0x1B;
    public static final byte UNREADY_RES 							= 0x1B;
    public static final byte UNREADY_NOT 							= 0x1B;
    public static final byte AWAKE_CHANNEL_USER_REQ 				= 0x1E;
    public static final byte AWAKE_CHANNEL_USER_RES 				= 0x1E;
    public static final byte AWAKE_CHANNEL_USER_NOT 				= 0x1E;
    public static final byte AWAKE_USER_REQ 						= 0x1F;
    public static final byte AWAKE_USER_RES 						= 0x1F;
    public static final byte BUDDY_GROUPS_REQ 						= 0x31;
    public static final byte BUDDY_GROUPS_RES 						= 0x31;
    public static final byte BUDDIES_REQ 							= 0x33;
    public static final byte BUDDIES_RES 							= 0x33;
    public static final byte BUDDY_PHOTO_REQ 						= 0x34;
    public static final byte BUDDY_PHOTO_RES 						= 0x34;
    public static final byte ADD_BUDDY_REQ 						= 0x35;
    public static final byte ADD_BUDDY_RES 							= 0x35;
    public static final byte ADD_BUDDY_NOT 							= 0x35;
    public static final byte ADDED_BUDDY_REQ 						= 0x36;
    public static final byte ADDED_BUDDY_RES 						= 0x36;
    public static final byte ADDED_BUDDY_NOT 						= 0x36;
    public static final byte DELETE_BUDDY_REQ 						= 0x37;
    public static final byte DELETE_BUDDY_RES 						= 0x37;
    public static final byte ORGANIZATIONS_REQ 						= 0x38;
    public static final byte ORGANIZATIONS_RES 						= 0x38;
    public static final byte CHILDORGANIZATIONSUSERS_REQ 			= 0x3B;
    public static final byte CHILDORGANIZATIONSUSERS_RES 			= 0x3B;
    public static final byte USERS_REQ 								= 0x3A;
    public static final byte USERS_RES 								= 0x3A;
    public static final byte PROFILE_REQ 							= 0x21;
    public static final byte PROFILE_RES 							= 0x21;
    public static final byte SEARCH_CHANNEL_REQ 					= 0x4A;
    public static final byte SEARCH_CHANNEL_RES 					= 0x4A;
    public static final byte CHANNEL_INFO_REQ 						= 0x4B;
    public static final byte CHANNEL_INFO_RES 						= 0x4B;
    public static final byte SEARCH_PROFILE_REQ						= 0x24;
    public static final byte SEARCH_PROFILE_RES						= 0x24;
    public static final byte CREATE_CHANNEL_REQ 					= 0x41;
    public static final byte CREATE_CHANNEL_RES 					= 0x41;
    public static final byte CREATE_CHANNEL_NOT 					= 0x41;
    public static final byte UPDATE_CHANNEL_REQ 					= 0x42;
    public static final byte UPDATE_CHANNEL_RES 					= 0x42;
    public static final byte UPDATE_CHANNEL_NOT 					= 0x42;
    public static final byte DELETE_CHANNEL_REQ 					= 0x43;
    public static final byte DELETE_CHANNEL_RES 					= 0x43;
    public static final byte DELETE_CHANNEL_NOT 					= 0x43;
    public static final byte SUBSCRIBE_CHANNEL_REQ 					= 0x45;
    public static final byte SUBSCRIBE_CHANNEL_RES 					= 0x45;
    public static final byte SUBSCRIBE_CHANNEL_NOT 					= 0x45;
    public static final byte SUBSCRIBED_CHANNEL_REQ 				= 0x46;
    public static final byte SUBSCRIBED_CHANNEL_RES 				= 0x46;
    public static final byte SUBSCRIBED_CHANNEL_NOT 				= 0x46;
    public static final byte UNSUBSCRIBE_CHANNEL_REQ 				= 0x47;
    public static final byte UNSUBSCRIBE_CHANNEL_RES 				= 0x47;
    public static final byte UNSUBSCRIBE_CHANNEL_NOT 				= 0x47;
    public static final byte CANCEL_SUBSCRIBE_CHANNEL_REQ 			= 0x48;
    public static final byte CANCEL_SUBSCRIBE_CHANNEL_RES 			= 0x48;
    public static final byte CANCEL_SUBSCRIBE_CHANNEL_NOT 			= 0x48;

    public static final byte INVITE_USER_REQ 						= 0x51;
    public static final byte INVITE_USER_RES 						= 0x51;
    public static final byte INVITE_USER_NOT 						= 0x51;
    public static final byte RING_USER_REQ 							= 0x52;
    public static final byte RING_USER_RES 							= 0x52;
    public static final byte RING_USER_NOT 							= 0x52;
    public static final byte INVITED_USER_REQ 						= 0x53;
    public static final byte INVITED_USER_RES 						= 0x53;
    public static final byte INVITED_USER_NOT 						= 0x53;
    public static final byte CANCEL_INVITE_USER_REQ 				= 0x54;
    public static final byte CANCEL_INVITE_USER_RES 				= 0x54;
    public static final byte CANCEL_INVITE_USER_NOT 				= 0x54;
    public static final byte ACK_INVITE_USER_REQ                    = 0x55;
    public static final byte ACK_INVITE_USER_RES                    = 0x55;
    public static final byte ACK_INVITE_USER_NOT                    = 0x55;

    /**
     * Values above 0x7F need a (byte) cast and become negative Java bytes; comparisons with
     * received bytes still match because both sides hold the same signed byte.
     */
    public static final byte HEARTBIT_REQ 							= (byte)0x91;
    public static final byte HEARTBIT_RES 							= (byte)0x91;
    public static final byte KEEP_ALIVE_NOT 						= (byte)0x92;
    public static final byte SYSCOMMAND_NOT                         = (byte)0x94;
    public static final byte PRESET_REQ                             = (byte)0xB2;
    public static final byte PRESET_RES                             = (byte)0xB2;
    public static final byte NOTICES_REQ                            = (byte)0xB1;
    public static final byte NOTICES_RES                            = (byte)0xB1;

    public static final byte SEND_MESSAGE_TO_CHANNEL_REQ 			= 0x71;
    public static final byte SEND_MESSAGE_TO_CHANNEL_RES 			= 0x71;
    public static final byte SEND_MESSAGE_TO_CHANNEL_NOT 			= 0x71;
    public static final byte SEND_MESSAGE_TO_USER_REQ 				= 0x72;
    public static final byte SEND_MESSAGE_TO_USER_RES 				= 0x72;
    public static final byte SEND_MESSAGE_TO_USER_NOT 				= 0x72;
    public static final byte ACK_MESSAGE_TO_USER_REQ 				= 0x73;
    public static final byte ACK_MESSAGE_TO_USER_RES 				= 0x73;
    public static final byte ACK_MESSAGE_TO_USER_NOT 				= 0x73;

    public static final byte SEND_ALERT_TO_CUSTOMER_REQ 			= 0x7A;
    public static final byte SEND_ALERT_TO_CUSTOMER_RES 			= 0x7A;
    public static final byte SEND_ALERT_TO_CUSTOMER_NOT 			= 0x7A;
    public static final byte ACK_ALERT_TO_CUSTOMER_REQ 				= 0x7B;
    public static final byte ACK_ALERT_TO_CUSTOMER_RES 				= 0x7B;
    public static final byte ACK_ALERT_TO_CUSTOMER_NOT 				= 0x7B;

    public static final byte SEND_ALERT_TO_CHANNEL_REQ 				= 0x7C;
    public static final byte SEND_ALERT_TO_CHANNEL_RES 				= 0x7C;
    public static final byte SEND_ALERT_TO_CHANNEL_NOT 				= 0x7C;
    public static final byte ACK_ALERT_TO_CHANNEL_REQ 				= 0x7D;
    public static final byte ACK_ALERT_TO_CHANNEL_RES 				= 0x7D;
    public static final byte ACK_ALERT_TO_CHANNEL_NOT 				= 0x7D;

    public static final byte CALL_FUNC_TO_CHANNEL_REQ 				= 0x7F;
    public static final byte CALL_FUNC_TO_CHANNEL_RES 				= 0x7F;
    public static final byte CALL_FUNC_TO_CHANNEL_NOT 				= 0x7F;

    public static final byte LOCK_CHANNEL_REQ 						= 0x61;
    public static final byte LOCK_CHANNEL_RES 						= 0x61;
    public static final byte LOCK_CHANNEL_NOT 						= 0x61;
    public static final byte UNLOCK_CHANNEL_REQ 					= 0x62;
    public static final byte UNLOCK_CHANNEL_RES 					= 0x62;
    public static final byte UNLOCK_CHANNEL_NOT 					= 0x62;

    public static final byte UPDATE_PROVISION_REQ 					= 0x25;
    public static final byte UPDATE_PROVISION_RES 					= 0x25;
    public static final byte UPDATE_PROVISION_NOT 					= 0x25;
    public static final byte UPDATE_PROFILE_REQ 					= 0x22;
    public static final byte UPDATE_PROFILE_RES 					= 0x22;
    public static final byte UPDATE_PROFILE_NOT 					= 0x22;
    public static final byte UPDATE_PHOTO_REQ 						= 0x23;
    public static final byte UPDATE_PHOTO_RES 						= 0x23;
    public static final byte UPDATE_PRESENCE_REQ 					= 0x2A;
    public static final byte UPDATE_PRESENCE_RES 					= 0x2A;
    public static final byte UPDATE_PRESENCE_NOT 					= 0x2A;

    public static final byte EXTERNAL_MESSAGE_TO_CHANNEL_NOT 		= (byte)0xA7;
    public static final byte SEND_EXTERNAL_MESSAGE_TO_RELAY_REQ 	= (byte)0xA6;
    public static final byte SEND_EXTERNAL_MESSAGE_TO_RELAY_RES 	= (byte)0xA6;
    public static final byte SEND_EXTERNAL_MESSAGE_TO_PTT_REQ 		= (byte)0xA5;
    public static final byte SEND_EXTERNAL_MESSAGE_TO_PTT_RES 		= (byte)0xA5;
    public static final byte EXTERNAL_MESSAGE_TO_CUSTOMER_NOT 		= (byte)0xA9;
    public static final byte EXTERNAL_MESSAGE_TO_USER_NOT 			= (byte)0xA8;

    public static final byte SEND_CUSTOM_MESSAGE_TO_CHANNEL_REQ     = (byte)0xA1;
    public static final byte SEND_CUSTOM_MESSAGE_TO_CHANNEL_RES     = (byte)0xA1;
    public static final byte SEND_CUSTOM_MESSAGE_TO_CHANNEL_NOT     = (byte)0xA1;

    public static final byte SEND_CUSTOM_MESSAGE_TO_USER_REQ 		= (byte)0xA2;
    public static final byte SEND_CUSTOM_MESSAGE_TO_USER_RES 		= (byte)0xA2;
    public static final byte SEND_CUSTOM_MESSAGE_TO_USER_NOT 		= (byte)0xA2;
    public static final byte ACK_CUSTOM_MESSAGE_TO_USER_REQ 		= (byte)0xA3;
    public static final byte ACK_CUSTOM_MESSAGE_TO_USER_RES 		= (byte)0xA3;
    public static final byte ACK_CUSTOM_MESSAGE_TO_USER_NOT 		= (byte)0xA3;

    public static final byte QOS_BIN                                = (byte)0xA2;

    public static final byte UPLOADONLY_RES                         = (byte)0xF5;
    public static final byte UPLOADONLY_REQ                         = (byte)0xF5;
    public static final byte UPLOADONLY_NOT                         = (byte)0xF5;

    public static final byte UPLOAD_RES                             = (byte)0xF1;
    public static final byte UPLOAD_REQ                             = (byte)0xF1;
    public static final byte UPLOAD_NOT                             = (byte)0xF1;

    public static final byte DOWNLOAD_RES 							= (byte)0xF3;
    public static final byte DOWNLOAD_REQ 							= (byte)0xF3;
    public static final byte DOWNLOAD_NOT 							= (byte)0xF3;

    public static final byte SHARE_FILE_RES 						= (byte)0x85;
    public static final byte SHARE_FILE_REQ 						= (byte)0x85;
    public static final byte SHARE_FILE_NOT 						= (byte)0x85;
    public static final byte UNSHARE_FILE_RES 						= (byte)0x86;
    public static final byte UNSHARE_FILE_REQ 						= (byte)0x86;
    public static final byte UNSHARE_FILE_NOT 						= (byte)0x86;

    public static final byte SHARE_VIDEO_RES 						= (byte)0x81;
    public static final byte SHARE_VIDEO_REQ 						= (byte)0x81;
    public static final byte SHARE_VIDEO_NOT 						= (byte)0x81;
    public static final byte UNSHARE_VIDEO_RES 						= (byte)0x82;
    public static final byte UNSHARE_VIDEO_REQ 						= (byte)0x82;
    public static final byte UNSHARE_VIDEO_NOT 						= (byte)0x82;

    public static final byte CHANNEL_LOCATIONS_RES 					= (byte)0xE1;
    public static final byte CHANNEL_LOCATIONS_REQ 					= (byte)0xE1;

    /**
     * Binary frame types for media: PTT_BIN wraps audio and PTT video frames, VIDEO_BIN wraps
     * video-share frames, CODEC2_BIN wraps the short codec2 audio frame and BULK_BIN wraps file
     * chunks. KEEP_ALIVE_NOT and VIDEO_BIN share 0x92 without conflict because one is a command
     * byte and the other a frame type.
     */
    public static final byte PTT_BIN                                = 0x72;
    public static final byte VIDEO_BIN                              = (byte)0x92;
    public static final byte CODEC2_BIN                             = 0x74;
    public static final byte BULK_BIN                               = (byte)0xC2;
    /*------------------------------------------------------------------------------------*
     * Error code.
     *------------------------------------------------------------------------------------*/
    public static final int BAD_REQUEST 					= 400;
    /**
     * Integer status codes that follow HTTP numbering, plus 481 for channel-not-found and 509 for
     * the bandwidth limit.
     */
    public static final int UNAUTHORIZED 					= 401;
    public static final int PAYMENT_REQUIRED 				= 402;
    public static final int FORBIDDEN						= 403;
    public static final int NOT_FOUND						= 404;
    public static final int METHOD_NOT_ALLOWED				= 405;
    public static final int REQUEST_TIMEOUT					= 408;
    public static final int CHANNEL_NOT_FOUND				= 481;
    public static final int INTERNAL_SERVER_ERROR			= 500;
    public static final int SERVICE_UNAVAILABLE				= 503;
    public static final int GATEWAY_TIMEOUT					= 504;
    public static final int BANDWIDTH_LIMIT_EXCEEDED		= 509;
    public static final int LOCKED							= 423;
    public static final int PRECONDITION_FAILD				= 412;
    public static final int PRECONDITION_REQUIRED			= 428;
    public static final int UPGRADE_REQUIRED				= 426;
    /*------------------------------------------------------------------------------------*
     * PTT protocol command interface
     *------------------------------------------------------------------------------------*/
    public static final String PROVISION_REQ = "PROVISION_REQ";
    /**
     * Keys for requestCommandByHTTP, compared with equals; any other string sends nothing.
     */
    public static final String ALLOC_VIDEO_REQ = "ALLOC_VIDEO_REQ";
    public static final String RESOLVE_VIDEO_REQ = "RESOLVE_VIDEO_REQ";

    /*------------------------------------------------------------------------------------*
     * lifecycle etc.
     *------------------------------------------------------------------------------------*/
    private final int CONNECT = 0;
    /**
     * Together with CONNECT above, selects the action in the private sendMessage overloads; any
     * other value makes sendMessage do nothing.
     */
    private final int DISCONNECT = 1;

    /**
     * Body of each outgoing request, keyed by the sequence number written into its header, so the
     * fromSeq of a response can be matched to what was sent. A bodyless request stores null so
     * that its key still exists; this class only adds entries, and callers reach the map through
     * getSequneceMap.
     */
    private Map<Integer, JSONObject> _sequneceMap = new HashMap<>();
    /*------------------------------------------------------------------------------------*
     * protocol etc.
     *------------------------------------------------------------------------------------*/
    private static byte[] requesterHeader(byte type, int size, byte command) {
        // Builds the 8-byte request header: type, 0, 16-bit big-endian size, command, 0, then the
        // 16-bit big-endian sequence number. The size counts the bytes after the first four. The
        // method writes the current static seq and then advances it, wrapping from 65535 back to
        // 0, so callers read seq before calling to learn which number was used. For example, seq
        // 300 writes 0x01 0x2C and leaves seq at 301.
        byte[] data = new byte[8];
        data[0] = type;
        data[1] = 0;
        data[2] = (byte)((size >> 8) & 0xFF);
        data[3] = (byte)(size & 0xFF);
        data[4] = command;
        data[5] = 0;
        data[6] = (byte)((seq >> 8) & 0xFF);
        data[7] = (byte)(seq & 0xFF);
        seq++;
        if(seq > 65535) {
            seq = 0;
        }
        return data;
    }
    /**
     * 4-byte multipart chunk header: chunk type, 0, then a 16-bit big-endian chunk length, which
     * caps a chunk at 65535 bytes; a length of 0 marks the end of the parts.
     */
    private byte[] multipartHeader(byte type, int size) {
        byte[] data = new byte[4];
        data[0] = type;
        data[1] = 0;
        data[2] = (byte)((size >> 8) & 0xFF);
        data[3] = (byte)(size & 0xFF);
        return data;
    }
    /**
     * Frames a JSON request: the body length plus 4 goes into the size field, and the array holds
     * the 8 header bytes followed by the body. A 10-byte body gives size 14 and an 18-byte array;
     * a null or empty body gives only the 8-byte header with size 4. For bodies over 65531 bytes
     * the size field keeps only the low 16 bits.
     */
    public static byte[] makeRequesterHeader(byte command, byte[] bodyData) {
        ByteBuffer byteBuffer = null;
        if(bodyData != null && bodyData.length > 0) {
            int length = bodyData.length + 4;
            byteBuffer = ByteBuffer.allocate(length + 4);
            byteBuffer.position(0);
            byteBuffer.put(requesterHeader(REQUEST_JSON, length, command));
            byteBuffer.put(bodyData);
            byteBuffer.position(0);
        } else {
            byteBuffer = ByteBuffer.allocate(8);
            byteBuffer.position(0);
            byteBuffer.put(requesterHeader(REQUEST_JSON, 4, command));
            byteBuffer.position(0);
        }

        return byteBuffer.array();
    }
    /**
     * Codec2 audio framing. The 4-byte header's size is length + 5, counting the 4 session bytes
     * and 1 packed byte. Next come the big-endian session id, then a byte whose high nibble is the
     * low 4 bits of reserved and whose low nibble is the low 4 bits of seq, then length bytes of
     * body. For example, reserved 1 and seq 0x1F pack to 0x1F, and a 20-byte body gives size 25
     * and a 29-byte array.
     */
    private byte[] makeCodec2Header(int session, int reserved, short seq, byte[] bodyData, int length) {
        byte[] data = new byte[9];

        data[0] = CODEC2_BIN;
        data[1] = 0;
        int size = length + 5;
        data[2] = (byte)((size >> 8) & 0xFF);
        data[3] = (byte)(size & 0xFF);
        data[4] = (byte)((session >> 24) & 0xFF);
        data[5] = (byte)((session >> 16) & 0xFF);
        data[6] = (byte)((session >> 8) & 0xFF);
        data[7] = (byte)((session) & 0xFF);
        data[8] = (byte)((((reserved << 4) & 0xF0) | (seq & 0x0F)) & 0xFF);
        ByteBuffer byteBuffer = ByteBuffer.allocate(data.length + length);
        byteBuffer.position(0);
        byteBuffer.put(data, 0, data.length);
        byteBuffer.put(bodyData, 0, length);
        byteBuffer.position(0);
        return byteBuffer.array();
    }
    /**
     * Media framing: a 12-byte block (type, 0, size, 16-bit seq, 0, push, 32-bit session), then an
     * 8-byte block (32-bit time, reserved1, proto, low byte of reserved2, reserved3), then the
     * body, with all multi-byte fields big-endian. The size, length + 16, counts everything after
     * the first four bytes; a 100-byte body gives size 116 (0x00 0x74) and a 120-byte array.
     */
    private byte[] makeMediaHeader(byte command, short seq, int session, byte reserved1, byte proto, int time, short reserved2, byte reserved3, byte[] bodyData, int length, int push) {
        byte[] data = new byte[12];

        data[0] = command;
        data[1] = 0;
        int size = length + 16;
        data[2] = (byte)((size >> 8) & 0xFF);
        data[3] = (byte)(size & 0xFF);
        data[4] = (byte)((seq >> 8) & 0xFF);
        data[5] = (byte)(seq & 0xFF);
        data[6] = 0;
        data[7] = (byte)push;
        data[8] = (byte)((session >> 24) & 0xFF);
        data[9] = (byte)((session >> 16) & 0xFF);
        data[10] = (byte)((session >> 8) & 0xFF);
        data[11] = (byte)(session & 0xFF);
        byte[] header = new byte[8];
        header[0] = (byte)(((time >> 24) & 0xFF));
        header[1] = (byte)(((time >> 16) & 0xFF));
        header[2] = (byte)(((time >> 8) & 0xFF));
        header[3] = (byte)((time & 0xFF));
        header[4] = reserved1;
        header[5] = proto;
        header[6] = (byte)(reserved2 & 0xFF);
        header[7] = reserved3;

        ByteBuffer byteBuffer = ByteBuffer.allocate(data.length + header.length + length);
        byteBuffer.position(0);
        byteBuffer.put(data, 0, data.length);
        byteBuffer.put(header, 0, header.length);
        byteBuffer.put(bodyData, 0, length);
        byteBuffer.position(0);
        return byteBuffer.array();
    }
    /**
     * File-chunk framing: a 4-byte header with size 4 + length, then four bytes of which only the
     * last carries seq, so only its low 8 bits survive (seq 257 is sent as 1). The buffer position
     * is left at the end, which array() ignores.
     */
    private byte[] makeBulkHeader(byte command, int seq, byte[] bodyData, int length) {
        byte[] header = new byte[4];

        header[0] = command;
        header[1] = 0;
        int size = 4 + length;
        header[2] = (byte)((size >> 8) & 0xFF);
        header[3] = (byte)(size & 0xFF);

        byte[] data = new byte[4];
        data[0] = 0;
        data[1] = 0;
        data[2] = 0;
        data[3] = (byte)seq;

        ByteBuffer byteBuffer = ByteBuffer.allocate(header.length + data.length + length);
        byteBuffer.position(0);
        byteBuffer.put(header, 0, header.length);
        byteBuffer.put(data, 0, data.length);
        byteBuffer.put(bodyData, 0, length);
        return byteBuffer.array();
    }
    /*------------------------------------------------------------------------------------*
     * control protocol
     *------------------------------------------------------------------------------------*/
    // connect
    public boolean serverSessionConnect(String address, int port, boolean ssl) {
        // Stores the target on the control client and clears _activeUDP, so audio goes over TCP
        // until a UDP datagram arrives again. sendMessage always returns 0, so the boolean result
        // is true whenever connect() returns normally and does not tell whether the connection
        // succeeded.
        this._tcpControlClient.address = address;
        this._tcpControlClient.port = port;
        this._tcpControlClient.useSSL = ssl;
        this._tcpControlClient.setIdentifier(address + ":" + port);
        _activeUDP = false;
        PTTController.getInstance().writeLog("SYS", "Controller,serverSessionConnect," + address + "," + port);
        return sendMessage(CONNECT, this._tcpControlClient) == 0;
    }
    /**
     * Connects a media TCP session by type. "A" and "V" reconfigure and reconnect the fixed audio
     * and video clients, while "VS", "FS" and "US" create a new client stored under identifier.
     * Only "VS" clients use this object as delegate, so only their data is parsed here; "FS" and
     * "US" clients report to the passed delegate, which the other types ignore. Any other mt
     * returns null without connecting, and a null mt throws NullPointerException.
     */
    public TCPClient tcpMediaSessionConnect(String mt, String address, int port, boolean ssl, String identifier, int readTimeout, TCPClient.PTTSocketDelegate delegate) {
        TCPClient client = null;
        if(mt.equals("A")) {
            this._tcpAudioMediaClient.address = address;
            this._tcpAudioMediaClient.port = port;
            this._tcpAudioMediaClient.useSSL = ssl;
            this._tcpAudioMediaClient.setReadTimeout(readTimeout);
            this._tcpAudioMediaClient.setIdentifier(identifier);
            client = this._tcpAudioMediaClient;
            sendMessage(CONNECT, _tcpAudioMediaClient);
        } else if(mt.equals("V")) {
            this._tcpVideoMediaClient.address = address;
            this._tcpVideoMediaClient.port = port;
            this._tcpVideoMediaClient.useSSL = ssl;
            this._tcpVideoMediaClient.setReadTimeout(readTimeout);
            this._tcpVideoMediaClient.setIdentifier(identifier);
            client = this._tcpVideoMediaClient;
            sendMessage(CONNECT, _tcpVideoMediaClient);
        } else if(mt.equals("VS")) {
            client = new TCPClient(this.context);
            client.setDelegate(this);
            client.address = address;
            client.port = port;
            client.useSSL = ssl;
            client.setReadTimeout(readTimeout);
            client.setIdentifier(identifier);
            _tcpVideoShareClients.put(identifier, client);
            sendMessage(CONNECT, client);

        } else if(mt.equals("FS")) {
            client = new TCPClient(this.context);
            client.setDelegate(delegate);
            client.address = address;
            client.port = port;
            client.useSSL = ssl;
            client.setReadTimeout(readTimeout);
            client.setIdentifier(identifier);
            _tcpFileShareClients.put(identifier, client);
            sendMessage(CONNECT, client);
        } else if(mt.equals("US")) {
            client = new TCPClient(this.context);
            client.setDelegate(delegate);
            client.address = address;
            client.port = port;
            client.useSSL = ssl;
            client.setReadTimeout(readTimeout);
            client.setIdentifier(identifier);
            _tcpUploadClients.put(identifier, client);
            sendMessage(CONNECT, client);
        }
        return client;
    }
    /**
     * UDP counterpart that handles only "A" and "V"; any other mt returns null. Traffic still
     * stays on TCP until an incoming datagram sets _activeUDP.
     */
    public UDPClient udpMediaSessionConnect(String mt, String address, int port, String identifier) {
        UDPClient client = null;
        if(mt.equals("A")) {
            this._udpAudioMediaClient.address = address;
            this._udpAudioMediaClient.port = port;
            this._udpAudioMediaClient.setIdentifier(identifier);
            client = this._udpAudioMediaClient;
            sendMessage(CONNECT, _udpAudioMediaClient);
        } else if(mt.equals("V")) {
            this._udpVideoMediaClient.address = address;
            this._udpVideoMediaClient.port = port;
            this._udpVideoMediaClient.setIdentifier(identifier);
            client = this._udpVideoMediaClient;
            sendMessage(CONNECT, _udpVideoMediaClient);
        }
        return client;
    }

    /**
     * On first use, creates a high-performance Wi-Fi lock and a reference-counted multicast lock
     * and acquires both. It then opens two multicast listeners, on port and port + 1, whose data
     * goes to parseUDPMediaControlPacket, and returns true. For example, port 5000 opens 5000 and
     * 5001, and multicastMediaSessionDisconnect(5000) later closes both.
     */
    public boolean multicastMediaSessionConnect(String address, int port) {
        if(wifiLock == null){
            WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            if (wifi != null){
                wifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, TAG);
                multicastLock = wifi.createMulticastLock(TAG);
                multicastLock.setReferenceCounted(true);
                wifiLock.acquire();
                multicastLock.acquire();
            }
        }

        {
            MulticastClient multicastClient = new MulticastClient(this.context);
            multicastClient.setDelegate(this);
            multicastClient.address = address;
            multicastClient.port = port;
            multicastClient.connect();
            _multicastPosrts.put(port, multicastClient);
        }
        {
            port = port + 1;
            MulticastClient multicastClient = new MulticastClient(this.context);
            multicastClient.setDelegate(this);
            multicastClient.address = address;
            multicastClient.port = port;
            multicastClient.connect();
            _multicastPosrts.put(port, multicastClient);
        }
        return true;
    }

    /**
     * Closes and removes the listeners at port and port + 1, skipping any that are absent, so it
     * takes the same base port that was passed to multicastMediaSessionConnect. Returns true.
     */
    public boolean multicastMediaSessionDisconnect(int port) {
        {
            MulticastClient mutlticastClient = _multicastPosrts.get(port);
            if(mutlticastClient != null) {
                mutlticastClient.disconnect();
                _multicastPosrts.remove(port);
            }
        }
        {
            MulticastClient mutlticastClient = _multicastPosrts.get(port + 1);
            if (mutlticastClient != null) {
                mutlticastClient.disconnect();
                _multicastPosrts.remove(port + 1);
            }
        }
        return true;
    }

    /**
     * Tears down every connection. The control client goes first, marked as a requested disconnect
     * and given the int argument as its reason. The fixed media clients follow, then every dynamic
     * TCP client and every multicast listener, and each map is cleared after its loop finishes.
     * The method holds the object lock, which the packet parsers also use. Returns 0.
     */
    public synchronized int disconnect(int client) {
        DLog.log(TAG, "disconnect start reason : " + client);
        this._tcpControlClient.setIsRequestedDisconnect(true);
        this._tcpControlClient.setReason(client);
        sendMessage(DISCONNECT, this._tcpControlClient);
        this._tcpAudioMediaClient.setIsRequestedDisconnect(true);
        sendMessage(DISCONNECT, this._tcpAudioMediaClient);
        this._tcpVideoMediaClient.setIsRequestedDisconnect(true);
        sendMessage(DISCONNECT, this._tcpVideoMediaClient);
        sendMessage(DISCONNECT, this._udpAudioMediaClient);
        sendMessage(DISCONNECT, this._udpVideoMediaClient);

        if(_tcpVideoShareClients != null) {
            for (TCPClient tcpClient : _tcpVideoShareClients.values()) {
                sendMessage(DISCONNECT, tcpClient);
            }
            _tcpVideoShareClients.clear();
            _receivedVideoShareDatas.clear();
        }

        if(_tcpFileShareClients != null) {
            for (TCPClient tcpClient : _tcpFileShareClients.values()) {
                sendMessage(DISCONNECT, tcpClient);
            }
            _tcpFileShareClients.clear();
        }

        if(_tcpUploadClients != null) {
            for (TCPClient tcpClient : _tcpUploadClients.values()) {
                sendMessage(DISCONNECT, tcpClient);
            }
            _tcpUploadClients.clear();
        }

        if(_multicastPosrts != null) {
            for (MulticastClient multicastClient : _multicastPosrts.values()) {
                multicastClient.disconnect();
            }
            _multicastPosrts.clear();
        }
        return 0;
    }

    /**
     * Disconnects one client and ignores null; it does not touch the maps, so for a video-share
     * client the removal is left to onTCPDisConnected. Returns 0.
     */
    public int disconnectVideoShare(TCPClient tcpClient) {
        if(tcpClient != null) {
            sendMessage(DISCONNECT, tcpClient);
        }
        return 0;
    }

    /**
     * Disconnects only the UDP audio client and clears _activeUDP, sending audio back to TCP; the
     * UDP video client is left as it is.
     */
    public void disableUDP() {
        sendMessage(DISCONNECT, this._udpAudioMediaClient);
        _activeUDP = false;
    }

    /**
     * Cancels only the most recent HTTP request, if there is one.
     */
    public void cancelHTTP() {
        if(_httpClient != null) {
            _httpClient.cancel();
        }
    }
    /**
     * Builds an HTTPClient whose onResponse forwards to responseBlock. It points the client at a
     * path under provisionServerUri, chosen by command and, for provisioning and video allocation,
     * also by runOverSIP, and posts jsonObject. Only the PROVISION_REQ branch catches exceptions
     * from execute, logging them; in the other two they reach the caller. An unknown command sends
     * nothing, and the method returns 0 whenever it returns.
     */
    public int requestCommandByHTTP(boolean runOverSIP, String command, JSONObject jsonObject, final HttpResponseBlock responseBlock) {
        PTTController.getInstance(context).writeLog("SYS", "Controller,requestCommandByHTTP," + command + "," + provisionServerUri + ",isNetworkAvailable:" + isNetworkAvailable(context));
        if(command.equals(PROVISION_REQ)) {
            _httpClient = new HTTPClient() {
                @Override
                public void onResponse(boolean isError, int responseCode, String result, String newURL) {
                    responseBlock.onResponse(isError, responseCode, result, newURL);
                }
            };

            _httpClient.urlRequest = provisionServerUri + (runOverSIP ? "/pv/provisionDeviceUser" : "/pv/provisionUser");
            _httpClient.method = "POST";
            _httpClient.body = jsonObject;
            try {
                _httpClient.execute(getRootCACertificate(), context);
            } catch (Exception e) {
                PTTController.getInstance(context).writeLog("SYS", "Controller,requestCommandByHTTP," + command + ",e:" + e.getMessage());
            }
        } else if(command.equals(ALLOC_VIDEO_REQ)) {
            _httpClient = new HTTPClient() {
                @Override
                public void onResponse(boolean isError, int responseCode, String result, String newURL) {
                    responseBlock.onResponse(isError, responseCode, result, newURL);
                }
            };

            _httpClient.urlRequest = provisionServerUri + (runOverSIP ? "/pv/getVideoServerForDeviceUser" : "/pv/getVideoServer");
            _httpClient.method = "POST";
            _httpClient.body = jsonObject;
            _httpClient.execute(getRootCACertificate(), context);
        } else if(command.equals(RESOLVE_VIDEO_REQ)) {
            _httpClient = new HTTPClient() {
                @Override
                public void onResponse(boolean isError, int responseCode, String result, String newURL) {
                    responseBlock.onResponse(isError, responseCode, result, newURL);
                }
            };

            _httpClient.urlRequest = provisionServerUri + "/pv/resolveVideoServer";
            _httpClient.method = "POST";
            _httpClient.body = jsonObject;
            _httpClient.execute(getRootCACertificate(), context);
        }
        return 0;
    }

    /**
     * Uploads a photo on the control connection and returns the sequence number in its header, or
     * -1 when not connected. A null body sends a bare UPDATE_PHOTO_REQ with size 4. Otherwise it
     * sends a request header with size 0, which marks a multipart message, then chunks of at most
     * 65535 bytes each behind a multipart header, then a zero-length terminator header.
     */
    public int requestPhotoImageByTCP(byte[] bodyData) {
        int lastSeq = seq;
        if(!this._tcpControlClient.isConnected()) {
            return -1;
        }

        if(bodyData == null) {
            byte[] data = requesterHeader(REQUEST_JSON, 4, UPDATE_PHOTO_REQ);
            this._tcpControlClient.appendPacket(data);
            return lastSeq;
        }

        // The staging buffer must hold the 8-byte request header, a 4-byte chunk header and a full
        // 65535-byte chunk; the request header goes only into the first packet.
        ByteBuffer byteBuffer = ByteBuffer.allocate(131070);
        byteBuffer.position(0);
        byte[] header = requesterHeader(REQUEST_MULTIPART, 0, UPDATE_PHOTO_REQ);
        byteBuffer.put(header);
        int total = bodyData.length;
        byte[] chunkBuffer = new byte[65535];
        ByteBuffer bodyBuffer = ByteBuffer.wrap(bodyData);
        bodyBuffer.position(0);
        // For example, a 100000-byte photo goes out as a 65547-byte packet (8 + 4 + 65535), then a
        // 34469-byte packet (4 + 34465), then the 4-byte terminator.
        while(total > 0) {
            if(total > 65535) {
                byte[] multipartHeader = multipartHeader(REQUEST_JSON, 65535);
                byteBuffer.put(multipartHeader);
                bodyBuffer.get(chunkBuffer, 0, 65535);
                byteBuffer.put(chunkBuffer);
                int length = byteBuffer.position();

                byte[] buffer = new byte[length];
                byteBuffer.position(0);
                byteBuffer.get(buffer, 0, length);
                this._tcpControlClient.appendPacket(buffer);
                total -= 65535;
                // Reset so that the next chunk is staged from offset 0 rather than after the data
                // already sent.
                byteBuffer.clear();
            } else {
                byte[] multipartHeader = multipartHeader(REQUEST_JSON, total);
                byte[] chunkBuffer2 = new byte[total];
                byteBuffer.put(multipartHeader);
                bodyBuffer.get(chunkBuffer2, 0, total);
                byteBuffer.put(chunkBuffer2);
                int length = byteBuffer.position();

                byte[] buffer = new byte[length];
                byteBuffer.position(0);
                byteBuffer.get(buffer, 0, length);
                this._tcpControlClient.appendPacket(buffer);
                total = 0;
            }
        }
        // The zero-length chunk header ends the multipart message, the same chunedLen == 0 case
        // the receiving parser acts on.
        byte[] multipartHeader = multipartHeader(REQUEST_JSON, 0);
        this._tcpControlClient.appendPacket(multipartHeader);

        return lastSeq;
    }

    /**
     * Sends a JSON request on the control connection and returns the sequence number in its
     * header, or -1 when not connected, in which case nothing is recorded. The body is stored in
     * _sequneceMap under seq before makeRequesterHeader advances the counter, so the key matches
     * the header.
     */
    public int requestCommandByTCP(byte command, JSONObject jsonObject) {
        PTTController.getInstance().writeLog("NET", "NetworkController,requestCommandByTCP,isConnected:" + this._tcpControlClient.isConnected() + "," + command);
        if(!this._tcpControlClient.isConnected()) {
            return -1;
        }
        if(jsonObject != null) {
            _sequneceMap.put(seq, jsonObject);
        } else {
            _sequneceMap.put(seq, null);
        }
        // A null object sends an empty body, which gives an 8-byte packet with size 4; getBytes()
        // uses the platform default charset, which is UTF-8 on Android.
        String bodyData = (jsonObject != null) ? jsonObject.toString() : "";
        int lastSeq = seq;
        this._tcpControlClient.appendPacket(makeRequesterHeader(command, bodyData.getBytes()));
        // The requested-disconnect flag is set on the client after the request is queued;
        // disconnect() sets the same flag before closing.
        if (command == DISCONNECT_REQ) {
            this._tcpControlClient.setIsRequestedDisconnect(true);
        }
        return lastSeq;
    }

    /**
     * Sends an audio-channel request over UDP only while the UDP audio client is connected and a
     * datagram has already arrived (_activeUDP); otherwise it uses TCP. Returns the chosen path's
     * sequence number or -1.
     */
    public int requestCommandByAudio(byte command, JSONObject jsonObject) {
        if(this._udpAudioMediaClient.isConnected() && _activeUDP) {
            return this.requestCommandByUDPAudio(command, jsonObject);
        } else {
            return this.requestCommandByTCPAudio(command, jsonObject);
        }
    }
    /**
     * TCP audio counterpart of requestCommandByTCP: records the body under the current seq and
     * returns that number, or returns -1 without recording when the audio client isn't connected.
     */
    public int requestCommandByTCPAudio(byte command, JSONObject jsonObject) {
        if(!this._tcpAudioMediaClient.isConnected()) {
            return -1;
        }

        if(jsonObject != null) {
            _sequneceMap.put(seq, jsonObject);
        } else {
            _sequneceMap.put(seq, null);
        }
        String bodyData = (jsonObject != null) ? jsonObject.toString() : "";
        int lastSeq = seq;
        this._tcpAudioMediaClient.appendPacket(makeRequesterHeader(command, bodyData.getBytes()));
        return lastSeq;
    }

    /**
     * Same framing over UDP, but the packet is queued twice, so the server may receive the same
     * sequence number twice; returns -1 without recording when not connected.
     */
    public int requestCommandByUDPAudio(byte command, JSONObject jsonObject) {
        if(!this._udpAudioMediaClient.isConnected()) {
            return -1;
        }

        if(jsonObject != null) {
            _sequneceMap.put(seq, jsonObject);
        } else {
            _sequneceMap.put(seq, null);
        }
        String bodyData = (jsonObject != null) ? jsonObject.toString() : "";
        int lastSeq = seq;
        byte[] packet = makeRequesterHeader(command, bodyData.getBytes());
        this._udpAudioMediaClient.appendPacket(packet);
        this._udpAudioMediaClient.appendPacket(packet);
        return lastSeq;
    }

    /**
     * Request on the fixed video TCP client, with the same recording and return rules as
     * requestCommandByTCP.
     */
    public int requestCommandByTCPVideo(byte command, JSONObject jsonObject) {
        if(!this._tcpVideoMediaClient.isConnected()) {
            return -1;
        }
        if(jsonObject != null) {
            _sequneceMap.put(seq, jsonObject);
        } else {
            _sequneceMap.put(seq, null);
        }
        String bodyData = (jsonObject != null) ? jsonObject.toString() : "";
        int lastSeq = seq;
        this._tcpVideoMediaClient.appendPacket(makeRequesterHeader(command, bodyData.getBytes()));
        return lastSeq;
    }

    /**
     * Request on the given video-share client, which must not be null; same recording and return
     * rules as requestCommandByTCP.
     */
    public int requestCommandByTCPVideoShare(TCPClient tcpClient, byte command, JSONObject jsonObject) {
        if(!tcpClient.isConnected()) {
            return -1;
        }
        if(jsonObject != null) {
            _sequneceMap.put(seq, jsonObject);
        } else {
            _sequneceMap.put(seq, null);
        }
        String bodyData = (jsonObject != null) ? jsonObject.toString() : "";
        int lastSeq = seq;
        tcpClient.appendPacket(makeRequesterHeader(command, bodyData.getBytes()));
        return lastSeq;
    }

    /**
     * Frames one audio frame and sends it over UDP while _activeUDP is set and the UDP audio
     * client is connected, otherwise over TCP, and returns -1 if neither applies. Command 0x14
     * selects the short codec2 framing, with push in the high nibble and reserved2 as the 4-bit
     * sequence. Any other value uses PTT_BIN media framing, where command fills the 16-bit seq
     * field and unkown1 the proto byte.
     */
    public int sendAudioPTT(short command, int sesstion, int unkown1, int time, short reserved2, byte[] codec, int length, int push) {
        byte[] headerAndBody;
        if(command == 0x14) {
            headerAndBody = makeCodec2Header(sesstion, push, reserved2, codec, length);
        } else {
            headerAndBody = makeMediaHeader(PTT_BIN, command, sesstion, (byte) 0, (byte) unkown1, time, reserved2, (byte) 0, codec, length, push);
        }
        if(this._udpAudioMediaClient.isConnected() && _activeUDP) {
            return this._udpAudioMediaClient.appendPacket(headerAndBody);
        } else if(this._tcpAudioMediaClient.isConnected()) {
            return this._tcpAudioMediaClient.appendPacket(headerAndBody);
        }
        return -1;
    }

    /**
     * Sends a PTT video frame on the fixed video TCP client with PTT_BIN framing, codecType in the
     * proto byte and push 0; returns -1 when not connected.
     */
    public int sendVideoPTT(short command, int sesstion, byte codecType, int time, short reserved2, byte[] codec, int length) {
        if(this._tcpVideoMediaClient.isConnected()) {
            byte[] headerAndBody;
            headerAndBody = makeMediaHeader(PTT_BIN, command, sesstion, (byte) 0, codecType, time, reserved2, (byte) 0, codec, length, 0);
            return this._tcpVideoMediaClient.appendPacket(headerAndBody);
        }
        return -1;
    }

    /**
     * Sends a video-share frame on the given client with VIDEO_BIN framing; codecType goes into
     * reserved1 and unknow1 into the proto byte, the reverse of the slots sendVideoPTT uses.
     * Returns -1 when not connected.
     */
    public int sendVideo(short command, int sesstion, byte codecType, byte unknow1, int time, short reserved2, byte unknow2, byte[] codec, int length, TCPClient tcpClient) {
        if(tcpClient.isConnected()) {
            byte[] headerAndBody;
            headerAndBody = makeMediaHeader(VIDEO_BIN, command, sesstion, codecType, unknow1, time, reserved2, unknow2, codec, length, 0);
            return tcpClient.appendPacket(headerAndBody);
        }
        return -1;
    }

    /**
     * Sends one file chunk through sendPacketDirect rather than appendPacket and returns its
     * result, or -1 when not connected.
     */
    public int sendFile(int seq, byte[] codec, int length, TCPClient tcpClient) {
        if(tcpClient.isConnected()) {
            byte[] headerAndBody;
            headerAndBody = makeBulkHeader(BULK_BIN, seq, codec, length);
            return tcpClient.sendPacketDirect(headerAndBody);
        }
        return -1;
    }

    /**
     * Maps CONNECT and DISCONNECT onto the client's connect() and disconnect(); other values do
     * nothing, and the result is always 0.
     */
    private int sendMessage(int client, TCPClient tcpClient) {

        switch (client) {
            case CONNECT:
                tcpClient.connect();
                break;

            case DISCONNECT:
                tcpClient.disconnect();
                break;
        }

        return 0;
    }
    /**
     * UDP overload with the same rules.
     */
    private int sendMessage(int client, UDPClient udpClient) {

        switch (client) {
            case CONNECT:
                udpClient.connect();
                break;

            case DISCONNECT:
                udpClient.disconnect();
                break;
        }

        return 0;
    }
    /**
     * Forwards every error from the control connection. From the fixed media clients and
     * registered video-share clients only errorCode -3 is forwarded, and other codes are dropped.
     * File-share and upload clients report errors to their own delegate, not here.
     */
    @Override
    public void onTCPError(TCPClient client, int errorCode, String message) {
        if(client == this._tcpControlClient) {
            this.delegate.onPTTServerError(errorCode, message, client);
        } else if(client == this._tcpAudioMediaClient || client == this._tcpVideoMediaClient || _tcpVideoShareClients.get(client.getIdentifier()) != null) {
            if(errorCode == -3) {
                this.delegate.onPTTServerError(errorCode, message, client);
            }
        }
    }

    /**
     * Gives each connection an empty receive buffer (limit 0, position 0): 102400 bytes for audio
     * and video, 1024000 for each video-share client and 204800 for the control stream. A client
     * that matches none of the media checks is treated as the control connection, and every branch
     * clears _isParsingMultiparts.
     */
    @Override
    public void onTCPConnected(TCPClient client) {
        if(client == this._tcpAudioMediaClient) {
            _isParsingMultiparts = false;
            _receivedAudioData = ByteBuffer.allocate(102400);
            _receivedAudioData.limit(0);
            _receivedAudioData.position(0);
            delegate.onTCPMediaSessionConnected("A", client);
        } else if(client == this._tcpVideoMediaClient) {
            _isParsingMultiparts = false;
            _receivedVideoData = ByteBuffer.allocate(102400);
            _receivedVideoData.limit(0);
            _receivedVideoData.position(0);
            delegate.onTCPMediaSessionConnected("V", client);
        } else if(_tcpVideoShareClients.get(client.getIdentifier()) != null){
            _isParsingMultiparts = false;
            ByteBuffer byteBuffer = ByteBuffer.allocate(1024000);
            byteBuffer.limit(0);
            byteBuffer.position(0);
            _receivedVideoShareDatas.put(client, byteBuffer);
            delegate.onTCPMediaSessionConnected("VS", client);
        } else {
            _isParsingMultiparts = false;
            _receivedData = ByteBuffer.allocate(204800);
            _receivedData.limit(0);
            _receivedData.position(0);
            this.delegate.onServerSessionConnected(client);
        }
    }

    /**
     * Reports media or control disconnects to the delegate. Video-share clients are also removed
     * from both maps, so any later data from them is no longer parsed.
     */
    @Override
    public void onTCPDisConnected(TCPClient client, boolean abnormal) {
        if(client == this._tcpAudioMediaClient) {
            delegate.onTCPMediaSessionDisConnected("A", client);
        } else if(client == this._tcpVideoMediaClient) {
            delegate.onTCPMediaSessionDisConnected("V", client);
        } else if(_tcpVideoShareClients.get(client.getIdentifier()) != null) {
            delegate.onTCPMediaSessionDisConnected("VS", client);
            _tcpVideoShareClients.remove(client.getIdentifier());
            _receivedVideoShareDatas.remove(client);
        } else if(this._tcpControlClient == client) {
            this.delegate.onServerSessionDisConnected(client, abnormal);
        }
    }


    /**
     * Control-stream parser. New bytes are appended after the unparsed tail, then complete frames
     * are consumed from offset 0. After each frame, compact() followed by flip() moves the
     * leftover bytes to the front and sets limit to their count. An early return leaves the tail
     * in place, because the next call moves position to limit before appending and back to 0
     * before parsing.
     */
    @Override
    public void onTCPDataReceived(TCPClient client, byte[] bodyData, int length) {
        if(client == this._tcpControlClient) {
            // Append step: with 10 unparsed bytes and 50 new ones, writing starts at offset 10 and
            // limit becomes 60. limit() cannot exceed the 204800-byte capacity, so the unparsed
            // tail plus one read must fit.
            _receivedData.position(_receivedData.limit());
            _receivedData.limit(_receivedData.limit() + length);
            _receivedData.put(bodyData, 0, length);
            int dataLen = _receivedData.limit();
            _receivedData.position(0);
            // Fewer than 4 bytes cannot hold a frame header, so they wait for the next read.
            while (dataLen >= 4) {
                // Continuation path: the start frame was consumed by an earlier call, so the saved
                // _lastMultiPartCommand and _lastMultiPartSeq identify the message.
                if(_isParsingMultiparts) {
                    // continue a multipart response whose chunks arrive in later packets
                    while (dataLen >= multipart_header.length) {
                        _receivedData.get(multipart_header);
                        int chunedLen = (multipart_header[2] & 0xFF) << 8 | (multipart_header[3] & 0xFF);

                        // 현재 받은 데이터 길이가 0
                        if (chunedLen == 0) {
                            this._isParsingMultiparts = false;
                            _receivedData.compact();
                            _receivedData.flip();
                            if (delegate != null) {
                                // The terminator is reported with a null packet and responded
                                // true, and the method returns right after it, so any frames
                                // behind it stay buffered until the next read.
                                delegate.onPTTMessages(multipart_header[0], _lastMultiPartCommand, true, null, true, _lastMultiPartSeq, client, false);
                            }
                            return;
                        }
                        // Incomplete chunk: its header stays in the buffer and is read again next
                        // time, because parsing restarts from offset 0.
                        if (dataLen < multipart_header.length + chunedLen) {
                            return;
                        }
                        byte[] packet = new byte[chunedLen];
                        _receivedData.get(packet); // 헤더 빼고
                        _receivedData.compact();  // 이전 오프셋을 현재 pos 위치로 이동
                        _receivedData.flip();
                        dataLen = _receivedData.limit();
                        // Chunks whose type is neither 0x01 nor 0x11 are consumed and skipped.
                        if (multipart_header[0] != MULTIPART_JSON && multipart_header[0] != REQUEST_JSON) {
                            continue;
                        }

                        if (delegate != null) {
                            // Each chunk is reported by itself with responded false, so one
                            // message can arrive over several callbacks.
                            delegate.onPTTMessages(multipart_header[0], _lastMultiPartCommand, true, packet, false, _lastMultiPartSeq, client, false);
                        }
                    }
                    return;
                }

                // Frame header: type, 0, then a big-endian size that counts the bytes after these
                // four.
                _receivedData.get(basic_header);
                byte type = basic_header[0];
                int remindLen = ((basic_header[2] & 0xFF) << 8) | (basic_header[3] & 0xFF);
                // The whole frame has not arrived yet; for example, a size of 100 needs 104
                // buffered bytes.
                if(dataLen < (remindLen + basic_header.length)) {
                    return;
                }

                if (remindLen == 0) {
                    // a zero length header starts a multipart response
                    _receivedData.get(response_header);
                    // The second header holds the command and the sequence number of the request
                    // this multipart response answers; both are saved for the continuation path.
                    byte command = response_header[0];
                    int fromSeq = (response_header[2] & 0xFF) << 8 | (response_header[3] & 0xFF);
                    _lastMultiPartCommand = command;
                    _lastMultiPartSeq = fromSeq;

                    // chunk를 기다리는 상태로 변경
                    _isParsingMultiparts = true;
                    _receivedData.compact();
                    _receivedData.flip();
                    dataLen = _receivedData.limit();

                    // Set when a chunk is incomplete, so that the outer loop returns instead of
                    // reading a partial chunk as a frame. After a terminator the outer loop
                    // continues with any frames that follow.
                    boolean waitOtherPacket = false;
                    while (dataLen >= multipart_header.length) {
                        _receivedData.get(multipart_header);
                        int chunedLen = (multipart_header[2] & 0xFF) << 8 | (multipart_header[3] & 0xFF);

                        // 현재 받은 데이터 길이가 0
                        if (chunedLen == 0) {
                            this._isParsingMultiparts = false;
                            _receivedData.compact();
                            _receivedData.flip();
                            dataLen = _receivedData.limit();

                            if (delegate != null) {
                                delegate.onPTTMessages(multipart_header[0], command, true, null, true, fromSeq, client, false);
                            }
                            break;
                        }
                        if (dataLen < multipart_header.length + chunedLen) {
                            waitOtherPacket = true;
                            break;
                        }
                        byte[] packet = new byte[chunedLen];
                        _receivedData.get(packet); // 헤더 빼고
                        _receivedData.compact();  // 이전 오프셋을 현재 pos 위치로 이동
                        _receivedData.flip();
                        dataLen = _receivedData.limit();
                        if (multipart_header[0] != MULTIPART_JSON && multipart_header[0] != REQUEST_JSON) {
                            continue;
                        }

                        if (delegate != null) {
                            delegate.onPTTMessages(multipart_header[0], command, true, packet, false, fromSeq, client, false);
                        }
                    }
                    if (waitOtherPacket) {
                        return;
                    }
                    continue;
                }

                // Single JSON response: the body is the size minus 4 bytes after the second
                // header, so size 20 gives a 16-byte body. Success is false only when the reserved
                // byte equals 0x46.
                if (type == RESPONSE_JSON) {
                    _receivedData.get(response_header);
                    byte command = response_header[0];
                    byte reserved1 = response_header[1];
                    int fromSeq = (response_header[2] & 0xFF) << 8 | (response_header[3] & 0xFF);
                    byte[] packet = null;
                    if(remindLen != 0) {
                        packet = new byte[remindLen - 4];
                        _receivedData.get(packet);
                    }
                    _receivedData.compact();
                    _receivedData.flip();
                    dataLen = _receivedData.limit();
                    delegate.onPTTMessages(type, command, (reserved1 != (byte)0x46), packet, true, fromSeq, client, false);
                } else if (type == NOTIFICATION_JSON) {
                    _receivedData.get(response_header);
                    byte command = response_header[0];
                    byte[] packet = null;
                    if(remindLen != 0) {
                        packet = new byte[remindLen - 4];
                        _receivedData.get(packet);
                    }
                    _receivedData.compact();
                    _receivedData.flip();
                    dataLen = _receivedData.limit();
                    delegate.onPTTMessages(type, command, true, packet, true, seq, client, false);
                } else if(type == PTT_BIN) {
                    byte[] packet = new byte[remindLen];
                    _receivedData.get(packet);
                    _receivedData.compact();
                    _receivedData.flip();
                    dataLen = _receivedData.limit();
                    delegate.onPTTMessages(type, 0, true, packet, true, 0, client, false);
                } else if(type == CODEC2_BIN) {
                    byte[] packet = new byte[remindLen];
                    _receivedData.get(packet);
                    _receivedData.compact();
                    _receivedData.flip();
                    dataLen = _receivedData.limit();
                    delegate.onPTTMessages(type, 0, true, packet, true, 0, client, false);
                } else {
                    byte[] packet = new byte[remindLen];
                    _receivedData.get(packet);
                    _receivedData.compact();
                    _receivedData.flip();
                    dataLen = _receivedData.limit();
                }
            }
        }
        // media : audio
        else if(client == this._tcpAudioMediaClient) {
            // The media and video-share streams use parseTCPMediaControlPacket with their own
            // buffers; it has no multipart handling.
            parseTCPMediaControlPacket(_receivedAudioData, bodyData, length, client);
        }
        // media : video
        else if(client == this._tcpVideoMediaClient) {
            parseTCPMediaControlPacket(_receivedVideoData, bodyData, length, client);
        } else if(_tcpVideoShareClients.get(client.getIdentifier()) != null) {
            // The buffer was registered by onTCPConnected under this client object.
            ByteBuffer videoShareData = _receivedVideoShareDatas.get(client);
            parseTCPMediaControlPacket(videoShareData, bodyData, length, client);
        }
    }

    /**
     * Media-stream parser, run under the object lock. It appends new bytes after the unparsed tail
     * and parses complete frames from offset 0. Position is 0 on entry because parsing always ends
     * with compact/flip or an explicit reset, so the new limit equals the old limit plus length.
     * Unlike the control parser it drops KEEP_ALIVE_NOT notifications, delivers VIDEO_BIN and
     * BULK_BIN frames, and keeps no multipart state.
     */
    private synchronized void parseTCPMediaControlPacket(ByteBuffer byteBuffer, byte[] bodyData, int length, TCPClient client) {
        int oldLen = byteBuffer.limit();
        byteBuffer.limit(byteBuffer.limit() + byteBuffer.position() + length);
        byteBuffer.position(oldLen);
        byteBuffer.put(bodyData, 0, length);
        int dataLen = byteBuffer.limit();
        byteBuffer.position(0);
        byte command;
        byte type;
        byte reserved1;
        int fromSeq = 0;
        while (dataLen >= 4) {
            int remindLen;
            byteBuffer.get(basic_header);
            remindLen = ((basic_header[2] & 0xFF) << 8) | (basic_header[3] & 0xFF);
            if(dataLen < (remindLen + basic_header.length)) {
                // Rewind so the partial frame is read again in full on the next call.
                byteBuffer.position(0);
                break;
            }
            type = basic_header[0];
            if (type == RESPONSE_JSON) {
                byteBuffer.get(response_header);
                command = response_header[0];
                reserved1 = response_header[1];
                fromSeq = (response_header[2] & 0xFF) << 8 | (response_header[3] & 0xFF);
                byte[] packet = null;
                if(remindLen != 0) {
                    packet = new byte[remindLen - 4];
                    byteBuffer.get(packet);
                }
                byteBuffer.compact();
                byteBuffer.flip();
                dataLen = byteBuffer.limit();
                delegate.onPTTMessages(type, command, (reserved1 != (byte)0x46), packet, true, fromSeq, client, false);
            } else if (type == NOTIFICATION_JSON) {
                byteBuffer.get(response_header);
                command = response_header[0];
                byte[] packet = null;
                if(remindLen != 0) {
                    packet = new byte[remindLen - 4];
                    byteBuffer.get(packet);
                }
                byteBuffer.compact();
                byteBuffer.flip();
                dataLen = byteBuffer.limit();
                // Keep-alives are consumed without reaching the delegate.
                if (command != KEEP_ALIVE_NOT) {
                    delegate.onPTTMessages(type, command, true, packet, true, seq, client, false);
                }
            } else if(type == VIDEO_BIN) {
                byte[] packet = new byte[remindLen];
                byteBuffer.get(packet);
                delegate.onPTTMessages(type, 0, true, packet, true, 0, client, false);
                byteBuffer.compact();
                byteBuffer.flip();
                dataLen = byteBuffer.limit();
            } else if(type == PTT_BIN || type == CODEC2_BIN) {
                byte[] packet = new byte[remindLen];
                byteBuffer.get(packet);
                delegate.onPTTMessages(type, 0, true, packet, true, 0, client, false);
                byteBuffer.compact();
                byteBuffer.flip();
                dataLen = byteBuffer.limit();
            } else if(type == BULK_BIN) {
                byte[] packet = new byte[remindLen];
                byteBuffer.get(packet);
                delegate.onPTTMessages(type, 0, true, packet, true, 0, client, false);
                byteBuffer.compact();
                byteBuffer.flip();
                dataLen = byteBuffer.limit();
            } else {
                byte[] packet = new byte[remindLen];
                byteBuffer.get(packet);
                byteBuffer.compact();
                byteBuffer.flip();
                dataLen = byteBuffer.limit();
            }
        }
    }
    /**
     * Parses one datagram as exactly one frame starting at offset 0 and ignores any bytes after
     * that frame. It returns silently unless the header and declared size fit within min(length,
     * array size) and, for JSON frames, the 8 header bytes are present and the size is 0 or at
     * least 4. Messages are reported with the TCP audio client object that was passed in and with
     * udp set to true.
     */
    private synchronized void parseUDPMediaControlPacket(byte[] bodyData, int length, TCPClient client) {
        if (bodyData == null) {
            return;
        }
        int available = Math.min(length, bodyData.length);
        if (available < 4) {
            return;
        }
        byte type = bodyData[0];
        int remindLen = (bodyData[2] & 0xFF) << 8 | (bodyData[3] & 0xFF);
        if (remindLen + 4 > available) {
            return;
        }
        if (type == RESPONSE_JSON || type == NOTIFICATION_JSON) {
            if (available < 8 || (remindLen != 0 && remindLen < 4)) {
                return;
            }
        }

        if (type == RESPONSE_JSON) {
            byte command = bodyData[4];
            int fromSeq = (bodyData[6] & 0xFF) << 8 | (bodyData[7] & 0xFF);
            // Only a sequence number equal to the last one accepted is dropped, so consecutive
            // copies are filtered: seq 7, 7, 8 delivers 7 and 8. lastUDPSeq is shared by UDP and
            // multicast input.
            if(lastUDPSeq == fromSeq) {
                return;
            }
            lastUDPSeq = fromSeq;

            byte[] packet = null;
            if(remindLen != 0) {
                packet = new byte[remindLen - 4];
                System.arraycopy(bodyData, 8, packet, 0, remindLen - 4);
            }
            // UDP responses are always reported as successful; the reserved byte is not checked
            // here.
            delegate.onPTTMessages(type, command, true, packet, true, fromSeq, client, true);
        } else if (type == NOTIFICATION_JSON) {
            byte command = bodyData[4];
            int fromSeq = (bodyData[6] & 0xFF) << 8 | (bodyData[7] & 0xFF);
            if(lastUDPSeq == fromSeq) {
                return;
            }
            lastUDPSeq = fromSeq;

            byte[] packet = null;
            if(remindLen != 0) {
                packet = new byte[remindLen - 4];
                System.arraycopy(bodyData, 8, packet, 0, remindLen - 4);
            }
            if (command != KEEP_ALIVE_NOT) {
                delegate.onPTTMessages(type, command, true, packet, true, fromSeq, client, true);
            }
        } else if(type == PTT_BIN || type == VIDEO_BIN || type == CODEC2_BIN) {
            byte[] packet = new byte[remindLen];
            System.arraycopy(bodyData, 4, packet, 0, remindLen);
            delegate.onPTTMessages(type, 0, true, packet, true, 0, client, true);
        }
    }
    /**
     * Sequence number of the last JSON frame accepted by parseUDPMediaControlPacket, from either
     * UDP or multicast.
     */
    int lastUDPSeq = 0;

    /**
     * Forwards the connection together with the value client.getMediaType() returns.
     */
    @Override
    public void onUDPConnected(UDPClient client) {
        DLog.log(TAG, "onUDPConnected ========================> ");
        delegate.onUDPMediaSessionConnected(client.getMediaType(), client);
    }

    @Override
    public void onUDPDisConnected(UDPClient client, boolean isRequested) {
    }

    /**
     * The first datagram from any UDP client sets _activeUDP, which moves audio requests and
     * frames to UDP; the data is parsed as if it came from the TCP audio connection.
     */
    @Override
    public void onUDPDataReceived(UDPClient client, byte[] bodyData, int length) {
        if(_activeUDP == false) {
            _activeUDP = true;
        }
        parseUDPMediaControlPacket(bodyData, length, _tcpAudioMediaClient);
    }

    @Override
    public void onUDPError(UDPClient client, int errorCode, String message) {
    }

    @Override
    public void onMulticastConnected(MulticastClient client) {
        DLog.log(TAG, "onMulticastConnected ========================> ");
    }

    @Override
    public void onMulticastDisConnected(MulticastClient client, boolean isRequested) {
    }

    /**
     * Multicast data goes through the same single-datagram parser and shares its duplicate filter
     * with UDP.
     */
    @Override
    public void onMulticastDataReceived(MulticastClient client, byte[] byteData, int length) {
        parseUDPMediaControlPacket(byteData, length, _tcpAudioMediaClient);
    }

    @Override
    public void onMulticastError(MulticastClient client, int errorCode, String message) {
    }

    /**
     * Callbacks to the owner of this controller; for TCP media sessions mt is "A", "V" or "VS".
     */
    public interface NetworkControllerDelegate {
        void onServerSessionConnected(TCPClient client);
        void onServerSessionDisConnected(TCPClient client, boolean abnormal);
        void onTCPMediaSessionConnected(String mt, TCPClient client);
        void onUDPMediaSessionConnected(String mt, UDPClient client);
        void onTCPMediaSessionDisConnected(String mt, TCPClient client);
        void onUDPMediaSessionDisConnected(String mt, TCPClient client);
        /**
         * type is the frame type and command the command byte, 0 for binary media. packet is the
         * body, or null for a multipart terminator or a bodyless frame. responded is false only
         * for intermediate multipart chunks. seq is the request's number for responses and 0 for
         * binary frames, and udp marks datagram input.
         */
        void onPTTMessages(int type, int command, boolean success, byte[] packet, boolean responded, int seq, TCPClient client, boolean udp);
        void onPTTServerError(int errorCode, String message, TCPClient client);
    }

    /**
     * Returns the map itself rather than a copy, so callers see and can change the bodies recorded
     * for each sequence number.
     */
    public Map<Integer, JSONObject> getSequneceMap() { return _sequneceMap; }

    /**
     * True only when an active network exists and its state is CONNECTED; here it feeds only the
     * log line in requestCommandByHTTP.
     */
    private boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.getState() == NetworkInfo.State.CONNECTED;
    }
}
