/*
 * Uploads one file to a relay server over a TcpClient connection and resumes it after drops.
 * createChannel reads file metadata from JSON and registers the channel. Once the socket connects,
 * onConnected sends a type-21 packet with credentials; the server's reply to message 21 triggers a
 * -11 request with the file metadata, and the -11 reply sets uploadedBytes, the offset to resume
 * from. startStream then runs uploadTask on a writer thread that reads the file from that offset
 * and sends chunks, optionally throttled. processIncoming frames incoming bytes and routes them
 * through dispatchMessage; a -11 notification marks the stream done, and other drops start
 * reconnectTask within a time window.
 */
package app.channel;

import android.content.Context;

import app.callback.NetworkController;
import app.callback.ResponseCallback;

import com.lorletra.propttsdk.api.UploadChannel;
import com.lorletra.propttsdk.events.UploadChannelEvent;
import com.lorletra.propttsdk.utils.DLog;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

import net.solvonix.TcpClient;

import org.json.JSONException;
import org.json.JSONObject;

public class FileUploadChannel extends UploadChannel implements TcpClient.Listener {

    final private String logTag = this.getClass().getSimpleName();

    protected int serverPort;
    protected String uploadOtp;
    protected String serverIp;
    protected boolean useSsl;
    protected String otp;

    /**
     * Scratch arrays reused for every frame: headerBuffer receives each 4-byte frame header, and
     * messageHeader receives the 4-byte message header that follows it for types 33 and 81.
     */
    private byte[] headerBuffer = new byte[4];
    private byte[] messageHeader = new byte[4];
    private byte[] spareHeader = new byte[4];

    /**
     * Offset the server already holds. It is set from the -11 reply, advanced by the writer thread
     * after each chunk, and used as the seek position when a writer starts.
     */
    protected long uploadedBytes;
    protected RandomAccessFile file;

    TcpClient connection = null;
    boolean connected = false;
    /**
     * stopping lets stopStream run only once and tells onDisconnected that a drop was requested
     * rather than accidental.
     */
    boolean stopping = false;
    /**
     * reconnecting keeps more than one reconnectTask from starting. streamDone, set by the -11
     * notification, suppresses both reconnecting and the error event once the server signals
     * completion.
     */
    boolean reconnecting = false;
    boolean streamDone = false;
    /**
     * paused is the writer loop's stop signal: it is checked before each chunk, so setting it ends
     * the upload after the chunk in progress.
     */
    boolean paused = false;
    Thread writerThread = null;
    Thread reconnectThread = null;

    /**
     * Time of the first drop in the current outage, 0 while connected. Reconnect attempts are
     * allowed until reconnectTimeoutMs (600000 ms, ten minutes) has passed since that drop.
     */
    long disconnectedSince = 0;
    private final long reconnectTimeoutMs = 600_000;

    int connectAttempts;
    ByteBuffer inputBuffer;

    public FileUploadChannel(Context controller) {
        super(controller);
        connectAttempts = 0;
        inputBuffer = null;
        uploadedBytes = 0;
        file = null;
        // The receive buffer is kept in read mode: bytes from 0 to limit are data not yet framed,
        // and a limit of 0 means empty. processIncoming grows it when a delivery would exceed its
        // capacity.
        inputBuffer = ByteBuffer.allocate(66560);
        inputBuffer.limit(0);
        inputBuffer.position(0);
    }

    @Override
    public int createChannel(String jsonText) {
        // Clears stopping so that a channel stopped earlier can be started again and its next drop
        // is treated as accidental.
        stopping = false;
        DLog.log(logTag, "createChannel _isStopping : " + stopping + " FChannel nID : " + this.nID);
        try {
            JSONObject json = new JSONObject(jsonText);

            if (json.has("PTTChannelID")) { pttChannelID = json.getInt("PTTChannelID"); }
            if (json.has("FileID")) { fileID = json.getInt("FileID"); }
            if (json.has("FileType")) { fileType = json.getInt("FileType"); }
            if (json.has("FileIndex")) { fileIndex = json.getInt("FileIndex"); }
            if (json.has("FileName")) { fileName = json.getString("FileName"); }
            if (json.has("FilePath")) { setFilePath(json.getString("FilePath")); }
            if (json.has("PlayTime")) { playTime = json.getInt("PlayTime"); }
            if (json.has("Latitude")) { latitude = json.getDouble("Latitude"); }
            if (json.has("Longitude")) { longitude = json.getDouble("Longitude"); }
            if (json.has("StartDate")) { startDate = json.getString("StartDate"); }
            if (json.has("CreateDate")) { createDate = json.getString("CreateDate"); }

            // This local File shadows the RandomAccessFile field of the same name; it is used only
            // to check existence and size.
            File file = new File(filePath + File.separator + fileName);

            // Registration happens only when the file exists. fileSize is taken from disk, not
            // from the JSON, and disconnectedSince is reset so a fresh reconnect window starts; a
            // missing file or a JSON error gives 0.
            if (file.exists()) {
                fileSize = file.length();
                disconnectedSince = 0;
                return controller.registerUploadChannel(this, jsonText);
            }

        }
        catch (JSONException e) { e.printStackTrace(); }
        return 0;
    }

    @Override
    public int startStream() {
        stopping = false;
        DLog.log(logTag, "startStream _isStopping : " + stopping + " FChannel nID : " + this.nID);
        // Drops any partly received frames before a new stream starts.
        inputBuffer.limit(0);
        inputBuffer.position(0);
        try {
            DLog.log(logTag, "startStream _isConnected : " + connected);
            // Returns -2 when the socket is not up, and no writer is started.
            if (connected == false) return -2;
            // Setting paused before joining makes a running writer leave its loop after its
            // current chunk, so only one writer runs at a time.
            paused = true;
            if (writerThread != null && writerThread.isAlive()) {
                writerThread.join();
                writerThread = null;
            }
            DLog.log(logTag, "startStream fileSize : " + fileSize + ", _lastUploadedSize : " + uploadedBytes);
            if (event != null) {
                event.onUploadChannelStreamStarted(this);
            }
            // A writer starts only if bytes remain; when uploadedBytes already equals fileSize,
            // only the started event fires.
            if (fileSize > uploadedBytes) {
                paused = false;
                writerThread = new Thread(uploadTask);
                writerThread.start();
            }
        }
        catch (Exception e) { e.printStackTrace(); }
        return 0;
    }

    Runnable uploadTask = new Runnable() {
        public void run() {
            try {
                // Reopens the file on every run, so reading restarts from a fresh handle
                // positioned at uploadedBytes.
                if (file != null) file.close();

                file = new RandomAccessFile(filePath + File.separator + fileName, "rw");

                // When resuming, the read skips the bytes the server already has, and that count
                // is reported as a captured event with null data and length uploadedBytes.
                if (uploadedBytes > 0) {
                    file.seek(uploadedBytes);
                    if (event != null) {
                        event.onUploadChannelBulkDataCaptured(FileUploadChannel.this, null, 0, uploadedBytes);
                    }
                }

                long startingTick = System.currentTimeMillis();
                // The controller's speed limit times 1048576 is the target rate in bits per
                // second, as used below; a limit of 0 or less turns throttling off.
                long targetBitsPerSec = (long)controller.getUploadSpeedLimit() * 1048576;
                long deliveredBytes = 0;
                final int READ_BUFFER_MAX_SIZE = 65488;
                byte[] readData = new byte[READ_BUFFER_MAX_SIZE];

                // The loop ends when paused is set, all bytes are sent, a read returns nothing or
                // throws (treated as 0 bytes), or the last chunk has gone out.
                while (paused == false && fileSize > uploadedBytes) {
                    int _read = 0;
                    try { _read = file.read(readData, 0, READ_BUFFER_MAX_SIZE); }
                    catch(Exception e2) { _read = 0; }

                    if (_read <= 0) break;

                    // 9 marks the last chunk of the file
                    int contentType = (fileSize == uploadedBytes + _read) ? 9 : 1;

                    // Each chunk is reported to the listener before it is sent. Example with
                    // fileSize 100000: the first read of 65488 bytes is sent as type 1; the second
                    // read returns 34512, reaching 100000, so it is sent as type 9 and the loop
                    // breaks.
                    if (event != null) {
                        event.onUploadChannelBulkDataCaptured(FileUploadChannel.this, readData, 0, _read);
                    }
                    controller.getNetworkController().sendShareData(contentType, readData, _read, getConnection());

                    // Advanced only after the send call returns, so a chunk whose send throws is
                    // not counted.
                    uploadedBytes += _read;
                    if (contentType == 9) { break; }

                    // Speed Regulation
                    if (targetBitsPerSec > 0) {
                        // After each chunk, the time the bytes sent so far should take at the
                        // target rate is compared with the time actually spent, and any lead over
                        // 10 ms is slept off. Example at limit 1 (1048576 bits/s): one 65488-byte
                        // chunk is 523904 bits, about 499 ms ideal; if 100 ms have passed, the
                        // thread sleeps about 399 ms.
                        deliveredBytes += _read;
                        long elapsedTick = System.currentTimeMillis() - startingTick;
                        long deliveryTime = (long)(deliveredBytes * 8.0f / targetBitsPerSec * 1000);
                        long delayBy = deliveryTime - elapsedTick;
                        if (delayBy > 10) { Thread.sleep(delayBy); }
                    }
                }
                // On an exception the close and the stopped event are skipped, and error code
                // 41000 is reported instead.
                file.close();
                file = null;
                if (event != null) { event.onUploadChannelStreamStopped(FileUploadChannel.this); }
            }
            catch(Exception e) {
                if (event != null) { event.onUploadChannelError(FileUploadChannel.this, 41000, e.getMessage()); }
                DLog.log(logTag, "uploadRunnable e=" + e.getMessage());
            }
        }
    };

    @Override
    public int stopStream() {
        // Runs once per start: a second call returns 0 until createChannel or startStream clears
        // stopping.
        if (stopping) return 0;
        stopping = true;
        try {
            paused = true;
            // A running writer is joined and fires the stopped event itself on its way out;
            // otherwise the event is fired here.
            if (writerThread != null && writerThread.isAlive()) { writerThread.join(); }
            else { if (event != null) { event.onUploadChannelStreamStopped(this); } }

            // If this disconnect reaches onDisconnected, stopping is already true, so that
            // callback reports an error event and does not reconnect.
            if (connection != null) { connection.disconnect(); }
            if (file != null) { file.close(); }
        }
        catch(Exception e) { e.printStackTrace(); }
        return 0;
    }

    Runnable reconnectTask = new Runnable() {
        @Override
        public void run() {
            DLog.log(logTag, "reconnectRunnable start");
            try {
                // Clears partial frames from the old connection so they are not joined with bytes
                // from the new one.
                inputBuffer.limit(0);
                inputBuffer.position(0);
                if (file != null) file.close();
                file = new RandomAccessFile(filePath + File.separator + fileName, "rw");
                JSONObject relayConfigRequest = new JSONObject();

                // Asks which relay to use, sending the last known address; a 200 reply may move
                // the channel to a new IP, port, SSL setting and OTP.
                relayConfigRequest.put("IP", serverIp);
                relayConfigRequest.put("Port", serverPort);

                controller.getNetworkController().requestHttp(false, "RESOLVE_VIDEO_REQ", relayConfigRequest, new ResponseCallback() {
                    @Override
                    public void onResult(boolean isError, int responseCode, String response, String url) {
                        if (isError == false && responseCode == 200) {
                            try {
                                JSONObject responseJson = new JSONObject(response);
                                serverIp = responseJson.getString("IP");
                                serverPort = responseJson.getInt("Port");
                                // UseSSL defaults to false when the reply omits it, while OTP
                                // keeps its previous value when omitted.
                                useSsl = false;
                                if (responseJson.has("UseSSL")) useSsl = responseJson.getBoolean("UseSSL");
                                if (responseJson.has("OTP")) otp = responseJson.getString("OTP");
                                // This object is passed as the listener, so the new socket's
                                // callbacks arrive at onConnected, onData and onDisconnected here.
                                connection = controller.getNetworkController().openMediaClient("US", serverIp, serverPort, useSsl, otp, 10, FileUploadChannel.this);
                                if (connection != null) connection.setChannelID(nID);
                            } catch (Exception e) {
                                e.printStackTrace();
                                if (event != null) event.onUploadChannelError(FileUploadChannel.this, 41000, "FileChannel has disconnected.");
                            }
                        }
                        else if (event != null) {
                            // A failed or non-200 relay reply ends the attempt with error 41000;
                            // no further attempt starts from here.
                            event.onUploadChannelError(FileUploadChannel.this, 41000, "FileChannel has disconnected.");
                        }
                    }
                });
            } catch (Exception e) { DLog.log(logTag, "reconnectRunnable e=" + e.getMessage()); }
            DLog.log(logTag, "reconnectRunnable end");
            // Cleared when run ends, which lets a later drop start another reconnect.
            reconnecting = false;
        }
    };

    public void setServerPort(int value) { serverPort = value; }
    public void setOtp(String value) { otp = value; }
    public void setOwnerId(String value) { ownerID = value; }
    public void setOwnerName(String value) { ownerName = value; }
    public void setUploadOtp(String value) { uploadOtp = value; }
    public void setServerIp(String value) { serverIp = value; }
    public void setUseSsl(boolean value) { useSsl = value; }

    public TcpClient getConnection() { return connection; }

    public void setEvent(UploadChannelEvent value) { event = value; }

    @Override
    public void onConnected(TcpClient tcp) {
        DLog.log(logTag, "onTCPConnected Upload");
        // A successful connection ends the outage, so the reconnect window and the attempt count
        // are reset.
        connection = tcp;
        connected = true;
        disconnectedSince = 0;
        connectAttempts = 0;
        try {

            JSONObject jsonRequest = new JSONObject();
            jsonRequest.put("UserID", controller.getUserId());
            jsonRequest.put("U-OTP", uploadOtp);
            jsonRequest.put("OTP", otp);
            jsonRequest.put("OS", controller.getOsName());
            jsonRequest.put("App", controller.getAppName());

            // Packet type 21 carries the login JSON; the server's reply to it is handled as
            // message 21 in handleResponse.
            int sentSize = tcp.queuePacket(NetworkController.buildPacket((byte)21, jsonRequest.toString().getBytes()));
            Logger.getInstance().log("PRT", "CoreFileChannel,onTCPConnected,CONNECT2_REQ:FS," + sentSize);
        }
        catch(Exception e) {
            e.printStackTrace();
            Logger.getInstance().log("PRT", "CoreFileChannel,onTCPConnected," + e.getMessage() + ",");
        }
    }

    @Override
    public void onDisconnected(TcpClient tcp, boolean byUser) {
        DLog.log(logTag, "onTCPDisConnected Upload _isStopping : " + stopping + " TID : " + Thread.currentThread().getId() + " FChannel nID : " + this.nID);
        connected = false;

        // A drop during stopStream is reported as an error event and never retried.
        if (stopping) {
            try {
                if (event != null) {
                    event.onUploadChannelError(this, 41000, "FileChannel has disconnected.");
                }
            }
            catch(Exception e) { e.printStackTrace(); }
        }
        else {
            try {
                boolean allowAttempt = false;
                // The first drop of an outage starts the clock and always allows an attempt; later
                // drops allow one only within reconnectTimeoutMs of that first drop. Example: a
                // drop at 0 ms and another at 700000 ms exceeds 600000, so no reconnect starts
                // and, unless the stream is done, an error is reported.
                if (disconnectedSince == 0) {
                    disconnectedSince = System.currentTimeMillis();
                    allowAttempt = true;
                }
                else if (System.currentTimeMillis() - disconnectedSince <= reconnectTimeoutMs) {
                    allowAttempt = true;
                }

                // The writer is stopped and joined before any reconnect, and sending resumes only
                // when startStream starts a new writer.
                paused = true;
                if (writerThread != null) writerThread.join();
                // When the server has already signalled completion through streamDone, neither a
                // reconnect nor an error follows.
                if (streamDone == false && allowAttempt && !reconnecting) {
                    reconnecting = true;
                    reconnectThread = new Thread(reconnectTask);
                    reconnectThread.start();
                }
                else if (streamDone == false){
                    try {
                        if (event != null) {
                            event.onUploadChannelError(FileUploadChannel.this, 41000, "FileChannel has disconnected.");
                        }
                    }
                    catch(Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            catch(Exception e) { e.printStackTrace(); }
        }
    }

    @Override
    public void onData(TcpClient tcp, byte[] rawData, int rawLength) {
        processIncoming(inputBuffer, rawData, rawLength, tcp);
    }

    private synchronized void processIncoming(ByteBuffer byteBuffer, byte[] rawData, int rawLength, TcpClient tcp) {
        // i is the count of bytes still held from earlier deliveries; the framing loop always
        // leaves them at 0 to limit with position 0.
        int i = byteBuffer.limit();
        // Grows to exactly the held plus new bytes when capacity would be exceeded: for example,
        // 66000 held plus 1000 new gives a 67000-byte buffer. The field is updated so later calls
        // use the larger buffer.
        if (i + rawLength > byteBuffer.capacity()) {
            ByteBuffer larger = ByteBuffer.allocate(i + rawLength);
            byteBuffer.position(0);
            larger.put(byteBuffer);
            larger.flip();
            byteBuffer = larger;
            inputBuffer = larger;
        }
        // With position at 0, this extends limit by rawLength, and the new bytes are written
        // starting at the old limit.
        byteBuffer.limit(byteBuffer.limit() + byteBuffer.position() + rawLength);
        byteBuffer.position(i);
        byteBuffer.put(rawData, 0, rawLength);
        int len = byteBuffer.limit();
        byteBuffer.position(0);
        // Each pass reads one header and returns if the whole frame has not arrived; otherwise it
        // consumes the frame and compacts, so the remaining bytes start at 0 again.
        while(len >= 4) {
            // 4-byte header: content type, unused byte, 16-bit big-endian body length
            byteBuffer.get(headerBuffer);
            byte contentType = headerBuffer[0];
            // Example: header bytes 33, any, 0x00, 0x0A give contentLength 10 and frameLength 14,
            // meaning a 4-byte message header followed by a 6-byte body.
            int contentLength = ((headerBuffer[2] & 255) << 8) | (headerBuffer[3] & 255);
            // A length of 1 to 3 cannot hold a message header, so such type 33 and 81 frames fall
            // through to the discarding branch.
            boolean hasMessageHeader = contentLength == 0 || contentLength >= 4;
            int frameLength = 4 + contentLength;
            // For types 33 and 81, a zero length still means a 4-byte message header follows, so
            // the frame is 8 bytes and the body stays null.
            if ((contentType == 33 || contentType == 81) && contentLength == 0) frameLength = 8;
            if(len < frameLength) {
                // For an incomplete frame, the buffer is rewound so the header is read again once
                // more bytes arrive.
                byteBuffer.position(0);
                return;
            }
            if(contentType == 33 && hasMessageHeader) {
                byteBuffer.get(messageHeader);
                byte messageId = messageHeader[0];
                byte result = messageHeader[1];
                byte appId1 = messageHeader[2];
                byte appId2 = messageHeader[3];
                // Result 70 (0x46) marks a failure reply; handleResponse then checks its
                // ResponseCode.
                boolean success = result != 70;
                byte[] responseData = null;
                if(contentLength != 0) {
                    contentLength -= 4;
                    responseData = new byte[contentLength];
                    byteBuffer.get(responseData);
                }
                // Compact then flip moves the unread bytes to the front and leaves limit at their
                // count, which is the state the loop expects.
                byteBuffer.compact();
                byteBuffer.flip();
                len = byteBuffer.limit();

                dispatchMessage(contentType, messageId, success, responseData, tcp);
            } else if(contentType == 81 && hasMessageHeader) {
                byteBuffer.get(messageHeader);
                byte messageId = messageHeader[0];
                byte[] responseData = null;
                if(contentLength != 0) {
                    contentLength -= 4;
                    responseData = new byte[contentLength];
                    byteBuffer.get(responseData);
                }
                byteBuffer.compact();
                byteBuffer.flip();
                len = byteBuffer.limit();

                // Notifications with message ID -110 are consumed without being dispatched.
                if(messageId != -110) {
                    dispatchMessage(contentType, messageId, true, responseData, tcp);
                }
            } else if(contentType == -62) {
                // Type -62 bodies have no message header; they are dispatched with message ID 0,
                // where dispatchMessage only logs them.
                byte[] temp = new byte[contentLength];
                byteBuffer.get(temp);
                dispatchMessage(contentType, 0, true, temp, tcp);
                byteBuffer.compact();
                byteBuffer.flip();
                len = byteBuffer.limit();
            } else {
                // Any other frame is read and dropped so that framing stays aligned with the
                // stream.
                byte[] temp = new byte[contentLength];
                byteBuffer.get(temp);
                byteBuffer.compact();
                byteBuffer.flip();
                len = byteBuffer.limit();
            }
        }
    }

    public void dispatchMessage(int contentType, int messageId, boolean success, byte[] responseData, TcpClient c) {
        // Types 1 and 33 are replies and 81 is a notification; everything else is logged and
        // ignored.
        switch(contentType) {
            case 1:
            case 33:
                handleResponse(messageId, success, responseData, c);
                break;
            case 81:
                handleNotification(messageId, responseData, c);
                break;
            default:
                DLog.log(logTag, "message can not parsable contentType : " + contentType);
                break;
        }
    }

    private void handleResponse(int messageId, boolean success, byte[] body, TcpClient tcp) {
        JSONObject parsedJson = null;

        try {
            // The body is decoded with the platform default charset, and an empty or missing body
            // leaves parsedJson null. A failure reply without ResponseCode throws JSONException
            // and is dropped by the outer catch.
            if (body != null && body.length > 0) parsedJson = new JSONObject(new String(body));
            if (parsedJson != null && success == false) {
                // For failure replies, 204 and 401 are consumed here; 401 also drops the
                // connection to force a reconnect. Other codes end processing.
                if (parsedJson.getInt("ResponseCode") == 204) { success = true; parsedJson = null; }
                else if (parsedJson.getInt("ResponseCode") == 401) {
                    if (connection != null) {
                        connection.disconnect();
                    }
                    success = true;
                    parsedJson = null;
                }
            }
            if (success == false) return;
            switch(messageId) {
                case -11:
                    DLog.log(logTag, "UPLOADONLY_RES parsedJson : " + parsedJson);
                    // There is nothing to apply without a body, which includes a 204 or 401
                    // failure reply cleared above.
                    if (parsedJson == null) return;
                    // The server's count becomes the resume offset: negative values are clamped to
                    // 0 for seeking, but the raw value is passed to onUploadChannelCreated.
                    uploadedBytes = parsedJson.getLong("Uploaded");
                    long reportedBytes = uploadedBytes;
                    if (uploadedBytes < 0) uploadedBytes = 0;
                    try {
                        if (event != null) {
                            event.onUploadChannelCreated(FileUploadChannel.this, nID, reportedBytes);
                        }
                    }
                    catch(Exception e) { e.printStackTrace(); }
                break;
                case 21:
                    Logger.getInstance().log("PRT", "CoreFileChannel,parsePTTResponseMessage,CONNECT2_RES,");
                    // Answers the reply to onConnected's type-21 packet with a -11 command
                    // carrying the file metadata, whose reply is the -11 case above. Coordinates
                    // are sent as strings; a put failure sends whatever fields were set before it.
                    JSONObject jsonRequest = new JSONObject();

                    try {
                        jsonRequest.put("Type", fileType);
                        jsonRequest.put("ChannelID", pttChannelID);
                        jsonRequest.put("UserDBID", controller.getUserDbId());
                        jsonRequest.put("StartDate", startDate);
                        jsonRequest.put("Index", fileIndex);
                        jsonRequest.put("FileID", fileID);
                        jsonRequest.put("PlayTime", playTime);
                        jsonRequest.put("TotalSize", fileSize);
                        jsonRequest.put("CreateDate", createDate);
                        jsonRequest.put("FileName", fileName);
                        jsonRequest.put("Latitude", String.valueOf(latitude));
                        jsonRequest.put("Longitude", String.valueOf(longitude));
                    }
                    catch(JSONException e) { e.printStackTrace(); }
                    if(tcp != null) controller.getNetworkController().requestShareCommand(tcp, (byte)-11, jsonRequest);
                break;
            }
        }
        catch(JSONException e) { e.printStackTrace(); }
    }

    private void handleNotification(int messageId, byte[] body, TcpClient tcp) {
        if (messageId != -110) {
            try {
                // A null body is parsed as an empty object so the switch still runs.
                JSONObject parsedJson = new JSONObject(body != null ? new String(body) : "{}");
                switch(messageId) {
                    case -11:
                        DLog.log(logTag, "UPLOADONLY_NOT : " + parsedJson.toString());
                        try {
                            // streamDone is set before disconnecting, so onDisconnected neither
                            // reconnects nor reports an error for this drop.
                            streamDone = true;
                            if (event != null) {
                                event.onUploadChannelStreamCompleted(FileUploadChannel.this);
                            }
                            if (connection != null) connection.disconnect();
                        }
                        catch (Exception e) { e.printStackTrace(); }
                        break;
                }
            }
            catch (JSONException e) { e.printStackTrace(); }
        }
    }

}
