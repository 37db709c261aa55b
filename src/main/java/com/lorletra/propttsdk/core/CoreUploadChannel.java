/*
 * Uploads one local file to a server over a TCP media session, in chunks, and resumes from an
 * offset the server reports. createChannel reads the file details from JSON, checks that the file
 * exists and asks the controller to open the channel. When the socket connects, onTCPConnected
 * sends a type-21 request with the user's credentials. Its response (task 0x15) makes
 * parsePTTResponseMessage send an upload-only request (task 0xf5), and the 0xf5 response sets
 * _lastUploadedSize. startStream then runs uploadRunnable, which sends the file from that offset.
 * A dropped socket starts reconnectRunnable within a ten-minute window, and a 0xf5 notification
 * marks the upload complete.
 */
package com.lorletra.propttsdk.core;

import android.content.Context;

import com.lorletra.propttsdk.api.UploadChannel;
import com.lorletra.propttsdk.events.UploadChannelEvent;
import com.lorletra.propttsdk.network.HttpResponseBlock;
import com.lorletra.propttsdk.network.NetworkController;
import com.lorletra.propttsdk.network.tcp.TCPClient;
import com.lorletra.propttsdk.utils.DLog;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The TCPClient calls this object back through PTTSocketDelegate for connect, disconnect and
 * received data, so those callbacks drive the whole handshake.
 */
public class CoreUploadChannel extends UploadChannel implements TCPClient.PTTSocketDelegate {
	private final String TAG = this.getClass().getSimpleName();
	
	/**
	 * Holds one frame header: the message type at [0] and the body length at [2] and [3], most
	 * significant byte first.
	 */
	private byte[] basic_header = new byte[4];
	/**
	 * Holds the 4-byte sub-header of responses and notifications: the task code at [0] and, for
	 * responses, 'F' at [1] on failure.
	 */
	private byte[] response_header = new byte[4];

	protected String ip, otp, protocol;
	protected int port;
	protected boolean useSSL;
	
	protected String uotp;
	
	TCPClient tcpClient = null;
	
	/**
	 * Set by onTCPConnected and cleared on disconnect; startStream refuses to run while it is
	 * false.
	 */
	boolean _isConnected = false;
	/**
	 * Makes stopStream run only once, and makes a later disconnect report an error instead of
	 * reconnecting.
	 */
	boolean _isStopping = false;
	/**
	 * Stays true while a reconnect thread runs, so a second disconnect cannot start another one.
	 */
	boolean _isRestarted = false;
	/**
	 * Set by the completion notification; after that a disconnect neither reconnects nor reports
	 * an error.
	 */
	boolean _isComplete = false;
	
	/**
	 * The upload loop checks this before each chunk; callers set it to true before they join
	 * sendThread.
	 */
	boolean _bStop = false;

	Thread sendThread = null;
	Thread reconnectThread = null;

	/**
	 * 0 means there has been no disconnect since the last connect or createChannel; otherwise it
	 * holds the time of the first such drop.
	 */
	long lastReconnectCheckTime = 0;
	/**
	 * 1000 * 60 * 10 = 600,000 ms, which is ten minutes after the first drop.
	 */
	private final long RECONNECT_TIEMOUT = 1000 * 60 * 10;
	
	int bulkCount = 0;
	/**
	 * Received bytes that are not yet parsed sit between position 0 and the limit, so limit 0
	 * means the buffer is empty.
	 */
	ByteBuffer receivedUploadData = null;
	
	/**
	 * Bytes the server already holds: the 0xf5 response sets it, each sent chunk adds to it, and
	 * the upload seeks to it.
	 */
	protected long _lastUploadedSize = 0;
	
	protected RandomAccessFile file = null;
	
	public void setOwnerID(String ownerID) {
		this.ownerID = ownerID;
	}
	
	public void setOwnerName(String ownerName) {
		this.ownerName = ownerName;
	}
	
	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}
	
	public int getPort() { return port; }
	public void setPort(int port) {  this.port = port; }

	public String getIp() { return ip; }
	public void setIp(String ip) { this.ip = ip; }

	public String getUotp() { return uotp; }
	public void setUotp(String uotp) { this.uotp = uotp; }

	public String getOtp() { return otp; }
	public void setOtp(String otp) { this.otp = otp; }

	public boolean isUseSSL() { return useSSL; }
	public void setUseSSL(boolean useSSL) { this.useSSL = useSSL; }

	public String getProtocol() { return protocol; }
	public void setProtocol(String protocol) { this.protocol = protocol; }

	public TCPClient getTCPClient() { return tcpClient; }

	public long getLastUploadedSize() { return _lastUploadedSize; }
	public void setLastUploadedSize(long lastUploadedSize) { this._lastUploadedSize = lastUploadedSize; }


	public void setEvent(UploadChannelEvent event) { this.event = event; }

	public CoreUploadChannel(Context context) {
		super(context);
		// 65,536 + 1,024 = 66,560 bytes; the parser replaces it with a larger buffer when needed.
		receivedUploadData = ByteBuffer.allocate(1024 * 64 + 1024);
		((Buffer) receivedUploadData).limit(0);
		((Buffer) receivedUploadData).position(0);
	}
	
	/**
	 * Keys missing from params keep their previous values. Returns 0 when the JSON is invalid or
	 * the file is missing, and otherwise whatever the controller returns. fileSize is read from
	 * the disk, which overrides setFileSize.
	 */
	@Override
	public int createChannel(String params) {
		_isStopping = false;
		
		DLog.log(TAG,"createChannel _isStopping : "+_isStopping + " FChannel nID : " + nID);
		
		try {
			JSONObject jData = new JSONObject(params);
			if ( jData.has("PTTChannelID") ) {
				this.pttChannelID = jData.getInt("PTTChannelID");
			}
			if ( jData.has("FileID") ) {
				this.fileID = jData.getInt("FileID");
			}
			if ( jData.has("FileType") ) {
				this.fileType = jData.getInt("FileType");
			}
			if ( jData.has("FileIndex") ) {
				this.fileIndex = jData.getInt("FileIndex");
			}
			if ( jData.has("FileName") ) {
				this.fileName = jData.getString("FileName");
			}
			if ( jData.has("FilePath") ) {
				this.setFilePath(jData.getString("FilePath"));
			}
			if ( jData.has("PlayTime") ) {
				this.playTime = jData.getInt("PlayTime");
			}

			if ( jData.has("Latitude") ) {
				this.latitude = jData.getDouble("Latitude");
			}
			if ( jData.has("Longitude") ) {
				this.longitude = jData.getDouble("Longitude");
			}
			if ( jData.has("StartDate") ) {
				this.startDate = jData.getString("StartDate");
			}
			if ( jData.has("CreateDate") ) {
				this.createDate = jData.getString("CreateDate");
			}

			File check = new File(this.filePath + File.separator + this.fileName);
			if ( !check.exists() ) return 0;
			fileSize = check.length();
			// Opens a new reconnect window for this channel.
			lastReconnectCheckTime = 0;
			return controller.createUploadChannel(this, params);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return 0;
	}
	
	/**
	 * Returns -2 when not connected. Any earlier send thread is stopped and joined first. A new
	 * thread starts only while bytes remain: with fileSize 1000 and _lastUploadedSize 1000 the
	 * started event fires but nothing is sent.
	 */
	@Override
	public int startStream() {
		_isStopping = false;

		DLog.log(TAG, "startStream _isStopping : "+_isStopping + " FChannel nID : " + nID);
		
		((Buffer) this.receivedUploadData).limit(0);
		((Buffer) this.receivedUploadData).position(0);
		try {
			DLog.log(TAG, "startStream _isConnected : "+ _isConnected);
			if (!_isConnected)
				return -2;
			// Without this, the join below would wait for the old thread to send the rest of the
			// file.
			this._bStop = true;
			if (this.sendThread != null && this.sendThread.isAlive()) {
				this.sendThread.join();
				this.sendThread = null;
			}

			DLog.log(TAG, "startStream fileSize : " + fileSize + ", _lastUploadedSize : " + _lastUploadedSize);
			if (this.event != null) {
				this.event.onUploadChannelStreamStarted(this);
			}

			if (fileSize > _lastUploadedSize) {
				_bStop = false;
				sendThread = new Thread(uploadRunnable);
				sendThread.start();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}
	
	/**
	 * If no send thread is alive, the stopped event fires here; otherwise the thread fires it
	 * itself when its loop ends, after the join returns.
	 */
	@Override
	public int stopStream() {
		
		if ( _isStopping ) {
			return 0;
		}
		
		_isStopping = true;

		try {
			this._bStop = true;
			if (sendThread != null && sendThread.isAlive()) {
				sendThread.join();
			} else {
				if (this.event != null) {
					this.event.onUploadChannelStreamStopped(this);
				}
			}

			if (this.tcpClient != null) {
				tcpClient.disconnect();
			}
			
			if (this.file != null) {
				this.file.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * Clears the receive buffer and reopens the file. It then asks the server over HTTP for the
	 * session address and opens a new TCP session with this object as delegate, so onTCPConnected
	 * repeats the handshake.
	 */
	Runnable reconnectRunnable = new Runnable() {
		@Override
		public void run() {
			// Auto recovery
			DLog.log(TAG, "reconnectRunnable start");
			try {
				((Buffer) receivedUploadData).limit(0);
				((Buffer) receivedUploadData).position(0);
				
				if ( file != null ) {
					file.close();
				}
				
				file = new RandomAccessFile(filePath + File.separator + fileName, "rw");
					
					JSONObject jReq = new JSONObject();
					jReq.put("IP", ip);
					jReq.put("Port", port);
					// Both failure paths in the callback report error 41000, the same error an
					// expired reconnect window gives.
					controller.getNetworkController().requestCommandByHTTP(false, "RESOLVE_VIDEO_REQ", jReq, new HttpResponseBlock() {
						@Override
						public void onResponse(boolean isError, int responseCode, String data,
											   String error) {
							if ( !isError && responseCode == 200) {
								// success
								try {
									JSONObject jFileInfo = new JSONObject(data);

									ip = jFileInfo.getString("IP");
									port = jFileInfo.getInt("Port");
									// useSSL falls back to false when the reply lacks UseSSL,
									// while otp keeps its previous value when OTP is missing.
									useSSL = false;
									if ( jFileInfo.has("UseSSL") ) {
										useSSL = jFileInfo.getBoolean("UseSSL");
									}
									if ( jFileInfo.has("OTP") ) {
										otp = jFileInfo.getString("OTP");
									}

									tcpClient = controller.getNetworkController().tcpMediaSessionConnect("US", ip, port, useSSL, otp, 10,  CoreUploadChannel.this);
									if (tcpClient != null) {
										tcpClient.setChannelID(nID);
									}
								} catch (Exception e) {
									e.printStackTrace();
									if (event != null) {
										event.onUploadChannelError(CoreUploadChannel.this, 41000, "FileChannel has disconnected.");
									}
								}
							} else if (event != null) {
								event.onUploadChannelError(CoreUploadChannel.this, 41000, "FileChannel has disconnected.");
							}
						}
					});				
				
			} catch ( Exception e ) {
				DLog.log(TAG, "reconnectRunnable e=" + e.getMessage());
			}
			DLog.log(TAG, "reconnectRunnable end");
			// Cleared as the runnable returns, which lets a later disconnect start another
			// attempt.
			_isRestarted = false;			
		}
	};
	
	/**
	 * Reopens the file and seeks to the resume offset. It reports the resumed amount as a
	 * bulk-captured event with a null buffer and a length of _lastUploadedSize, then streams
	 * chunks until the end, a stop request or a read failure.
	 */
	Runnable uploadRunnable = new Runnable() {
		@Override
		public void run() {
			int readCount = 0;
			try {
				
				if (file != null) {
					file.close();
				}
				file = new RandomAccessFile(filePath + File.separator + fileName, "rw");
				
				if (_lastUploadedSize > 0) {
					file.seek(_lastUploadedSize);
					if (event != null) {
						event.onUploadChannelBulkDataCaptured(CoreUploadChannel.this, null, 0, _lastUploadedSize);
					}
				}
				
				// 65,536 - 48 = 65,488 bytes of data per chunk.
				byte[] buffer = new byte[1024 * 64 - 48];
				long startTime = System.currentTimeMillis();
				long startSize = _lastUploadedSize;
				
				while (_bStop == false && fileSize > _lastUploadedSize ) {
					try {
						readCount = file.read(buffer,0, 1024 * 64 - 48);
					} catch ( Exception e ) {
						// A failed read ends the loop like end of file, and the stopped event
						// still fires below.
						readCount = 0;
						break;
					}
					
					if ( readCount > 0 ) {
						// 9 marks the last chunk of the file
						int uploadType = 1;
						// Example: fileSize 100,000, _lastUploadedSize 65,488 and readCount 34,512
						// add up exactly, so this chunk is sent as type 9.
						if ( fileSize == (_lastUploadedSize + readCount) ) {
							uploadType = 9;
						}
						
						// The upload limit is in Mbps (0 is none): a chunk leaves once the bytes up to its end are due at that rate.
						float limit = controller.getUploadBandWidthLimitation();
						if ( limit > 0 ) {
							// A limit in Mbps times 1000 gives bits per millisecond. Example: with
							// limit 8 and 1,000,000 bytes sent since start, 8,000,000 / 8,000 =
							// 1,000 ms are due; if 400 ms have passed, the thread sleeps 600 ms.
							long wait = (long) Math.ceil((_lastUploadedSize - startSize + readCount) * 8 / (limit * 1000.0)) - (System.currentTimeMillis() - startTime);
							if ( wait > 0 ) Thread.sleep(wait);
						}
						
						if (event != null) {
							// Listeners get the chunk before it is sent, and the same buffer is
							// filled again on the next pass.
							event.onUploadChannelBulkDataCaptured(CoreUploadChannel.this, buffer, 0, readCount);
						}
						controller.getNetworkController().sendFile(uploadType, buffer, readCount, getTCPClient());
						// The offset grows only after sendFile returns, so an exception in
						// sendFile leaves it at the last sent chunk.
						_lastUploadedSize += readCount;
						
						if ( uploadType == 9 ) break;										
					} else {
						// read returns -1 at end of file, which also ends the loop when the file
						// is shorter than fileSize.
						break;
					}
				}									
				
				file.close();
				// Set to null so that stopStream does not close the file a second time.
				file = null;
				
				if (event != null) {
					event.onUploadChannelStreamStopped(CoreUploadChannel.this);
				}
				
			} catch ( Exception e ) {
				
				// Any exception, including an interrupted throttle sleep, reports error 41000 with
				// its message, and then no stopped event fires.
				if (event != null) {
					event.onUploadChannelError(CoreUploadChannel.this, 41000, e.getMessage());
				}
				DLog.log(TAG, "uploadRunnable e=" + e.getMessage());
			}
		}
	};

	/**
	 * Stores the client and resets the reconnect window. It then sends the user ID, both OTPs, the
	 * OS and the app name as JSON in a packet built with header code 21, whose response arrives as
	 * task 0x15.
	 */
	@Override
	public void onTCPConnected(TCPClient client) {
		DLog.log(TAG, "onTCPConnected Upload");
		
		this.tcpClient = client;
		_isConnected = true;
		
		lastReconnectCheckTime = 0;
		bulkCount = 0;
		
		try {
			
			JSONObject jData = new JSONObject();
			jData.put("UserID", controller.getMyID());
			jData.put("U-OTP", this.uotp);
			jData.put("OTP", this.otp);
			jData.put("OS", controller.getOS());
			jData.put("App", controller.getApp());
			
			byte[] body = jData.toString().getBytes();
			byte[] packet = NetworkController.makeRequesterHeader((byte) 21, body);
			int resValue = client.appendPacket(packet);
			PTTController.getInstance().writeLog("PRT", "CoreFileChannel,onTCPConnected,CONNECT2_REQ:FS,"+resValue);
			
		} catch ( Exception e ) {
			
			e.printStackTrace();
			
			PTTController.getInstance().writeLog("PRT", "CoreFileChannel,onTCPConnected,"+ e.getMessage() + ",");
		}		
	
	}

	/**
	 * When stopping, the drop is only reported as an error. Otherwise the first drop stamps
	 * lastReconnectCheckTime, and later drops reconnect only while that stamp is under ten minutes
	 * old. Since only onTCPConnected and createChannel clear the stamp, a drop eleven minutes
	 * after the first unrecovered drop ends with an error. This method does not restart the upload
	 * thread.
	 */
	@Override
	public void onTCPDisConnected(TCPClient client, boolean abnormal) {
		DLog.log(TAG, "onTCPDisConnected Upload _isStopping : "+ _isStopping + " TID : "+Thread.currentThread().getId() + " FChannel nID : " + nID);
		
		boolean reconnect = true;
		
		_isConnected = false;
		// retry connection
		if ( this._isStopping ) {
			
			try {
				
				if (this.event != null) {
					this.event.onUploadChannelError(this, 41000, "FileChannel has disconnected.");				
				}
				
			} catch ( Exception e ) {
				e.printStackTrace();
			}
			
		} else {
		
			try {			
				if ( lastReconnectCheckTime == 0 ) {
					lastReconnectCheckTime = System.currentTimeMillis();
					reconnect = true;
				} else {
					long gap = System.currentTimeMillis() - lastReconnectCheckTime;
					if ( gap > RECONNECT_TIEMOUT ) {
						reconnect = false;
					}
				}
				
				// Stops the upload loop and waits for it, so no chunk goes to the dropped client.
				_bStop = true;
				
				if ( sendThread != null ) {
					sendThread.join();
				}
				
				// Reconnects only when the upload is not complete, the window is still open and no
				// attempt is running; otherwise an error is reported unless the upload is
				// complete.
				if ( !_isComplete && reconnect && _isRestarted == false ) {
					_isRestarted = true;
					reconnectThread = new Thread(reconnectRunnable);
					reconnectThread.start();
				} else {
					
					try {
						
						if ( ! this._isComplete )  {
							if (this.event != null) {
								this.event.onUploadChannelError(this, 41000, "FileChannel has disconnected.");					
							}
						}						
					} catch ( Exception e ) {
						e.printStackTrace();
					}										
				}
			} catch ( Exception e ) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Appends each chunk to the shared buffer through the synchronized parser, so packets split
	 * across callbacks are joined in order.
	 */
	@Override
	public void onTCPDataReceived(TCPClient client, byte[] buffer, int bytes) {
		parseTCPMediaControlPacket(receivedUploadData, buffer, bytes, client);
	}

	@Override
	public void onTCPError(TCPClient client, int error, String error_msg) {
	}
	
	/**
	 * On entry the buffer holds unparsed bytes from position 0 up to the limit. The new bytes go
	 * after them, then complete frames are cut off the front one by one, and a partial frame stays
	 * in the buffer for the next call.
	 */
	private synchronized void parseTCPMediaControlPacket(ByteBuffer pBufferReceived, byte[] pReceivedData,
			int pReceivedLength, TCPClient tcpClient) {
		

		int lPreLimit = pBufferReceived.limit();

		// The position is 0 here, so this is the number of held bytes plus the new ones: 66,000 +
		// 2,000 = 68,000 exceeds 66,560 and the buffer grows to 68,000 bytes.
		int lRequired = lPreLimit + pBufferReceived.position() + pReceivedLength;
		if (lRequired > pBufferReceived.capacity()) {
			ByteBuffer lGrown = ByteBuffer.allocate(lRequired);
			((Buffer) pBufferReceived).position(0);
			// put copies from position 0 up to the old limit, which carries every held byte into
			// the new buffer.
			lGrown.put(pBufferReceived);
			((Buffer) lGrown).limit(lPreLimit);
			((Buffer) lGrown).position(0);
			pBufferReceived = lGrown;
			// Replaces the field too, so later calls use the larger buffer.
			receivedUploadData = lGrown;
		}

		((Buffer) pBufferReceived).limit(lPreLimit + pBufferReceived.position() + pReceivedLength);
		((Buffer) pBufferReceived).position(lPreLimit);
		// Writes the new bytes at the old limit, right after the held ones.
		pBufferReceived.put(pReceivedData, 0, pReceivedLength);

		int lReceivedTotalLength = pBufferReceived.limit();

		((Buffer) pBufferReceived).position(0);
		// parsing header
		byte lMessageType = 0;
		byte lTaskCode = 0;
		boolean lSuccess = false;
		byte lHLMSB = 0;
		byte lHLLSB = 0;
		int lPacketLength = 0;

		while (true) {
			if (lReceivedTotalLength < 4)
				break;

			pBufferReceived.get(this.basic_header);

			lMessageType = this.basic_header[0];
			lHLMSB = this.basic_header[2];
			lHLLSB = this.basic_header[3];

			// Example: length bytes 0x01 and 0x2C give 256 + 44 = 300, so the whole frame needs
			// 304 bytes.
			lPacketLength = (int) ((0x00ff & lHLMSB) << 8 | (0x00ff & lHLLSB));
			

			// An incomplete packet rewinds to the start so the header is read again once more
			// bytes arrive; the partial bytes stay in the buffer between calls. A response or
			// notification of length 0 still carries its 4-byte sub-header.
			if (lReceivedTotalLength < lPacketLength + 4 + ((lMessageType == NetworkController.RESPONSE_JSON || lMessageType == NetworkController.NOTIFICATION_JSON) && lPacketLength == 0 ? 4 : 0)) {
				((Buffer) pBufferReceived).position(0);
				break;
			}
			if (lMessageType == NetworkController.RESPONSE_JSON && (lPacketLength == 0 || lPacketLength >= 4)) {  //response
				// A response carries a 4-byte sub-header (task code, then 'F' for failure or
				// anything else for success) counted inside the 2-byte length, so lengths 1 to 3
				// are not treated as responses and fall to the unknown-packet branch.
				pBufferReceived.get(response_header);
				lTaskCode = this.response_header[0];
				lSuccess = this.response_header[1] == ('F' ) ? false : true;
				byte[] lPacketBody = null;
				if (lPacketLength != 0) {
					// The sub-header counts inside the length, so a length of 104 leaves a body of
					// 100 bytes.
					lPacketBody = new byte[lPacketLength - 4];
					pBufferReceived.get(lPacketBody);
				}

				// compact moves the unread bytes to the front and flip bounds the buffer by them,
				// so the held bytes again start at 0.
				pBufferReceived.compact();

				((Buffer) pBufferReceived).flip();
				lReceivedTotalLength = pBufferReceived.limit();

				onPTTMessages(lMessageType, lTaskCode, lSuccess, lPacketBody, tcpClient);

			// notification
			} else if (lMessageType == NetworkController.NOTIFICATION_JSON && (lPacketLength == 0 || lPacketLength >= 4)) {  //notification
				pBufferReceived.get(response_header);
				lTaskCode = this.response_header[0];
				byte[] lPacketBody = null;
				
				if (lPacketLength != 0) {
					lPacketBody = new byte[lPacketLength - 4];
					pBufferReceived.get(lPacketBody);
				}
				
				pBufferReceived.compact();
				((Buffer) pBufferReceived).flip();
				lReceivedTotalLength = pBufferReceived.limit();
				// Keep-alive notifications are dropped here and also ignored in
				// parsePTTNotificationMessage.
				if (lTaskCode != NetworkController.KEEP_ALIVE_NOT) {
					onPTTMessages(lMessageType, lTaskCode, true, lPacketBody, tcpClient);
				}
			
			}  else if (lMessageType == NetworkController.BULK_BIN) {  // packet type

				// A bulk body has no sub-header and is passed on whole, with task code 0.
				byte[] lpacketTemp = new byte[lPacketLength];

				pBufferReceived.get(lpacketTemp);

				onPTTMessages(lMessageType, 0, true, lpacketTemp, tcpClient);

				pBufferReceived.compact();
				((Buffer) pBufferReceived).flip();
				lReceivedTotalLength = pBufferReceived.limit();

			// unknown packet
			} else {
				// The body of an unknown frame is read only to skip it and is then dropped.
				byte[] lpacketTemp = new byte[lPacketLength];
				pBufferReceived.get(lpacketTemp);
				pBufferReceived.compact();
				((Buffer) pBufferReceived).flip();
				lReceivedTotalLength = pBufferReceived.limit();
			}
		}
	}
	
	/**
	 * Type 0x01 is also handled as a response; any type other than a response or a notification is
	 * only logged.
	 */
	public void onPTTMessages(int messageType, int taskCode, boolean success, byte[] packetBody, TCPClient tcpClient) {
		if (messageType == 0x01 || messageType == NetworkController.RESPONSE_JSON ) {  /// response
			parsePTTResponseMessage(taskCode, success, packetBody, tcpClient);
		}else if (messageType == NetworkController.NOTIFICATION_JSON) {
			parsePTTNotificationMessage(taskCode, packetBody, tcpClient);
		} else {
			DLog.log(TAG, "message can not parsable contentType : " + messageType );
		}
		return;
	}
	
	/**
	 * A failed response with ResponseCode 204 or 401 is treated as success with no body, and 401
	 * also disconnects the socket; any other failure, or a failure with no body, ends here. Task
	 * 0x15 sends the upload-only request. Task 0xf5 takes Uploaded as the resume offset and raises
	 * values below zero to 0, but the event gets the raw value: for -1, _lastUploadedSize becomes
	 * 0 and listeners see -1.
	 */
	private void parsePTTResponseMessage(int taskCode, boolean success, byte[] packetBody, TCPClient tcpClient) {
		try {
			JSONObject parsedJson = null;
			if (packetBody != null && packetBody.length > 0) {
				parsedJson = new JSONObject(new String(packetBody));
			}
			
			
			if ( parsedJson != null ) {
				if (success == false ) {
					// 204 and 401 are still handled, without a body
					if (parsedJson.getInt("ResponseCode") == 204) {
						success = true;
						parsedJson = null;
					} else if (parsedJson.getInt("ResponseCode") == 401) {
						if ( this.tcpClient != null ) {
							this.tcpClient.disconnect();
						}
						success = true;
						parsedJson = null;
					}					
				}
			}

			if ( !success ) return;
			
			switch (taskCode) {
			case 0x15:
				// connect2 응답일 때 로그 저장
				PTTController.getInstance().writeLog("PRT", "CoreFileChannel,parsePTTResponseMessage,CONNECT2_RES,");
				// connect2가 성공한 경우 UPLOADONLY_REQ
                JSONObject jReq = new JSONObject();
				// A put that fails is only logged, and the request still goes out with the keys
				// added so far.
				try {
                    jReq.put("Type", fileType);
                    jReq.put("ChannelID", pttChannelID);
                    jReq.put("UserDBID", controller.getMyDBID());
                    jReq.put("StartDate", startDate);
                    jReq.put("Index", fileIndex);
                    jReq.put("FileID", fileID);
                    jReq.put("PlayTime", playTime);
                    jReq.put("TotalSize", fileSize);
                    jReq.put("CreateDate", createDate);
                    jReq.put("FileName", fileName);
                    jReq.put("Latitude", String.valueOf(latitude));
                    jReq.put("Longitude", String.valueOf(longitude));
                } catch (JSONException e) {
				    e.printStackTrace();
                }
				// This is the client passed to the method, not the field of the same name.
				if ( tcpClient != null ) {
					controller.getNetworkController().requestCommandByTCPVideoShare(tcpClient, (byte) 0xf5, jReq);
				}
				break;
			case (byte) 0xf5:
				DLog.log(TAG, "UPLOADONLY_RES parsedJson : " + parsedJson);
				if ( parsedJson != null ) {
					long uploaded = parsedJson.getLong("Uploaded");
					_lastUploadedSize = uploaded;
					
					if (_lastUploadedSize < 0) {
						_lastUploadedSize = 0;
					}
					
					try {
						
						if (event != null) {
							event.onUploadChannelCreated(this, nID, uploaded);
						}						
					} catch ( Exception e ) {
						e.printStackTrace();
					}					
				}
				break;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	
	/**
	 * A null body parses as an empty object, while a body that is not valid JSON ends the method
	 * before any task is handled. Task 0xf5 means the server holds the whole file.
	 */
	private void parsePTTNotificationMessage(int taskCode, byte[] packetBody, TCPClient tcpClient) {
		if ( taskCode == NetworkController.KEEP_ALIVE_NOT ) {
			return;
		}
		
		JSONObject mediaInfo = null;
		
		try {
			String strBody = packetBody == null ? "{}" : new String(packetBody);
			mediaInfo = new JSONObject(strBody);
			
			switch ( taskCode ) {			
				case (byte) 0xf5:
					DLog.log(TAG, "UPLOADONLY_NOT : " + mediaInfo.toString());
					
					try {
						
						// Set before the disconnect below, so the onTCPDisConnected that may
						// follow neither reconnects nor reports an error.
						_isComplete = true;
						if (event != null) {
							event.onUploadChannelStreamCompleted(this);
						}

						if ( this.tcpClient != null ) {
							this.tcpClient.disconnect();
						}						
					} catch ( Exception e ) {
						e.printStackTrace();
					}
					
				break;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}	
}
