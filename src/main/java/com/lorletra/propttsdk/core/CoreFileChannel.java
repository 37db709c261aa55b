/*
 * Runs one file-sharing channel over a TCP media session. With channel type 1 it uploads a local
 * file; with any other type it downloads into a ".part" file that is renamed once the last chunk
 * arrives. For a download, startStream asks the server over HTTP for a relay address and connects.
 * The TCPClient callbacks then drive the rest: onTCPConnected sends the connect request,
 * parseTCPMediaControlPacket splits incoming bytes into frames, and onPTTMessages routes each
 * frame to the response, notification or bulk handler. An upload is registered with an 0xF1
 * request after the connect reply, and a background thread sends it in chunks, the last one tagged
 * type 9. Unexpected disconnects start a reconnect thread inside a ten-minute window, and the
 * transfer resumes from the stored byte count.
 */
package com.lorletra.propttsdk.core;

import android.content.Context;

import com.lorletra.propttsdk.api.FileChannel;
import com.lorletra.propttsdk.api.PTTConst;
import com.lorletra.propttsdk.events.FileChannelEvent;
import com.lorletra.propttsdk.network.HttpResponseBlock;
import com.lorletra.propttsdk.network.NetworkController;
import com.lorletra.propttsdk.network.tcp.TCPClient;
import com.lorletra.propttsdk.utils.DLog;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 파일 공유채널 작업을 처리하는 코어 모듈 클래스 (FileChannel 구현체)
 */
public class CoreFileChannel extends FileChannel implements TCPClient.PTTSocketDelegate {
    /**
     * Class Name for debugging
     */
    private final String TAG = getClass().getSimpleName();

    /**
     * Scratch arrays for the 4-byte frame headers, reused by every parse.
     * parseTCPMediaControlPacket is synchronized, so two calls never fill them at the same time.
     * response_header serves both responses and notifications.
     */
    private byte[] basic_header = new byte[4];
    private byte[] response_header = new byte[4];
    private byte[] notification_header = new byte[4];

    /**
     * Each RESOLVE_VIDEO_REQ reply overwrites ip, port, useSSL and otp. fotp and protocol come
     * only from updateChannelInfo or the setters. Both fotp and otp go into the connect request
     * sent by onTCPConnected.
     */
    protected int port;
    protected String ip;
    protected String fotp;
    protected String otp;
    protected boolean useSSL;
    protected String protocol;

    /**
     * Current session. Each connect replaces it, and getTCPClient hands it to the upload loop and
     * to progress requests.
     */
    TCPClient tcpClient = null;
    /**
     * Set by onTCPConnected and cleared on disconnect. startStream refuses an upload while it is
     * false.
     */
    boolean _isConnected = false;

    /**
     * _isStartCalled lets the download's started and resume-offset events fire at most once per
     * instance. _isStopping marks a requested stop: a disconnect is then reported as an error
     * instead of reconnecting, and a second stopStream does nothing.
     */
    boolean _isStartCalled = false;
    boolean _isStopping = false;

    /**
     * _isRestarted blocks a second reconnect thread while one is pending. _isComplete suppresses
     * reconnects and disconnect errors once the transfer has finished. _bStop is polled by the
     * upload loop, which ends between chunks.
     */
    boolean _isRestarted = false;
    boolean _isComplete = false;
    boolean _bStop = false;
    Thread sendThread = null;
    Thread reconnectThread = null;

    /**
     * Time of the first disconnect since the last successful connect; 0 means there has been none.
     * Reconnects are allowed until RECONNECT_TIEMOUT (600000 ms, ten minutes) has passed since
     * that time.
     */
    long lastReconnectCheckTime = 0;
    private final long RECONNECT_TIEMOUT = 10 * 60 * 1000L;

    /**
     * bulkCount counts bulk packets received since the last connect and paces the progress
     * reports. receivedFileShareData keeps unparsed bytes between position 0 and limit.
     */
    int bulkCount = 0;
    ByteBuffer receivedFileShareData = null;

    /**
     * Byte offsets a transfer resumes from. The upload value is set from the server's 0xF1 reply.
     * The download value starts as the .part file length and grows with each chunk written.
     */
    protected long _lastUploadedSize = 0L;
    protected long _lastDownLoadedSize = 0L;

    /**
     * Source file for an upload, .part target for a download. It is null while no transfer is
     * open.
     */
    protected RandomAccessFile file = null;

    /**
     * Rebuilds a dropped session: clears buffered bytes, reopens the file, resolves the relay
     * again and reconnects. _isRestarted is cleared once the HTTP request has been issued, not
     * when the connection succeeds, so a later disconnect can start another attempt.
     */
    Runnable reconnectRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // Partial frames from the dead connection must not be joined to bytes from the new
                // one.
                receivedFileShareData.limit(0);
                receivedFileShareData.position(0);

                if (file != null) {
                    file.close();
                }
                file = null;

                // An upload reopens its source, and the resume point comes later from the 0xF1
                // reply. A download appends to the .part file, so its length is the offset sent in
                // the 0xF3 resume request. Example: a 300000-byte .part gives _lastDownLoadedSize
                // 300000, and the next write lands at byte 300000.
                if (channelType == 1) {
                    file = new RandomAccessFile(filePath + File.separator + fileName, "rw");
                } else {
                    file = new RandomAccessFile(filePath + File.separator + fileName + ".part", "rw");
                    _lastDownLoadedSize = file.length();
                    if (_lastDownLoadedSize > 0) {
                        file.seek(_lastDownLoadedSize);
                    }
                }

                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("IP", ip);
                    jsonObject.put("Port", port);
                } catch (JSONException e) {
                }

                // The reply names the relay to connect to. A failed request or an unparsable reply
                // is reported as error 41000 and is not retried. Unlike startStream, a reply
                // without OTP keeps the previous token.
                controller.getNetworkController().requestCommandByHTTP(false, "RESOLVE_VIDEO_REQ", jsonObject, new HttpResponseBlock() {
                    @Override
                    public void onResponse(boolean isError, int responseCode, String response, String cookie) {
                        if ( isError == false && responseCode == 200) {

                            try {
                                JSONObject jsonObj = new JSONObject(response);
                                ip = jsonObj.getString("IP");
                                port = jsonObj.getInt("Port");

                                useSSL = false;
                                if (jsonObj.has("UseSSL")) {
                                    useSSL = jsonObj.getBoolean("UseSSL");
                                }

                                if (jsonObj.has("OTP")) {
                                    otp = jsonObj.getString("OTP");
                                }

                                // This object is passed as the delegate, so onTCPConnected
                                // continues the handshake on the new session.
                                tcpClient = controller.getNetworkController().tcpMediaSessionConnect("FS", ip, port, useSSL, otp, 10, CoreFileChannel.this);
                                if (tcpClient != null) {
                                    tcpClient.setChannelID(channelID);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                if (event != null) event.onFileChannelError(CoreFileChannel.this, 41000, "FileChannel has disconnected.");
                            }
                        } else if (event != null) {
                            event.onFileChannelError(CoreFileChannel.this, 41000, "FileChannel has disconnected.");
                        }
                    }
                });
            } catch (Exception e) {
            }
            _isRestarted = false;
        }
    };

    /**
     * Sends the file from _lastUploadedSize up to fileSize in buffer-sized chunks on its own
     * thread. It stops early when _bStop is set or a read returns nothing.
     */
    Runnable uploadRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                int byteReaded = 0;
                if (file != null) {
                    file.close();
                }
                file = new RandomAccessFile(filePath + File.separator + fileName, "rw");

                // On resume, reports the bytes the server already holds as one captured block with
                // a null buffer, so progress starts at the resume point.
                if (_lastUploadedSize > 0) {
                    file.seek(_lastUploadedSize);

                    if (event != null) {
                        event.onFileChannelBulkDataCaptured(CoreFileChannel.this, null, 0l, _lastUploadedSize);
                    }
                }

                byte[] buffer = new byte[65488];

                // The loop ends when _bStop is set by stopStream, startStream or a disconnect;
                // when everything is sent; or after the final chunk.
                while (_bStop == false && fileSize > _lastUploadedSize) {
                    byteReaded = 0;
                    try {
                        byteReaded = file.read(buffer, 0, buffer.length);
                    } catch (Exception e) {
                    }

                    if (byteReaded <= 0) {
                        break;
                    }

                    // Type 1 marks an ordinary chunk and type 9 the final one, the same marker
                    // parseBulkBinary uses to finish a download. Example: fileSize 100000 from
                    // offset 0 sends 65488 bytes as type 1, then 34512 bytes. 65488 + 34512 equals
                    // fileSize, so the second chunk is type 9.
                    int dateType = 1;

                    if (fileSize == (_lastUploadedSize + byteReaded)) {
                        dateType = 9;
                    }

                    // The listener gets the shared read buffer, which the next read overwrites. It
                    // must not keep the array after the callback returns.
                    if (event != null) {
                        event.onFileChannelBulkDataCaptured(CoreFileChannel.this, buffer, 0l, (long)byteReaded);
                    }
                    controller.getNetworkController().sendFile(dateType, buffer, byteReaded, getTCPClient());
                    // The offset advances only after sendFile, so the loop bound and the
                    // last-chunk test follow what has been handed to the network.
                    _lastUploadedSize += byteReaded;

                    if (dateType == 9) {
                        break;
                    }
                }

                // Reached both when the upload finishes and when it is stopped early. Either way
                // the stopped event fires.
                file.close();
                file = null;

                if (event != null) {
                    event.onFileChannelStreamStopped(CoreFileChannel.this);
                }
            } catch (Exception e) {
                // Any failure, including opening the file, ends the thread with error 41000 and
                // the exception message.
                if (event != null) {
                    event.onFileChannelError(CoreFileChannel.this, 41000, e.getMessage());
                }
            }
        }

    };

    /**
     * Constructor
     */
    public CoreFileChannel(Context context) {
        // Starts with an empty 1,024,000-byte receive buffer; limit 0 means no pending bytes. The
        // parser grows the buffer when a frame needs more room.
        super(context);
        receivedFileShareData = ByteBuffer.allocate(1000 * 1024);
        receivedFileShareData.limit(0);
        receivedFileShareData.position(0);
    }

    /**
     * 채널 정보를 가진 인스턴스를 기반으로 서버 접속 정보를 갱신한다
     */
    public void updateChannelInfo(JSONObject dicChannelInfo) {
        // Keys missing from the object leave the current values. A value of the wrong type throws
        // at that key, and keys already applied stay set. The keys match those
        // parsePTTResponseMessage stores with FileHistoryManager.
        if (dicChannelInfo != null) {
            try {
                if (dicChannelInfo.has("serverIP")) {
                    ip = dicChannelInfo.getString("serverIP");
                }
                if (dicChannelInfo.has("serverPort")) {
                    port = dicChannelInfo.getInt("serverPort");
                }
                if (dicChannelInfo.has("useSSL")) {
                    useSSL = dicChannelInfo.getBoolean("useSSL");
                }
                if (dicChannelInfo.has("fotp")) {
                    fotp = dicChannelInfo.getString("fotp");
                }
                if (dicChannelInfo.has("Protocol")) {
                    protocol = dicChannelInfo.getString("Protocol");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * startStream refuses an upload while this is 0. A 0xF1 reply may replace it with the server's
     * channel ID.
     */
    public void setChannelID(int channelID) {
        this.channelID = channelID;
    }

    public void setOwnerID(String ownerID) {
        this.ownerID = ownerID;
    }

    public void setOwnerName(String ownerName) {
        this.ownerName = ownerName;
    }

    /**
     * Upper bound for the upload loop and the TotalSize in the 0xF1 request. createChannel
     * overwrites it with the file's length.
     */
    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getFotp() {
        return fotp;
    }

    public void setFotp(String fotp) {
        this.fotp = fotp;
    }

    public String getOtp() {
        return otp;
    }

    public void setOtp(String otp) {
        this.otp = otp;
    }

    public boolean isUseSSL() {
        return useSSL;
    }

    public void setUseSSL(boolean useSSL) {
        this.useSSL = useSSL;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public TCPClient getTCPClient() {
        return tcpClient;
    }

    public long getLastUploadedSize() {
        return _lastUploadedSize;
    }

    /**
     * The upload thread starts from this value. A 0xF1 reply overwrites it with the server's
     * count.
     */
    public void setLastUploadedSize(long lastUploadedSize) {
        _lastUploadedSize = lastUploadedSize;
    }

    public long getLastDownLoadedSize() {
        return _lastDownLoadedSize;
    }

    /**
     * startStream and reconnects overwrite this with the .part file length.
     */
    public void setLastDownLoadedSize(long lastDownLoadedSize) {
        _lastDownLoadedSize = lastDownLoadedSize;
    }

    /**
     * The listener may be null; every callback site checks for that first.
     */
    public void setEvent(FileChannelEvent event) {
        this.event = event;
    }

    /**
     * 1 selects upload and any other value download. The 0xF3 start events fire only for type 2.
     */
    public void setChannelType(int channelType) {
        this.channelType = channelType;
    }

    // FILE CHANNEL IMPLEMENTATION
    @Override
    public int createChannel(String extraData) {
        // Clearing the stop flag lets later disconnects reconnect again. Only upload channels are
        // created here; other types return 0 without calling the controller. The method also
        // returns 0 when extraData is not JSON or the file is missing, and otherwise returns the
        // controller's result.
        _isStopping = false;
        if (channelType != 1) {
            return 0;
        }

        try {
            JSONObject extraDataOBJ = new JSONObject(extraData);

            if (extraDataOBJ.has("FileID")) {
                fileID = extraDataOBJ.getInt("FileID");
            }

            if (extraDataOBJ.has("FileName")) {
                fileName = extraDataOBJ.getString("FileName");
            }

            if (extraDataOBJ.has("FilePath")) {
                setFilePath(extraDataOBJ.getString("FilePath"));
            }

            // FilePath and FileName keep their earlier values when extraData omits them. The
            // existing file's length becomes fileSize.
            File tempFile = new File(filePath + File.separator + fileName);
            if (tempFile.exists() == false) {
                return 0;
            }

            fileSize = tempFile.length();

            // Opens a fresh reconnect window for the new channel.
            lastReconnectCheckTime = 0;
            return controller.createFileChannel(this, extraData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return 0;
    }

    @Override
    public int startStream() {
        _isStopping = false;

        // Pending parse bytes are dropped on every start.
        receivedFileShareData.limit(0);
        receivedFileShareData.position(0);

        if (channelType == 1) {
            try {
                // -2 means the upload is not ready: either no connection yet or no channel ID
                // assigned.
                if (!_isConnected || channelID == 0) {
                    return -2;
                }
                // Stops and joins any running upload thread before starting a new one, so two
                // threads never share the file handle.
                _bStop = true;
                if (sendThread != null && sendThread.isAlive()) {
                    sendThread.join();
                    sendThread = null;
                }

                if (event != null) {
                    event.onFileChannelStreamStarted(CoreFileChannel.this);
                }

                // No thread starts when everything is already uploaded, but the started event has
                // still fired.
                if (fileSize > _lastUploadedSize){
                    _bStop = false;
                    sendThread = new Thread(uploadRunnable);
                    sendThread.start();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                // A download starts a new session each time: the old socket is dropped, the .part
                // file is reopened at its end and the relay is resolved again.
                if (tcpClient != null) {
                    tcpClient.disconnect();
                    tcpClient = null;
                }

                if (event != null) {
                    event.onFileChannelStreamStarted(CoreFileChannel.this);
                }

                if (file != null) {
                    file.close();
                }

                // Creates the target directory if needed. If mkdirs fails, the error surfaces when
                // the file is opened and is caught below.
                File tempFile = new File(filePath);

                try {
                    if (tempFile.exists() == false) {
                        tempFile.mkdirs();
                    }
                } catch (Exception e) {
                }

                file = new RandomAccessFile(filePath + File.separator + fileName + ".part", "rw");
                // Existing .part bytes are kept, so an interrupted download resumes after them.
                _lastDownLoadedSize = file.length();

                if (_lastDownLoadedSize > 0) {
                    file.seek(_lastDownLoadedSize);
                }

                lastReconnectCheckTime = 0;

                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("IP", ip);
                    jsonObject.put("Port", port);
                } catch (JSONException e) {
                }

                controller.getNetworkController().requestCommandByHTTP(false, "RESOLVE_VIDEO_REQ", jsonObject, new HttpResponseBlock() {
                    @Override
                    public void onResponse(boolean isError, int responseCode, String response, String cookie) {
                        if (isError == false && responseCode == 200) {
                            try {
                                JSONObject jsonObj = new JSONObject(response);
                                ip = jsonObj.getString("IP");
                                port = jsonObj.getInt("Port");

                                useSSL = false;
                                if (jsonObj.has("UseSSL")) {
                                    useSSL = jsonObj.getBoolean("UseSSL");
                                }

                                // An empty default means a token from an earlier reply is not sent
                                // again.
                                otp = "";
                                if (jsonObj.has("OTP")) {
                                    otp = jsonObj.getString("OTP");
                                } else {
                                    DLog.log(TAG, "startStream OTPToken : No OTP $$$$$$$$$$$$$$$$$$$ <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");
                                }

                                tcpClient = controller.getNetworkController().tcpMediaSessionConnect("FS", ip, port, useSSL, otp, 10, CoreFileChannel.this);
                                if (tcpClient != null) {
                                    tcpClient.setChannelID(channelID);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Returns 0 whenever the -2 exit is not taken, including when setup throws.
        return 0;
    }

    @Override
    public int stopStream() {

        // Repeated calls do nothing until createChannel or startStream clears _isStopping.
        if (_isStopping) {
            return 0;
        }

        _isStopping = true;
        if (channelType == 1) {
            try {
                // For an upload, the running thread sends the stopped event as it exits. The event
                // is sent here only when no thread is alive, so it fires once.
                _bStop = true;
                if (sendThread != null && sendThread.isAlive()) {
                    sendThread.join();
                } else {
                    if (event != null) {
                        event.onFileChannelStreamStopped(CoreFileChannel.this);
                    }
                }

                // The socket is closed only after the thread has ended, so no chunk goes to a
                // closed client. A disconnect callback that follows sees _isStopping and reports
                // error 41000 instead of reconnecting.
                if (tcpClient != null) {
                    tcpClient.disconnect();
                }

                if (file != null) {
                    file.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                // For a download, the stopped event fires before the socket is closed.
                if (event != null) {
                    event.onFileChannelStreamStopped(CoreFileChannel.this);
                }

                if (tcpClient != null) {
                    tcpClient.disconnect();
                }

                if (file != null) {
                    file.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return 0;
    }

    @Override
    public void onTCPConnected(TCPClient tcpClient) {
        // Stores the client, resets the reconnect window and packet count, then queues the connect
        // request (type 21) with the user ID, both OTPs, OS and app. The reply is handled as
        // subtype 21 in parsePTTResponseMessage.
        this.tcpClient = tcpClient;

        _isConnected = true;
        lastReconnectCheckTime = 0;
        bulkCount = 0;

        try {
            JSONObject dicRequest = new JSONObject();
            dicRequest.put("UserID", controller.getMyID());
            dicRequest.put("F-OTP", fotp);
            dicRequest.put("OTP", otp);
            dicRequest.put("OS", controller.getOS());
            dicRequest.put("App", controller.getApp());

            byte[] bodyData = dicRequest.toString().getBytes();
            byte[] requestData = NetworkController.makeRequesterHeader((byte) 21, bodyData);
            // The sequence number returned by appendPacket is only logged.
            int seq = tcpClient.appendPacket(requestData);

            PTTController.getInstance().writeLog("PRT", "CoreFileChannel,onTCPConnected,CONNECT2_REQ:FS," + seq);

        } catch (Exception e) {
            e.printStackTrace();
            PTTController.getInstance().writeLog("PRT", "CoreFileChannel,onTCPConnected," + e.getMessage() + ",");
        }
    }

    @Override
    public void onTCPDisConnected(TCPClient tcpClient, boolean abnormal) {
        _isConnected = false;

        // A requested stop ends with error 41000 rather than a reconnect.
        if (_isStopping) {
            try {
                if (event != null) {
                    event.onFileChannelError(CoreFileChannel.this, 41000, "FileChannel has disconnected.");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                boolean reconnect = false;
                // The first disconnect opens a ten-minute window, and later disconnects reconnect
                // only inside it. Example: with no successful connect in between, a drop at t + 9
                // min reconnects and one at t + 11 min reports an error.
                if (lastReconnectCheckTime == 0) {
                    reconnect = true;
                    lastReconnectCheckTime = System.currentTimeMillis();
                } else {
                    if (System.currentTimeMillis() - lastReconnectCheckTime <= RECONNECT_TIEMOUT) {
                        reconnect = true;
                    }
                }

                if (channelType == 1) {
                    // The upload thread is stopped and joined first, so it is not reading the file
                    // while reconnectRunnable closes and reopens it.
                    _bStop = true;
                    if (sendThread != null) {
                        sendThread.join();
                    }

                    // Only one reconnect runs at a time, and none after completion. A disconnect
                    // after completion is silent.
                    if (_isComplete == false && reconnect && _isRestarted == false) {
                        _isRestarted = true;
                        reconnectThread = new Thread(reconnectRunnable);
                        reconnectThread.start();
                    } else {
                        try {
                            if (_isComplete == false && event != null) {
                                event.onFileChannelError(CoreFileChannel.this, 41000, "FileChannel has disconnected.");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    // The .part file is closed now; reconnectRunnable reopens it at its end.
                    if (file != null) {
                        file.close();
                    }
                    file = null;

                    if (_isComplete == false && reconnect && _isRestarted == false) {
                        _isRestarted = true;
                        reconnectThread = new Thread(reconnectRunnable);
                        reconnectThread.start();
                    } else {
                        try {
                            if (_isComplete == false && event != null) {
                                event.onFileChannelError(CoreFileChannel.this, 41000, "FileChannel has disconnected.");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onTCPDataReceived(TCPClient tcpClient, byte[] recvData, int recvSize) {
        // Frames may arrive split across calls or several per call, so all bytes go through the
        // buffering parser.
        parseTCPMediaControlPacket(receivedFileShareData, recvData, recvSize, tcpClient);
    }

    @Override
    public void onTCPError(TCPClient tcpClient, int errorCode, String errorMessage) {
    }

    /**
     * Appends recvSize bytes to the pending buffer, then takes every complete frame from its
     * start. Each frame opens with a 4-byte header: byte 0 is the content type and bytes 2 and 3
     * hold a big-endian length. Consumed bytes are removed with compact and flip, so unparsed
     * bytes always sit between 0 and limit. An incomplete frame waits for the next call.
     */
    private synchronized void parseTCPMediaControlPacket(ByteBuffer buffer, byte[] recvData, int recvSize, TCPClient tcpClient) {

        int position = buffer.limit();
        // When the new bytes don't fit, the buffer grows to exactly the needed size, and the field
        // is replaced so later calls use it. Example: capacity 1,024,000 with 1,023,990 pending
        // and 20 received allocates 1,024,010 bytes.
        if (position + recvSize > buffer.capacity()) {
            ByteBuffer expanded = ByteBuffer.allocate(position + recvSize);
            buffer.position(0);
            expanded.put(buffer);
            expanded.flip();
            buffer = expanded;
            receivedFileShareData = expanded;
        }
        // Position is 0 between calls, so the new limit is the old limit plus recvSize, and
        // writing starts at the old limit.
        buffer.limit(buffer.limit() + buffer.position() + recvSize);
        buffer.position(position);

        buffer.put(recvData, 0, recvSize);

        int remainBytes = buffer.limit();
        buffer.position(0);

        while (remainBytes >= 4) {

            buffer.get(basic_header);

            int contentType = basic_header[0];
            // Example: bytes 2 and 3 of 0x01 and 0x10 give 256 + 16 = 272.
            int length = ((basic_header[2] & 0x0ff) << 8) | (basic_header[3] & 0x0ff);

            // Response and notification frames carry a second 4-byte header. Length 0 means that
            // header follows with no body; lengths 1 to 3 are treated as having no second header
            // and are skipped as raw bytes.
            boolean hasHeader = (contentType == NetworkController.RESPONSE_JSON || contentType == NetworkController.NOTIFICATION_JSON) && (length == 0 || length >= 4);
            // Total bytes the frame needs, counting the 4-byte basic header. Example: a response
            // with length 0 needs 8 bytes; a response with length 20 needs 24 bytes, because the
            // second header is counted inside length.
            int frameSize = length + 4 + ((hasHeader && length == 0) ? 4 : 0);

            // A frame is consumed only when all of its bytes are buffered.
            if (remainBytes >= frameSize) {

                if (contentType == NetworkController.RESPONSE_JSON && hasHeader) {

                    // Byte 0 of the second header names the request being answered, and byte 1
                    // carries the response code.
                    buffer.get(response_header);
                    int responseType = response_header[0];
                    int responseCode = response_header[1];
                    int reserved1 = response_header[2];
                    int reserved2 = response_header[3];

                    byte[] additionalData = null;
                    boolean success = true;
                    // Response code 70 ('F') is a failure; every other code is a success.
                    if (responseCode == 70) {
                        success = false;
                    }

                    // The second header is counted inside length, so the JSON body is length - 4
                    // bytes. Length 0 means no body, and null is passed on.
                    if (length != 0) {
                        additionalData = new byte[length - 4];
                        buffer.get(additionalData);
                    }

                    // compact moves the unread bytes to the front, and flip resets position to 0
                    // with limit at their end. This restores the layout every later step expects.
                    buffer.compact();
                    buffer.flip();

                    remainBytes = buffer.limit();
                    onPTTMessages(contentType, responseType, success, additionalData, tcpClient);
                } else if (contentType == NetworkController.NOTIFICATION_JSON && hasHeader) {
                    buffer.get(response_header);
                    int responseType = response_header[0];
                    byte[] additionalData = null;
                    if (length != 0) {
                        additionalData = new byte[length - 4];
                        buffer.get(additionalData);
                    }
                    buffer.compact();
                    buffer.flip();

                    remainBytes = buffer.limit();
                    // Keep-alive notifications are consumed but not passed on.
                    if (responseType == NetworkController.KEEP_ALIVE_NOT) {

                    } else {
                        onPTTMessages(contentType, responseType, true, additionalData, tcpClient);
                    }
                } else if (contentType == NetworkController.BULK_BIN) {
                    // A bulk frame has no second header. The whole length, including the chunk's
                    // own 4-byte header, goes to parseBulkBinary.
                    byte[] temp = new byte[length];
                    buffer.get(temp);

                    onPTTMessages(contentType, 0, true, temp, tcpClient);

                    buffer.compact();
                    buffer.flip();

                    remainBytes = buffer.limit();
                } else {
                    // Unknown content types, and response or notification frames of length 1 to 3,
                    // are read and dropped so parsing continues with the next frame.
                    byte[] temp = new byte[length];
                    buffer.get(temp);

                    buffer.compact();
                    buffer.flip();

                    remainBytes = buffer.limit();
                }

            } else {
                // Rewinding to 0 leaves the partial frame's header for the next call to read
                // again.
                buffer.position(0);
                break;
            }
        }
    }

    /**
     * parse PTT Message from byte array
     */
    public void onPTTMessages(int contentType, int subType, boolean success, byte[] additionalData, TCPClient tcp) {
        // subType is the type from the second header for responses and notifications, and 0 for
        // bulk data.
        switch (contentType) {
            case 1:
            case NetworkController.RESPONSE_JSON:
                parsePTTResponseMessage(subType, success, additionalData, tcp);
                break;
            case NetworkController.NOTIFICATION_JSON:
                parsePTTNotificationMessage(subType, additionalData, tcp);
                break;
            case NetworkController.BULK_BIN:
                parseBulkBinary(additionalData);
                break;
            default:
                DLog.log(TAG, "message can not parsable contentType : " + contentType);
                break;
        }
    }

    /**
     * Handles responses from the server. Response code 70 ('F') is a failure; the branches below
     * run on success (every other response code) and also after a 204 or 401 body.
     * Subtype 21 is the connect reply and is answered with either a create request (upload) or a
     * resume request with the downloaded size (download).
     */
    private void parsePTTResponseMessage(int subType, boolean success, byte[] additionalData, TCPClient tcp) {
        try {
            JSONObject dicResponse = null;
            // A missing or empty body leaves dicResponse null. A body that is not JSON throws and
            // ends handling in the outer catch.
            if (additionalData != null && additionalData.length > 0) {
                dicResponse = new JSONObject(new String(additionalData));
            }

            // A failure body without ResponseCode throws and ends handling. Failures with other
            // codes keep success false, so nothing below runs.
            if (dicResponse != null && success == false) {
                if (dicResponse.getInt("ResponseCode") == 204) {
                    success = true;
                    dicResponse = null;
                } else if (dicResponse.getInt("ResponseCode") == 401) {
                    if (tcpClient != null) {
                        tcpClient.disconnect();
                    }
                    success = true;
                    dicResponse = null;
                }
            }

            if (success) {
                switch (subType) {
                    case 21:
                        PTTController.getInstance().writeLog("PRT", "CoreFileChannel,parsePTTResponseMessage,CONNECT2_RES,");
                        // Upload: registers the file with channel ID 0, its ID, name and size. The
                        // current UTC time in yyyyMMddHHmmssSSS form is used as both start and
                        // create date.
                        if (channelType == 1) {
                            JSONObject dicRequest = new JSONObject();
                            try {
                                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
                                dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+0"));
                                String now = dateFormat.format(new Date());
                                dicRequest.put("Type", PTTConst.FILE_OTHER);
                                dicRequest.put("ChannelID", 0);
                                dicRequest.put("UserDBID", controller.getMyDBID());
                                dicRequest.put("StartDate", now);
                                dicRequest.put("Index", 0);
                                dicRequest.put("FileID", fileID);
                                dicRequest.put("PlayTime", 0);
                                dicRequest.put("TotalSize", fileSize);
                                dicRequest.put("CreateDate", now);
                                dicRequest.put("FileName", fileName);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            if (tcp != null) {
                                controller.getNetworkController().requestCommandByTCPVideoShare(tcp, (byte) 0xF1, dicRequest);
                            }
                        } else {
                            // Download: names the channel and the byte count already in the .part
                            // file.
                            JSONObject dicRequest = new JSONObject();
                            try {
                                dicRequest.put("VideoChannelID", channelID);
                                dicRequest.put("Downloaded", _lastDownLoadedSize);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            if (tcp != null) {
                                controller.getNetworkController().requestCommandByTCPVideoShare(tcp, (byte) 0xF3, dicRequest);
                            }
                        }
                        break;
                    // The labels are cast to byte because subType comes from a signed header byte.
                    // 0xF3 read as a byte is -13, which matches (byte) 0xF3 but not the int 0xF3.
                    case (byte) 0xF3:
                        if (dicResponse != null && dicResponse.has("VideoChannelID")) {
                            int vChannel = dicResponse.getInt("VideoChannelID");
                            // Before any bulk data has arrived, the reply fires the started event
                            // and a progress event carrying the resume size, at most once per
                            // instance.
                            if (bulkCount == 0) {
                                if (channelType == 2) {
                                    if (_isStartCalled == false) {
                                        _isStartCalled = true;

                                        if (event != null) {
                                            event.onFileChannelStreamStarted(CoreFileChannel.this);
                                            event.onFileChannelBulkDataReceived(CoreFileChannel.this, null, 0l, _lastDownLoadedSize);
                                        }
                                    }
                                }
                            }
                        }
                        break;
                    case (byte) 0xF1:
                        if (dicResponse != null) {
                            // The server reports how many bytes it already holds; a negative count
                            // is treated as 0. A reply without Uploaded throws and ends handling.
                            long lastUploadedSize = dicResponse.getLong("Uploaded");
                            int _channelID = channelID;

                            if (dicResponse.has("VideoChannelID")) {
                                channelID = dicResponse.getInt("VideoChannelID");
                            }

                            _lastUploadedSize = lastUploadedSize;
                            if (_lastUploadedSize < 0) {
                                _lastUploadedSize = 0;
                            }

                            if (channelType == 1) {
                                // The channel is handed to the controller under nID. The
                                // connection details are saved under the channel ID, using the
                                // keys updateChannelInfo reads, and the record is removed on
                                // completion.
                                this.controller.moveToFileChannels(nID, CoreFileChannel.this);

                                JSONObject dicChannelInfo = new JSONObject();
                                dicChannelInfo.put("serverIP", ip);
                                dicChannelInfo.put("serverPort", port);
                                dicChannelInfo.put("useSSL", useSSL);
                                dicChannelInfo.put("fotp", fotp);

                                FileHistoryManager.getInstance(context).addFileShareItem(channelID, dicChannelInfo);
                                // A changed channel ID means a new registration: the listener is
                                // told and the upload waits for startStream. The same ID means a
                                // resumed channel, so the upload thread starts at once from the
                                // server's count.
                                if (_channelID != channelID) {
                                    try {
                                        if (event != null) {
                                            event.onFileChannelCreated(CoreFileChannel.this, channelID);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    _bStop = false;
                                    sendThread = new Thread(uploadRunnable);
                                    sendThread.start();
                                }
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Keep-alive notifications are ignored. Every other notification must have a JSON body,
     * otherwise handling stops. 0xF1 marks an upload as complete on the server.
     */
    private void parsePTTNotificationMessage(int subType, byte[] additionalData, TCPClient tcp) {
        if (subType == NetworkController.KEEP_ALIVE_NOT) {
            return;
        }

        try {
            // The body is parsed only as a check, and the object is discarded. An absent body
            // becomes an empty string, fails to parse, and skips the switch.
            new JSONObject(new String(additionalData != null ? additionalData : new byte[0]));

            switch (subType) {
                case (byte) 0xF1: // Complete,
                    // _isComplete is set before disconnecting. Unless a stop was requested, the
                    // disconnect callback then neither reconnects nor reports an error.
                    if (channelType == 1) {
                        try {
                            _isComplete = true;
                            FileHistoryManager.getInstance(context).removeFileShareItem(channelID);
                            if (event != null) {
                                event.onFileChannelStreamCompleted(CoreFileChannel.this);
                            }
                            if (tcpClient != null) {
                                tcpClient.disconnect();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                default:
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles one bulk frame. Bytes 0 to 3 are a chunk header whose byte 3, read unsigned, is the
     * chunk type; the rest is file data appended to the .part file. Type 9 ends the download;
     * otherwise every tenth packet reports progress with an 0xF3 request.
     */
    private void parseBulkBinary(byte[] additionalData) {
        try {
            if (additionalData != null) {

                int byte1 = (int) additionalData[2];
                int type = (int) additionalData[3] & 0x0000000FF;
                int offset = 4;
                // Example: a 1004-byte frame writes 1000 bytes and raises _lastDownLoadedSize by
                // 1000. A 4-byte frame writes nothing but still counts toward bulkCount.
                int length = additionalData.length - offset;
                bulkCount++;

                if (length > 0) {
                    try {
                        if (file != null) {
                            file.write(additionalData, offset, length);
                        }

                        _lastDownLoadedSize += length;

                        if (event != null) {
                            // The listener receives the whole frame array with offset 4 and the
                            // data length.
                            event.onFileChannelBulkDataReceived(CoreFileChannel.this, additionalData, offset, length);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Final chunk: closes the .part file, deletes any file already at the target name
                // and renames the .part file to it.
                if (type == 9) {
                    try {
                        if (file != null) {
                            file.close();
                        }

                        file = null;
                        File tempFile = new File(filePath + File.separator + fileName);
                        if (tempFile.exists()) {
                            tempFile.delete();
                        }

                        tempFile = new File(filePath + File.separator + fileName + ".part");
                        try {
                            File newFile = new File(filePath + File.separator + fileName);
                            tempFile.renameTo(newFile);
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Used only when the rename throws. Candidate names run from "(0)
                            // name" to "(255) name", and the first that doesn't exist is taken.
                            for (int i = 0; i < 256; i++) {
                                File newFile = new File(filePath + File.separator + "(" + i + ") " + fileName);
                                if (newFile.exists() == false) {
                                    tempFile.renameTo(newFile);
                                    break;
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        // Marked complete before the event, so a disconnect that follows neither
                        // reconnects nor reports an error.
                        _isComplete = true;
                        if (event != null) {
                            event.onFileChannelStreamCompleted(CoreFileChannel.this);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Runs even when the rename or the listener failed.
                    FileHistoryManager.getInstance(context).removeFileShareItem(channelID);

                } else if (bulkCount % 10 == 0) {
                    // Example: at bulkCount 10, 20, 30 and so on, the running downloaded total is
                    // sent to the server. The final packet never sends one.
                    JSONObject dicRequest = new JSONObject();
                    try {
                        dicRequest.put("VideoChannelID", channelID);
                        dicRequest.put("Downloaded", _lastDownLoadedSize);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    controller.getNetworkController().requestCommandByTCPVideoShare(getTCPClient(), (byte) 0xF3, dicRequest);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
