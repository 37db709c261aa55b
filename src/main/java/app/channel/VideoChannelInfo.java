/*
 * A video channel that adds server connection settings (IP, port, SSL flag, token, protocol) and
 * playback state. The settings are read from a JSON config. The state (codec config, mode, state
 * code, a deque, a counter, playing and ready flags, a byte buffer and a keep-alive value) is set
 * and read through plain accessors. parseConfig changes only the fields whose keys are present, so
 * calling it again with a partial config updates just those fields.
 */
package app.channel;

import android.content.Context;

import com.lorletra.propttsdk.api.VideoChannel;
import com.lorletra.propttsdk.events.VideoChannelEvent;
import com.lorletra.propttsdk.media.codec.VideoConfig;
import com.lorletra.propttsdk.utils.URLDecoder;

import java.util.ArrayDeque;
import java.util.Deque;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoChannelInfo extends VideoChannel {
	protected int port;
	protected String ip;
	protected String cmToken;
	protected boolean useSsl;
	protected String protocol;
	protected boolean shareLocations;
	
	protected VideoConfig codec = null;
	protected int mode = 2;
	protected int state = 0;
	/**
	 * Raw deque that getQueue returns by reference, so every caller works on this same instance.
	 */
	private Deque queue = new ArrayDeque();
	private int count = 0;
	private boolean playing = false;
	private boolean ready = false;
	private byte[] buffer = null;
	private int keepAlive = 0;
	
	public VideoChannelInfo(Context ctx) {
		super(ctx);
	}
	
	/**
	 * A null config changes nothing. A value of the wrong type throws JSONException, which is
	 * caught and stops the parse. Fields set before that point keep their new values, and the
	 * later keys are skipped.
	 */
	public void parseConfig(JSONObject config) {
		try {
			if (config != null) {
				if (config.has("VideoChannelID"))
					this.channelID = config.getInt("VideoChannelID");
				if (config.has("ChannelName"))
					this.channelName = config.getString("ChannelName");
				if (config.has("Description")) {
					// The description arrives URL-encoded and is decoded before it is stored.
					this.channelDescription = URLDecoder.decode(config.getString("Description"));
				}
				if (config.has("IsEncrypted"))
					this.encrypted = config.getBoolean("IsEncrypted");
				if (config.has("ShareLocations"))
					this.shareLocations = config.getBoolean("ShareLocations");
				if (config.has("SharerID"))
					this.ownerID = config.getString("SharerID");
				if (config.has("SharerName"))
					this.ownerName = config.getString("SharerName");
				if (config.has("ChannelType"))
					this.channelType = config.getInt("ChannelType");
				// The OwnerID and OwnerName keys are read after SharerID and SharerName, so they
				// win when both are present. For example, SharerID "a" with OwnerID "b" leaves
				// ownerID as "b".
				if (config.has("OwnerID"))
					this.ownerID = config.getString("OwnerID");
				if (config.has("OwnerName"))
					this.ownerName = config.getString("OwnerName");
				if (config.has("IP"))
					this.ip = config.getString("IP");
				if (config.has("Port"))
					this.port = config.getInt("Port");
				if (config.has("UseSSL"))
					this.useSsl = config.getBoolean("UseSSL");
				if (config.has("CMToken"))
					this.cmToken = config.getString("CMToken");
				if (config.has("MediaProfileID"))
					this.mediaProfileID = config.getInt("MediaProfileID");
				if (config.has("Protocol"))
					this.protocol = config.getString("Protocol");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
  
	public String getIp() {
		return this.ip;
	}
	
	public String getCmToken() {
		return this.cmToken;
	}
	
	public int getPort() {
		return this.port;
	}
	
	public String getProtocol() {
		return this.protocol;
	}
	
	public int getState() {
		return this.state;
	}
	
	public VideoConfig getCodec() {
		return this.codec;
	}
	
	public Deque getQueue() {
		return this.queue;
	}
	
	public int getCount() {
		return this.count;
	}
	
	public boolean isReady() {
		return this.ready;
	}
	
	public boolean isPlaying() {
		return this.playing;
	}
	
	public void setPlaying(boolean play) {
		this.playing = play;
	}
	
	public void setState(int state) {
		this.state = state;
	}
	
	/**
	 * Negative values are ignored: setKeepAlive(-1) keeps the previous value, which starts at 0.
	 */
	public void setKeepAlive(int max) {
		if (max >= 0)
			this.keepAlive = max;
	}
	
	public void setCount(int count) {
		this.count = count;
	}
	
	public void setMode(int mode) {
		this.mode = mode;
	}
	
	public void setEvent(VideoChannelEvent event) {
		this.event = event;
	}
	
	public void setReady(boolean ready) {
		this.ready = ready;
	}
	
	/**
	 * Returns the stored array itself, not a copy, so changes made through it show up in later
	 * calls.
	 */
	public byte[] getBuffer() {
		return this.buffer;
	}
	
	public void setBuffer(byte[] buffer) {
		this.buffer = buffer;
	}
	
	public void setCodec(VideoConfig codec) {
		this.codec = codec;
	}
	
	public void setChannelType(int type) {
		this.channelType = type;
	}
	
	public boolean isUseSsl() {
		return this.useSsl;
	}
}
