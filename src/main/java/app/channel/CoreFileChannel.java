/*
 * Runs a file-sharing channel over a TcpClient connection. Channel type 1 uploads a local file in
 * chunks. Other types write received data into a ".part" file and rename it when a chunk is marked
 * as the last one. The download path in startStream and reconnectTask first asks the network
 * controller to resolve the server over HTTP, then opens a client; onConnected sends the CONNECT2
 * (0x15) packet. Incoming bytes flow through onData, appendAndParse and dispatchMessage to the
 * control, completion and bulk-data handlers, and the 0xF1 reply starts the upload thread. Network
 * callbacks, the upload thread and the reconnect thread all share the flags, the receive buffer,
 * the file handle and the offsets.
 */
package app.channel;

import android.content.Context;

import com.lorletra.propttsdk.api.FileChannel;
import com.lorletra.propttsdk.events.FileChannelEvent;
import com.lorletra.propttsdk.utils.DLog;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

import app.callback.NetworkController;
import app.callback.ResponseCallback;
import net.solvonix.TcpClient;

/**
 * TCP 기반 파일 채널(파일 공유 업로드/다운로드) 구현.
 *
 * 업로드 채널은 로컬 파일을 청크 단위로 서버에 전송하고,
 * 다운로드 채널은 수신 데이터를 .part 파일에 기록한 뒤 완료 시 최종 파일명으로 바꿉니다.
 */
public class CoreFileChannel extends FileChannel implements TcpClient.Listener {
	private final String tag = this.getClass().getSimpleName();

	/**
	 * Sent as "F-OTP" in the CONNECT2 payload; set by applyConfig or setFileOTP and stored with
	 * the share record after an 0xF1 reply.
	 */
	protected String fileOTP;
	/**
	 * Sent as "OTP" in the CONNECT2 payload; replaced by the resolve response when that response
	 * carries an OTP.
	 */
	protected String otp;
	protected String serverIP;
	protected int serverPort;
	protected boolean useSSL;
	protected String protocol;

	/**
	 * Receives the 4-byte packet header (magic, one unread byte, 2-byte big-endian body length) in
	 * appendAndParse.
	 */
	private byte[] headerBuffer = new byte[4];
	/**
	 * Receives the 4 bytes that follow the header in 0x21 and 0x51 packets; for 0x21 they hold the
	 * message ID and the result byte, for 0x51 the message ID.
	 */
	private byte[] extraBuffer = new byte[4];
	private byte[] tempBuffer = new byte[4];

	TcpClient connection = null;
	boolean connected = false;
	boolean streamStartNotified = false;
	/**
	 * Set by stopStream and cleared by createChannel and startStream; onDisconnected uses it to
	 * choose between reporting an error and trying to reconnect.
	 */
	boolean stopped = false;
	boolean reconnecting = false;
	/**
	 * Set once a transfer finishes; after that, a disconnect neither reconnects nor reports an
	 * error.
	 */
	boolean completed = false;
	/**
	 * Loop condition of readTask; setting it true and then joining readThread makes the upload
	 * loop exit before its next chunk.
	 */
	boolean paused = false;

	Thread readThread = null;
	Thread reconnectThread = null;

	/**
	 * Zero means no disconnect is pending; otherwise it holds the time of the first disconnect in
	 * the current retry window. Connecting, createChannel and startStream all reset it.
	 */
	long retryStartTime = 0;
	/**
	 * 600,000 ms; for example, after a first disconnect at T, later disconnects still reconnect
	 * while now − T ≤ 600,000.
	 */
	private final long retryWindowMs = 10 * 60 * 1000; // 끊긴 뒤 재연결을 시도하는 시간 (10분)

	/**
	 * Number of 0xC2 packets since the last connect; every tenth reports progress, and zero marks
	 * the first 0xF3 reply as the stream start.
	 */
	int packetCount = 0;

	/**
	 * Receive accumulator: between calls, position is 0 and limit equals the count of unparsed
	 * bytes.
	 */
	ByteBuffer buffer = null;

	protected long uploadedOffset = 0;
	protected long downloadedBytes = 0;
	protected RandomAccessFile file = null;

	public CoreFileChannel(Context cxt) {
		super(cxt);

		// 1,024,000 bytes of capacity; limit 0 marks it empty before any data arrives.
		buffer = ByteBuffer.allocate(1024000);
		buffer.limit(0);
		buffer.position(0);
	}

	@Override
	/**
	 * 공유 파일 채널 생성 요청. 로컬 파일이 있으면 컨트롤러에 채널 생성을 요청한다.
	 */
	public int createChannel(String clientInfo) {
		stopped = false;

		// Only upload channels are created here; for any other type, and when the local file is
		// missing or the JSON fails to parse, the method returns 0.
		if (channelType == 1) {
			try {
				JSONObject json = new JSONObject(clientInfo);

				if (json.has("FileID"))
					fileID = json.getInt("FileID");
				if (json.has("FileName"))
					fileName = json.getString("FileName");
				if (json.has("FilePath"))
					setFilePath(json.getString("FilePath"));

				// The file size comes from the local file and is later sent as TotalSize in the
				// 0xF1 request.
				File f = new File(filePath + File.separator + fileName);
				if (f.exists()) {
					fileSize = f.length();

					// Starts a fresh retry window for this channel.
					retryStartTime = 0;

					return controller.createFileChannel(this, clientInfo);
				}
			}
			catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return 0;
	}

	@Override
	/**
	 * 전송/수신 시작. 업로드는 로컬 파일을 청크로 읽어 전송하고,
	 * 다운로드는 .part 파일 이어쓰기를 준비한 뒤 서버에 접속한다.
	 */
	public int startStream() {
		stopped = false;
		// Discards any partial packet left from an earlier connection.
		buffer.limit(0);
		buffer.position(0);

		if (channelType == 1) {
			try {
				// Returns -2 until onConnected has run and a channel ID has been assigned.
				if (connected == false || channelID == 0)
					return -2;

				// Stops any running upload loop, then waits for it, so that only one reader uses
				// the file handle.
				paused = true;
				if (readThread != null && readThread.isAlive()) {
					readThread.join();
					readThread = null;
				}

				if (event != null)
					event.onFileChannelStreamStarted(this);

				// If uploadedOffset already reaches fileSize, no reader starts, but the started
				// event has still been sent.
				if (fileSize > uploadedOffset) {
					paused = false;
					readThread = new Thread(readTask);
					readThread.start();
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		else {
			try {
				// Drops the old connection before a new address is resolved.
				if (connection != null) {
					connection.disconnect();
					connection = null;
				}

				if (event != null)
					event.onFileChannelStreamStarted(this);

				if (file != null)
					file.close();

				File parentFile = new File(filePath);
				try {
					if (!parentFile.exists())
						parentFile.mkdirs();
				}
				catch (Exception e) {

				}

				// The name goes through downloadFile, so it must resolve inside filePath. Opening
				// in "rw" keeps existing bytes: for example, a 300,000-byte .part gives
				// downloadedBytes 300,000 and the next write appends at that offset.
				file = new RandomAccessFile(downloadFile(fileName + ".part"), "rw");
				downloadedBytes = file.length();
				if (downloadedBytes > 0)
					file.seek(downloadedBytes);

				retryStartTime = 0;

				JSONObject json = new JSONObject();
				json.put("IP", serverIP);
				json.put("Port", serverPort);

				// Asynchronous: the callback replaces the address, SSL flag and OTP from the
				// response and opens an "FS" client with this object as listener. The connection
				// result arrives later in onConnected, and a failed request or response reports
				// error 41000.
				controller.getNetworkController().requestHttp(false,
								"RESOLVE_VIDEO_REQ",
								json, new ResponseCallback() {
									@Override
									public void onResult(boolean isError, int code, String result, String url) {
										if (!isError && code == 200) {
											try {
												JSONObject respJson = new JSONObject(result);
												serverIP = respJson.getString("IP");
												serverPort = respJson.getInt("Port");

												useSSL = false;
												if (respJson.has("UseSSL"))
													useSSL = respJson.getBoolean("UseSSL");

												// OTP is cleared when the response has none;
												// reconnectTask keeps the previous value instead.
												otp = "";
												if (respJson.has("OTP"))
													otp = respJson.getString("OTP");
												else
													DLog.log(tag, "startStream OTPToken : No OTP $$$$$$$$$$$$$$$$$$$ <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");

												connection = controller.getNetworkController()
														.openMediaClient("FS", serverIP, serverPort, useSSL, otp, 10, CoreFileChannel.this);
												// The connection is tagged with the current channel
												// ID.
												if (connection != null)
													connection.setChannelID(channelID);
											}
											catch (Exception e) {
												e.printStackTrace();
												if (event != null) event.onFileChannelError(CoreFileChannel.this, 41000, "FileChannel has disconnected.");
											}
										}
										else if (event != null) {
											event.onFileChannelError(CoreFileChannel.this, 41000, "FileChannel has disconnected.");
										}
									}
								});

			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}

		return 0;
	}

	@Override
	/**
	 * 전송/수신 중단. 연결을 종료하고 파일 핸들을 닫는다.
	 */
	public int stopStream() {
		// Repeated calls are no-ops until createChannel or startStream clears stopped.
		if (stopped)
			return 0;

		stopped = true;

		if (channelType == 1) {
			try {
				paused = true;
				// When an upload thread is alive, stopStream only joins it, because readTask
				// itself sends onFileChannelStreamStopped on normal exit; otherwise the event is
				// sent here.
				if (readThread != null && readThread.isAlive())
					readThread.join();
				else {
					if (event != null)
						event.onFileChannelStreamStopped(this);
				}

				// stopped is already true, so a later onDisconnected for this channel reports an
				// error rather than reconnecting.
				if (connection != null)
					connection.disconnect();

				if (file != null)
					file.close();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		else {
			try {
				if (event != null)
					event.onFileChannelStreamStopped(this);

				if (connection != null)
					connection.disconnect();

				if (file != null)
					file.close();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}

		return 0;
	}


	/**
	 * JSON 설정에서 서버 주소/포트, SSL 사용 여부, F-OTP, 프로토콜 값을 반영한다.
	 */
	public void applyConfig(JSONObject json) {
		try {
			if (json != null) {
				if (json.has("serverIP"))
					serverIP = json.getString("serverIP");
				if (json.has("serverPort"))
					serverPort = json.getInt("serverPort");
				if (json.has("useSSL"))
					useSSL = json.getBoolean("useSSL");
				if (json.has("fotp"))
					fileOTP = json.getString("fotp");
				if (json.has("Protocol"))
					protocol = json.getString("Protocol");
			}
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public String getServerIP() {
		return serverIP;
	}

	public int getServerPort() {
		return serverPort;
	}

	public void setOwnerID(String userID) {
		ownerID = userID;
	}

	public void setOwnerName(String name) {
		ownerName = name;
	}

	public void setServerIP(String addr) {
		serverIP = addr;
	}

	public void setServerPort(int port) {
		serverPort = port;
	}

	public String getProtocol() {
		return protocol;
	}

	public TcpClient getConnection() {
		return connection;
	}

	public void setChannelType(int type) {
		channelType = type;
	}

	public void setOTP(String otp) {
		this.otp = otp;
	}

	public void setChannelID(int id) {
		channelID = id;
	}

	public void setFileSize(long size) {
		fileSize = size;
	}

	public String getFileOTP() {
		return fileOTP;
	}

	public void setFileOTP(String otp) {
		fileOTP = otp;
	}

	public void setUseSSL(boolean usessl) {
		useSSL = usessl;
	}

	public void setEvent(FileChannelEvent evt) {
		event = evt;
	}

	/**
	 * Canonicalizes both filePath and the target, then walks up the target's ancestors:
	 * "a.bin.part" has filePath as its parent and is returned, while a name that resolves outside
	 * filePath, or to filePath itself, throws an IOException.
	 */
	private File downloadFile(String name) throws IOException {
		File base = new File(filePath + File.separator).getCanonicalFile();
		File target = new File(filePath + File.separator + name).getCanonicalFile();
		for (File p = target.getParentFile(); p != null; p = p.getParentFile()) {
			if (p.equals(base))
				return target;
		}
		throw new IOException("Invalid file name: " + name);
	}

	@Override
	/**
	 * TCP 연결 완료. 서버에 사용자/OTP 정보를 담은 CONNECT2 요청을 보낸다.
	 */
	public void onConnected(TcpClient tcp) {
		// Resetting packetCount makes the next 0xF3 reply count as the first one after connecting.
		connection = tcp;
		connected = true;
		retryStartTime = 0;
		packetCount = 0;

		try {
			JSONObject json = new JSONObject();
			json.put("UserID", controller.getUserID());
			json.put("F-OTP", fileOTP);
			json.put("OTP", otp);
			json.put("OS", controller.getOS());
			json.put("App", controller.getAppName());

			byte[] payload = json.toString().getBytes();
			// Packet type 0x15 is the CONNECT2 request; its reply arrives as message 0x15 in
			// handleControlResponse.
			byte[] packet = NetworkController.buildPacket((byte) 0x15, payload);
			int sent = tcp.queuePacket(packet);

			Logger.getInstance().log("PRT", "CoreFileChannel,onTCPConnected,CONNECT2_REQ:FS,"+sent);
		}
		catch (Exception e) {
			e.printStackTrace();
			Logger.getInstance().log("PRT", "CoreFileChannel,onTCPConnected,"+e.getMessage()+",");
		}
	}

	@Override
	/**
	 * 파일 채널 TCP 끊김. 중지되지 않았고 완료 전이면 첫 끊김 후 10분 안에서 재연결을 시도한다.
	 */
	public void onDisconnected(TcpClient tcp, boolean clientOrServer) {
		// Cleared first, so startStream on an upload channel returns -2 during the outage.
		connected = false;
		if (stopped) {
			try {
				if (event != null)
					event.onFileChannelError(this, 41000, "FileChannel has disconnected.");
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		else {
			try {
				boolean reconnect = false;
				long currentTime = System.currentTimeMillis();
				// The first disconnect opens the window and always allows a reconnect; later ones
				// allow it only within retryWindowMs of that first one.
				if (retryStartTime == 0) {
					retryStartTime = currentTime;
					reconnect = true;
				}
				else {
					if (currentTime - retryStartTime <= retryWindowMs)
						reconnect = true;
				}

				if (channelType == 1) {
					// The reader is paused and joined before reconnectTask closes and reopens the
					// shared file handle.
					paused = true;
					if (readThread != null)
						readThread.join();

					// The reconnecting flag keeps a second reconnect thread from starting; a
					// disconnect outside the window, or while a reconnect is running, reports
					// 41000 unless the transfer is complete.
					if (!completed && reconnect && !reconnecting) {
						reconnecting = true;
						reconnectThread = new Thread(reconnectTask);
						reconnectThread.start();
					}
					else {
						if (!completed) {
							try {
								if (event != null)
									event.onFileChannelError(this, 41000, "FileChannel has disconnected.");
							}
							catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}
				else {
					// reconnectTask reopens the .part file and recomputes downloadedBytes from its
					// length.
					if (file != null)
						file.close();
					file = null;

					if (!completed && reconnect && !reconnecting) {
						reconnecting = true;
						reconnectThread = new Thread(reconnectTask);
						reconnectThread.start();
					}
					else {
						if (!completed) {
							try {
								if (event != null)
									event.onFileChannelError(this, 41000, "FileChannel has disconnected.");
							}
							catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	/**
	 * 파일 채널 TCP 수신. 수신 데이터를 버퍼에 누적해 패킷 단위로 파싱한다.
	 */
	public void onData(TcpClient tcp, byte[] data, int length) {
		// Appending and parsing are synchronized on this object, so chunks from the socket are
		// parsed one at a time and in order.
		appendAndParse(buffer, data, length, tcp);
	}

	/**
	 * 수신 데이터를 버퍼에 누적하고 4바이트 헤더(Magic, 길이 2바이트) 단위로 패킷을 꺼낸다.
	 *  - 0x21 제어 응답, 0x51 응답, 0xC2 데이터 패킷을 처리
	 *  - 그 외 Magic 은 해당 길이만큼 건너뛰고 계속 진행
	 *  - 패킷이 다 도착하지 않았으면 다음 수신을 기다림
	 *
	 * @param data 신규 수신 청크
	 * @param client 데이터를 받은 TcpClient
	 */
	private synchronized void appendAndParse(ByteBuffer buffer, byte[] data, int length, TcpClient client) {
		int lim = buffer.limit();
		// With n pending bytes at position 0, the limit grows to n + length, writing starts at n,
		// and parsing then rewinds to 0; for example, 3 pending + 10 new gives limit 13. A total
		// above the 1,024,000 capacity makes limit() throw IllegalArgumentException.
		buffer.limit(lim + buffer.position() + length);
		buffer.position(lim);
		buffer.put(data, 0, length);
		lim = buffer.limit();
		buffer.position(0);

		while (lim >= 4) {
			byte[] body = null;

			buffer.get(headerBuffer);
			int fullLength = 4;
			byte magic = headerBuffer[0];
			// Body length is big-endian in header bytes 2–3; for example, 0x01 0x2C gives 300.
			int bodyLength = ((headerBuffer[2] & 0xff) << 8) + (headerBuffer[3] & 0xff);

			// A packet needs header + bodyLength bytes. For 0x21 and 0x51 a non-zero bodyLength
			// already counts the 4 extra bytes, and a zero one still needs them, so a 0x21 packet
			// with bodyLength 20 needs 24 bytes (4 header, 4 extra, 16 JSON).
			if (lim < bodyLength + fullLength + ((magic == 0x21 || magic == (byte) 0x51) && bodyLength == 0 ? 4 : 0)) {
				// 잘린 패킷 — 다음 데이터 기다림
				buffer.position(0);
				return;
			}

			// Magic 바이트로 메시지 성격을 판별.
			// 0x21 제어 응답 / 0x51 응답 / 0xC2 실데이터. 그 외 헤더는
			// payload 만 소비하고 다음 패킷으로 넘어감.
			if (magic == 0x21) {
				// 제어 응답 — 추가 4바이트(메시지 ID, 플래그 등) 뒤에 JSON 바디
				buffer.get(extraBuffer);

				int msgID = extraBuffer[0]; 		// 메시지 ID
				int result = extraBuffer[1]; 	// 0x46 이 아니면 응답으로 처리
				int reserved = extraBuffer[2]; 	// 미사용
				long SID = extraBuffer[3];			// 미사용
				// A result byte of 0x46 marks the message as not a reply, and
				// handleControlResponse then checks its ResponseCode.
				boolean reply = result != 0x46;

				if (bodyLength != 0) {
					byte[] restData = new byte[bodyLength - 4];
					buffer.get(restData);
					body = restData;
				}

				// compact moves the unread bytes to the front and flip restores position 0 with
				// limit equal to their count; for example, 30 bytes with 24 consumed leaves limit
				// 6 for the next loop pass.
				buffer.compact();
				buffer.flip();
				lim = buffer.limit();

				dispatchMessage(magic, msgID, reply, body, client);
			}
			else if (magic == (byte) 0x51) {
				// 0x51 응답 — 추가 4바이트의 첫 바이트가 메시지 ID
				buffer.get(extraBuffer);

				int resCode = extraBuffer[0];

				if (bodyLength != 0) {
					byte[] restData = new byte[bodyLength - 4];
					buffer.get(restData);
					body = restData;
				}

				buffer.compact();
				buffer.flip();
				lim = buffer.limit();

				// 0x92 responses are consumed from the buffer but never dispatched.
				if (resCode != (byte) 0x92) {
					// 0x92 는 처리하지 않음
					dispatchMessage(magic, resCode, true, body, client);
				}
			}
			else if (magic == (byte) 0xC2) {
				// 실데이터 패킷 — payload 전체를 읽어 전달
				body = new byte[bodyLength];
				buffer.get(body);

				dispatchMessage(magic, 0, true, body, client);

				buffer.compact();
				buffer.flip();
				lim = buffer.limit();
			}
			else {
				// 알 수 없는 Magic — 해당 패킷 길이만큼 consume 하고 다음 패킷으로 넘어감
				byte[] skipped = new byte[bodyLength];
				buffer.get(skipped);

				buffer.compact();
				buffer.flip();
				lim = buffer.limit();
			}
		}
	}

	/**
	 * 파일 채널 메시지 분기. contentType: 0xC2 BulkData / 0x01, 0x21 제어 응답 / 0x51 응답.
	 */
	public void dispatchMessage(int contentType, int messageID, boolean reply, byte[] body, TcpClient client) {
		// Values arrive sign-extended from bytes, so 0xC2 shows up as -62 and is matched with
		// (byte) 0xC2; for the same reason, message IDs such as 0xF1 are compared as (byte)
		// constants.
		if (contentType == (byte) 0xC2) {
			// 실 콘텐츠 수신 — payload 를 수신중인 파일에 이어쓰기.
			// packetCount 10건마다 서버에 수신 오프셋 통지.
			handleBulkData(body);
		}
		else if (contentType == 0x01 || contentType == 0x21) {
			handleControlResponse(messageID, reply, body, client);
		}
		else if (contentType == 0x51) {
			handleStreamCompleted(messageID, body, client);
		}
		else {
			DLog.log(tag, "message can not parsable contentType : " + contentType);
		}
	}

	/**
	 * 제어 응답 처리.
	 *   0x15 CONNECT2 응답 : 업로드 채널은 0xF1, 다운로드 채널은 0xF3 요청을 보낸다.
	 *   0xF1 응답 : Uploaded 오프셋을 반영하고, 채널 ID 가 그대로면 읽기 스레드를 재개, 바뀌었으면 채널 생성 통지.
	 *   0xF3 응답 : 다운로드 채널의 첫 응답이면 스트림 시작을 통지.
	 */
	private void handleControlResponse(int messageID, boolean reply, byte[] body, TcpClient client) {
		try {
			JSONObject resp = null;
			// An empty or missing body leaves resp null.
			if(body != null && body.length > 0)
				resp = new JSONObject(new String(body));

			// A non-reply with ResponseCode 204 or 401 is handled as a reply without a body, and
			// 401 also drops the connection. Any other code stays a non-reply and is ignored.
			if (resp != null && reply == false) {
				int resCode = resp.getInt("ResponseCode");
				if (resCode == 204) {
					resp = null;
					reply = true;
				}
				else if (resCode == 401) {
					if (connection != null)
						connection.disconnect();

					resp = null;
					reply = true;
				}
			}

			if(reply == false)
				return;

			switch (messageID) {
			case 0x15:// CONNECT2_RESPONSE
				Logger.getInstance().log("PRT", "CoreFileChannel,parsePTTResponseMessage,CONNECT2_RES,");
				// The upload channel answers CONNECT2 with an 0xF1 request carrying file ID, name,
				// total size and a UTC timestamp formatted as 17 digits from year to millisecond;
				// the reply gives the resume offset.
				if(channelType==1){
					JSONObject stopReq = new JSONObject();
					try {
						SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmssSSS");
						format.setTimeZone(TimeZone.getTimeZone("GMT+0"));
						String dString = format.format(new Date());

						stopReq.put("Type", 90);
						stopReq.put("ChannelID", 0);
						stopReq.put("UserDBID", controller.getUserDBID());
						stopReq.put("StartDate", dString);
						stopReq.put("Index", 0);
						stopReq.put("FileID", fileID);
						stopReq.put("PlayTime", 0);
						stopReq.put("TotalSize", fileSize);
						stopReq.put("CreateDate", dString);
						stopReq.put("FileName", fileName);
					}
					catch (JSONException e) {
						e.printStackTrace();
					}

					if (client != null)
						controller.getNetworkController().requestShareCommand(client, (byte) 0xf1, stopReq);
				}
				else{
					// The download channel answers with 0xF3, reporting the bytes already in the
					// .part file so the server can continue from there.
					JSONObject joinReq = new JSONObject();
					try {
						joinReq.put("VideoChannelID", channelID);
						joinReq.put("Downloaded", downloadedBytes);
					}
					catch (JSONException e) {
						e.printStackTrace();
					}

					if (client != null)
						controller.getNetworkController().requestShareCommand(client, (byte) 0xF3, joinReq);
				}
				break;

			case (byte) 0xF1:// 업로드 오프셋 응답
				if (resp == null)
					return;

				// 업로드 채널 — 서버가 알려준 Uploaded 오프셋 기준으로 읽기 스레드 재개
				long offset = resp.getLong("Uploaded");
				int oldChID = channelID;

				if (resp.has("VideoChannelID"))
					channelID = resp.getInt("VideoChannelID");
				// A negative Uploaded value is clamped to 0, so reading restarts from the
				// beginning.
				uploadedOffset = offset;
				if (offset < 0)
					uploadedOffset = 0;

				if (channelType == 1) {
					controller.registerFileChannel(nID, this);

					JSONObject channelInfo = new JSONObject();
					channelInfo.put("serverIP", serverIP);
					channelInfo.put("serverPort", serverPort);
					channelInfo.put("useSSL", useSSL);
					channelInfo.put("fotp", fileOTP);
					// Stores the connection settings keyed by channel ID; a completed upload
					// deletes this record in handleStreamCompleted.
					FileShareDatabase.getInstance(context).saveShare(channelID, channelInfo);

					// An unchanged channel ID resumes reading right away. A new ID only fires
					// onFileChannelCreated, and the upload then starts when startStream is called.
					if (oldChID == channelID) {
						paused = false;
						readThread = new Thread(readTask);
						readThread.start();
					}
					else {
						try {
							if (event != null)
								event.onFileChannelCreated(this, channelID);
						}
						catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				break;

			case (byte) 0xF3:// 다운로드 오프셋 응답
				if (resp != null && resp.has("VideoChannelID")) {
					resp.getInt("VideoChannelID");
					// Fires only before any data packet has arrived on a download channel, and
					// only once per instance; the bulk callback with null data passes
					// downloadedBytes as the amount already held locally.
					if (packetCount == 0 && channelType == 2) {
						if(streamStartNotified == false) {
							streamStartNotified = true;
							if(event != null){
								event.onFileChannelStreamStarted(this);
								event.onFileChannelBulkDataReceived(this, null, 0, downloadedBytes);
							}
						}
					}
				}
				break;

			default:
				break;
			}
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 0x51 응답 처리. 공유 채널의 0xF1 응답이면 업로드 완료로 처리하고
	 * 로컬 FileShareDatabase 에서 레코드를 제거한다.
	 */
	private void handleStreamCompleted(int messageID, byte[] body, TcpClient client) {
		if (messageID == (byte) 0x92)
			return;

		try {
			// The body must parse as JSON; a missing or empty body throws here and skips the
			// completion steps.
			new JSONObject(new String(body != null ? body : new byte[0]));
			if (messageID == (byte) 0xF1 && channelType == 1) {
				try {
					// Set before disconnecting, so the resulting onDisconnected neither reconnects
					// nor reports an error.
					completed = true;

					FileShareDatabase.getInstance(context).deleteById(channelID);

					if (event != null)
						event.onFileChannelStreamCompleted(this);

					if (connection != null)
						connection.disconnect();
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 0xC2 서버 실데이터 처리.
	 *   - 헤더 4바이트 뒤의 데이터를 파일에 이어쓰기.
	 *   - onFileChannelBulkDataReceived 콜백으로 상위에 전달.
	 *   - 4번째 바이트가 0x09 이면 전송 완료로 보고 .part → 최종 파일명으로 rename.
	 *   - 10회마다 수신 오프셋을 0xF3 요청으로 서버에 통지.
	 */
	private void handleBulkData(byte[] bulkData) {
		if (bulkData != null) {
			try {
				byte reserved = bulkData[2];
				// Byte 3 of the sub-header marks the last chunk when it equals 0x09; the payload
				// starts at offset 4, so a 1,004-byte body writes 1,000 bytes.
				int contentType = bulkData[3] & 0xff;	// 0x09가 나오면 종료
				int length = bulkData.length - 4;

				// Counted even when the payload is empty, which shifts the ten-packet reporting
				// cadence.
				packetCount++;

				if (length > 0) {
					try {
						if (file != null) {
							file.write(bulkData, 4, length);
						}
						downloadedBytes += length;

						if (event != null)
							event.onFileChannelBulkDataReceived(this, bulkData, 4, length);
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}

				if (contentType == 0x09) { // 0x09이면 전송완료
					try {
						// The handle is closed before renaming, and set to null so later packets
						// skip the write.
						if (file != null)
							file.close();

						file = null;

						// An existing file with the final name is deleted first. If the rename
						// throws, the names "(0) name" through "(255) name" are tried, and the
						// first one that does not exist is used.
						File target = downloadFile(fileName);
						if (target.exists())
							target.delete();

						File source = downloadFile(fileName + ".part");
						try {
							source.renameTo(target);
						}
						catch (Exception re) {
							re.printStackTrace();

							// if rename fails, store with another file name
							for (int n = 0; n < 256; n++) {
								target = downloadFile("(" + n + ") " + fileName);
								if (target.exists() == false) {
									source.renameTo(target);
									break;
								}
							}
						}
					}
					catch (Exception e) {
						e.printStackTrace();
					}

					try {
						// The transfer is marked complete and the share record removed whatever
						// the rename outcome was.
						completed = true;

						if (event != null)
							event.onFileChannelStreamCompleted(this);
					}
					catch (Exception e) {
						e.printStackTrace();
					}

					FileShareDatabase.getInstance(context).deleteById(channelID);
				}
				else {
					// Progress goes to the server on packets 10, 20, 30 and so on, carrying the
					// running downloadedBytes.
					if ((packetCount % 10) == 0) {
						JSONObject joinReq = new JSONObject();
						try {
							joinReq.put("VideoChannelID", channelID);
							joinReq.put("Downloaded", downloadedBytes);
						}
						catch (JSONException e) {
							e.printStackTrace();
						}

						controller.getNetworkController().requestShareCommand(getConnection(), (byte) 0xF3, joinReq);
					}
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 공유 업로드 루프. 로컬 파일을 uploadedOffset 부터 읽어 메시지 타입 1
	 * (마지막 청크는 9) 로 TCP 송신. 루프 종료 시
	 * event.onFileChannelStreamStopped 통지.
	 */
	Runnable readTask = new Runnable() {
		@Override
		public void run() {
			try {
				if(file != null)
					file.close();

				// Opens the local file itself, not through downloadFile, and resumes at
				// uploadedOffset; the captured callback with null data reports that starting
				// offset.
				file = new RandomAccessFile(filePath + File.separator + fileName, "rw");
				if(uploadedOffset > 0) {
					file.seek(uploadedOffset);

					if(event != null)
						event.onFileChannelBulkDataCaptured(CoreFileChannel.this, null, 0, uploadedOffset);
				}

				// Each chunk holds at most 65,488 bytes (64 KiB minus 48).
				byte[] buffer = new byte[1024 * 64 - 48];

				while (!paused && fileSize > uploadedOffset) {
					int readBytes = 0;
					try {
						readBytes = file.read(buffer, 0, 1024 * 64 - 48);
					}
					catch (Exception e) {
						readBytes = 0;
					}

					if (readBytes <= 0)
						break;

					int msgType = 1;
					// The chunk that reaches fileSize is sent as type 9; for example, fileSize
					// 100,000 with offset 65,488 and a read of 34,512 bytes.
					if((fileSize == uploadedOffset +  readBytes))
						msgType = 9;

					if(event != null)
						event.onFileChannelBulkDataCaptured(CoreFileChannel.this, buffer, 0, readBytes);

					controller.getNetworkController().sendShareData(msgType, buffer, readBytes, getConnection());

					// The offset advances only after a chunk is sent, so a pause resumes at the
					// first unsent byte.
					uploadedOffset += readBytes;

					if(msgType == 9){
						break;
					}
				}

				// On normal exit the handle is closed and the stopped event sent; stopStream
				// relies on this event after joining the thread.
				file.close();
				file = null;

				if(event != null)
					event.onFileChannelStreamStopped(CoreFileChannel.this);
			}
			catch (Exception e) {
				// Any failure, including opening the file, is reported as error 41000 with the
				// exception message.
				if(event != null)
					event.onFileChannelError(CoreFileChannel.this, 41000, e.getMessage());
			}
		}
	};

	Runnable reconnectTask = new Runnable() {
		@Override
		public void run() {
			try {
				// Clears leftover partial packets, because a new connection starts a new byte
				// stream.
				buffer.limit(0);
				buffer.position(0);

				if (file != null)
					file.close();
				file = null;

				if (channelType == 1) {
					file = new RandomAccessFile(filePath + File.separator + fileName, "rw");
				}
				else {
					// downloadedBytes is recomputed from the .part length, so the next CONNECT2
					// reply reports the true resume point.
					file = new RandomAccessFile(downloadFile(fileName + ".part"), "rw");
					downloadedBytes = file.length();
					if (downloadedBytes > 0)
						file.seek(downloadedBytes);
				}

				JSONObject json = new JSONObject();
				json.put("IP", serverIP);
				json.put("Port", serverPort);

				controller.getNetworkController().requestHttp(false,
								"RESOLVE_VIDEO_REQ",
								json, new ResponseCallback() {
									@Override
									public void onResult(boolean isError, int code, String result, String url) {
										if (!isError && code == 200) {
											try {
												JSONObject json = new JSONObject(result);
												serverIP = json.getString("IP");
												serverPort = json.getInt("Port");

												useSSL = false;
												if (json.has("UseSSL"))
													useSSL = json.getBoolean("UseSSL");

												if (json.has("OTP"))
													otp = json.getString("OTP");

												// Unlike startStream, a failed resolve here is only
												// printed and sends no error event.
												connection = controller.getNetworkController().openMediaClient("FS", serverIP, serverPort, useSSL, otp, 10, CoreFileChannel.this);
												if (connection != null)
													connection.setChannelID(channelID);
											}
											catch (Exception e) {
												e.printStackTrace();
											}
										}
									}
								});
			}
			catch (Exception e) {
				// 재연결 준비 실패는 무시
			}

			// Cleared when this thread has issued the request, which may happen before the HTTP
			// callback or the connection completes.
			reconnecting = false;
		}
	};
}
