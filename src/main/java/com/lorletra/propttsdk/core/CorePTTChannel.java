/*
 * Holds the client-side state of one push-to-talk channel on top of the fields inherited from
 * PTTChannel. Channel metadata arrives either through the individual setters or in bulk through
 * updateChannelInfo, which copies whichever JSON keys are present. Most of the runtime state comes
 * in two parallel slots: the unsuffixed fields and the fields ending in 1. Those slots are the
 * lock type, last locker, audio count, receive timestamp, encryption key and IV, and video buffer.
 * Callers pick a slot by calling the matching accessor. The class adds no locking, so any sharing
 * of an instance across threads must be coordinated by callers.
 */
package com.lorletra.propttsdk.core;

import android.content.Context;

import com.lorletra.propttsdk.api.PTTChannel;
import com.lorletra.propttsdk.events.PTTChannelEvent;
import com.lorletra.propttsdk.utils.URLDecoder;

import java.util.ArrayDeque;
import java.util.Deque;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * CorePTTChannel class.<br>
 * Core计算模式通道的配置参数
 */

public class CorePTTChannel extends PTTChannel {
	/**
	 * Package-visible tag string; nothing in this class reads it.
	 */
	static final String TAG = "CorePTTChannel";

	/**
	 * 座机上锁方式：触摸屏
	 */
	public static final int LOCK_TYPE_TOUCH = 0;

	/**
	 * 座机上锁方式：蓝牙
	 */
	public static final int LOCK_TYPE_BLUETOOTH = 1;

	/**
	 * 座机上锁方式：智能手表
	 */
	public static final int LOCK_TYPE_WATCH = 2;

	/**
	 * 座机上锁方式：VOX
	 */
	public static final int LOCK_TYPE_VOX = 3;

	/**
	 * 座机上锁方式：耳机一键通
	 */
	public static final int LOCK_TYPE_EARPHONE = 4;

	/**
	 * 座机上锁方式：通道按钮
	 */
	public static final int LOCK_TYPE_KEY = 5;

	/**
	 * 通道新建状态
	 */
	public static final int CHANNEL_CREATE = 0;

	/**
	 * 已邀请未加入状态
	 */
	public static final int CHANNEL_STATUS_INVITED = 10;

	/**
	 * 已加入通道待审核状态
	 */
	public static final int CHANNEL_STATUS_INVITED2 = 100;

	/**
	 * 已申请等待审核状态
	 */
	public static final int CHANNEL_STATUS_REQUEST_SUBSCRIPTION = 20;

	/**
	 * 已加入状态
	 */
	public static final int CHANNEL_STATUS_JOINED = 30;

	/**
	 * Expected to hold one of the LOCK_TYPE_ constants, but the setters accept any int. Until set,
	 * it defaults to 0, which equals LOCK_TYPE_TOUCH.
	 */
	private int 			lockType;										// 座机上锁方式
	private int 			lockType1;										// 座机上锁方式
	private boolean 		isConnected = false;							// 通道是否已经连接登录(预留)
	private String 			lastLockerID = "";								// 前一次上锁者ID(同时也是当前收听对话ID)
	private String 			lastLockerID1 = "";								// 前一次上锁者ID(同时也是当前收听对话ID)
	/**
	 * Each counter belongs to its own slot and only grows through increaseReceivedAudioCount or
	 * increaseReceivedAudioCount1. It returns to 0 only through the matching reset method.
	 */
	private int				receivedAudioCount = 0;							// 收到音频数据的次数，用于判断单次对话结束
	private int				receivedAudioCount1 = 0;						// 收到音频数据的次数，用于判断单次对话结束
	/**
	 * Both timestamps are plain ints stored as given. No unit or clock is enforced here, and the
	 * initial value is 0.
	 */
	private int 			_lastRecvTimeStamp = 0;		// 上次收到数据包的时间戳
	private int 			_lastRecvTimeStamp1 = 0;		// 上次收到数据包的时间戳

	//机密通话相关参数
	private byte[] 			encKey;															// 加解密密钥
	/**
	 * encKey1 and encIV1 form the second slot written by setEncKey and setEncIV when mode is not
	 * 0.
	 */
	private byte[] 			encKey1;														// 加解密密钥
	private String 			encIV;															// 加解密向量
	private String 			encIV1;														    // 加解密向量

	//视频相关参数
	private Deque<byte[]> 	videoPacketData = new ArrayDeque<byte[]>();								// 视频通道缓存数据
	/**
	 * Each length is kept apart from its deque and is not recomputed from the queued arrays.
	 * Callers that add or remove packets must update the matching length themselves.
	 */
	private int 			videoPacketDataLength = 0;														// 视频通道数据总长度
	private Deque<byte[]> 	videoPacketData1 = new ArrayDeque<byte[]>();								// 视频通道缓存数据
	private int 			videoPacketDataLength1 = 0;														// 视频通道数据总长度

	/**
	 * Stays 0 until setMulticastPort is called; no range check is made on the stored port.
	 */
	private int			_nMulticastPort = 0;		// multicast 对讲端口

	/**
	 * Only passes the context to PTTChannel; every field declared here starts at its initializer
	 * or Java default.
	 */
	public CorePTTChannel(Context context) {
		super(context);
	}

	/**
	 * 返回通道是否已经登录。
	 * 
	 * @return 是否已经登录
	 */
	public boolean isConnected() {
		return this.isConnected;
	}
	
	/**
	 * 设置通道是否已经登录。
	 * 
	 * @param isConnected 是否已经登录
	 */
	public void setIsConnected(boolean isConnected) {
		this.isConnected = isConnected;
	}
	
	/**
	 * 设置通道上锁状态。
	 * 
	 * @param lockStatus 新的上锁状态
	 */
	public void setNormalLockStatus(int lockStatus) {
		// Writes the inherited normalLockStatus field directly. setMasterLockStatus below does the
		// same for masterLockStatus, and neither method checks the value.
		this.normalLockStatus = lockStatus;
	}

	public void setMasterLockStatus(int lockStatus) {
		this.masterLockStatus = lockStatus;
	}
	
	/**
	 * 返回通道上锁方式。
	 * 
	 * @return LOCK_TYPE_TOUCH（触屏上锁） LOCK_TYPE_BLUETOOTH（蓝牙上锁） LOCK_TYPE_WATCH（智能手表上锁） LOCK_TYPE_VOX （VOX上锁） LOCK_TYPE_KEY（通道按钮上锁）
	 *             
	 */
	public int getLockType() {
		return this.lockType;
	}
	
	/**
	 * 设置通道上锁方式。
	 * 
	 * @param newLockType LOCK_TYPE_TOUCH（触屏上锁） LOCK_TYPE_BLUETOOTH（蓝牙上锁） LOCK_TYPE_WATCH（智能手表上锁） LOCK_TYPE_VOX （VOX上锁） LOCK_TYPE_KEY（通道按钮上锁）
	 */
	public void setLockType(int newLockType){
		this.lockType = newLockType;
	}

	public int getLockType1() {
		return this.lockType1;
	}

	public void setLockType1(int newLockType){
		this.lockType1 = newLockType;
	}
	
	/**
	 * 返回通道最后接受到音频包的时间戳。
	 * 
	 * @return 最后接受到音频包的时间戳
	 */
	public int getLastRecvTimeStamp() {
		return this._lastRecvTimeStamp;
	}
	
	/**
	 * 设置通道最后接受到音频包的时间戳。
	 * 
	 * @param tt 最后接受到音频包的时间戳
	 */
	public void setLastRecvTimeStamp(int tt) {
		this._lastRecvTimeStamp = tt;
	}

	public int getLastRecvTimeStamp1() {
		return this._lastRecvTimeStamp1;
	}

	public void setLastRecvTimeStamp1(int tt) {
		this._lastRecvTimeStamp1 = tt;
	}

	/**
	 * 返回通道multicast 对讲端口。
	 *
	 * @return 通道multicast 对讲端口
	 */
	public int getMulticastPort() {
		return this._nMulticastPort;
	}

	/**
	 * 设置通道multicast 对讲端口
	 *
	 * @param port 通道multicast 对讲端口
	 */
	public void setMulticastPort(int port) {
		this._nMulticastPort = port;
	}

	/******************************************************* 取值/赋值函数 *********************************************************/
	@Override
	public int getChannelID() {
		// This getter and the others below read the inherited PTTChannel fields. The setters below
		// just assign them, so no event is raised when a value changes.
		return this.channelID;
	}

	public void setChannelID(int channelID) {
		this.channelID = channelID;
	}
	
	@Override
	public String getChannelNo() {
		return this.channelNo;
	}

	public void setChannelNo(String channelNo) {
		this.channelNo = channelNo;
	}
	
	@Override
	public String getChannelName() {
		return this.channelName;
	}

	public void setChannelName(String channelName) {
		this.channelName = channelName;
	}
	
	@Override
	public String getChannelDescription() {
		return this.channelDescription;
	}

	public void setChannelDescription(String channelDescription) {
		this.channelDescription = channelDescription;
	}
	
	@Override
	public String getChannelNotification() {
		return this.channelNotification;
	}

	public void setChannelNotification(String channelNotification) {
		this.channelNotification = channelNotification;
	}
	
	@Override
	public int getTOT() {
		return this.TOT;
	}

	public void setTOT(int TOT) {
		this.TOT = TOT;
	}
	
	@Override
	public boolean getRecordable() {
		return this.recordable;
	}

	public void setRecordable(boolean recordable) {
		this.recordable = recordable;
	}
	
	@Override
	public boolean getEncrypted() {
		return this.encrypted;
	}

	public void setEncrypted(boolean encrypted) {
		this.encrypted = encrypted;
	}
	
	@Override
	public String getOwnerID() {
		return this.ownerID;
	}

	public void setOwnerID(String ownerID) {
		this.ownerID = ownerID;
	}
	
	@Override
	public String getOwnerName() {
		return this.ownerName;
	}

	public void setOwnerName(String ownerName) {
		this.ownerName = ownerName;
	}
	
	@Override
	public String getFunction() {
		return this.function;
	}

	public void setFunction(String function) {
		this.function = function;
	}
	
	@Override
	public int getStatus() {
		return this.status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	@Override
	public String getType() {
		return this.type;
	}

	public void setType(String type) {
		this.type = type;
	}

	/******************************************************* 判断函数 *********************************************************/
	/**
	 * 返回是否允许播放音频。
	 * 
	 * @return true（是） false（否）
	 */
	public boolean isEnablePlayAudio() {
		return this.enablePlayAudio;
	}
	
	/**
	 * 返回是否允许发送音频。
	 * 
	 * @return true（是） false（否）
	 */
	public boolean isEnableSendAudio() {
		return this.enableSendAudio;
	}
	
	/**
	 * 返回是否允许播放视频。
	 * 
	 * @return true（是） false（否）
	 */
	public boolean isEnablePlayVideo() {
		return this.enablePlayVideo;
	}
	
	/**
	 * 返回是否允许发送视频。
	 * 
	 * @return true（是） false（否）
	 */
	public boolean isEnableSendVideo() {
		return this.enableSendVideo;
	}
	
	/**
	 * 更新事件。
	 * 
	 * @param event 代理事件
	 */
	public void setEvent(PTTChannelEvent event) {
		// Replaces the stored listener reference; passing null simply stores null.
		this.event = event;
	}
	
	/**
	 * 更新通道对应的属性参数。
	 * 
	 * @param channel JSONObject格式的通道参数
	 */
	public void updateChannelInfo(JSONObject channel) {
		// Performs a partial update: only keys present in the object overwrite fields, and absent
		// keys leave the current value untouched. Because one try block covers every key, a type
		// error stops the rest of the update. For example, if Status holds a non-numeric string,
		// ChannelID, ChannelNo and Description are already updated. Status, IsRecordable and every
		// later key are then skipped. A null channel argument is not caught here.
		try {
			if (channel.has("ChannelID")) {
				this.channelID = channel.getInt("ChannelID");
			}
			if (channel.has("ChannelNo")) {
				this.channelNo = channel.getString("ChannelNo");
			}
			if (channel.has("Description")) {
				// Description, ChannelName, Notification and OwnerName are URL-decoded before
				// storing. ChannelNo, OwnerID, Function and ChannelType are stored exactly as
				// received.
				this.channelDescription = URLDecoder.decode(channel.getString("Description"));
			}
			if (channel.has("Status")) {
				this.status = channel.getInt("Status");
			}
			if (channel.has("IsRecordable")) {
				this.recordable = channel.getBoolean("IsRecordable");
			}
			if (channel.has("IsEncrypted")) {
				this.encrypted = channel.getBoolean("IsEncrypted");
			}
			if (channel.has("ShareLocations")) {
				this.shareLocations = channel.getBoolean("ShareLocations");
			}
			if (channel.has("TOT")) {
				this.TOT = channel.getInt("TOT");
			}
			if (channel.has("ChannelName")) {
				this.channelName = URLDecoder.decode(channel.getString("ChannelName"));
			}				
			if (channel.has("Notification")) {
				this.channelNotification = URLDecoder.decode(channel.getString("Notification"));
			}
			if (channel.has("OwnerID")) {
				this.ownerID = channel.getString("OwnerID");
			}
			if (channel.has("OwnerName")) {
				this.ownerName = URLDecoder.decode(channel.getString("OwnerName"));
			}
			if (channel.has("Function")) {
				this.function = channel.getString("Function");
			}
			if (channel.has("ChannelType")) {
				this.type = channel.getString("ChannelType");
			}

		} catch (JSONException e) {
			// The exception is only printed, so the caller gets no signal that the update stopped
			// partway.
			e.printStackTrace();
		}
	}
	
	public String getLastLockerID() {
		return lastLockerID;
	}

	public void setLastLockerID(String lastLockerID) {
		this.lastLockerID = lastLockerID;
	}

	public String getLastLockerID1() {
		return lastLockerID1;
	}

	public void setLastLockerID1(String lastLockerID1) {
		this.lastLockerID1 = lastLockerID1;
	}

	/**
	 * Resets only the first slot's counter; resetReceivedAudioCount1 is needed for the second.
	 */
	public void resetReceivedAudioCount() {
		this.receivedAudioCount = 0;
	}

	public void resetReceivedAudioCount1() {
		this.receivedAudioCount1 = 0;
	}

	public int getReceivedAudioCount() {
		return receivedAudioCount;
	}

	public int getReceivedAudioCount1() {
		return receivedAudioCount1;
	}

	/**
	 * Adds the given amount as is. A negative value lowers the count, and int overflow wraps
	 * around.
	 */
	public void increaseReceivedAudioCount(int increament) {
		this.receivedAudioCount+=increament;
	}

	public void increaseReceivedAudioCount1(int increament) {
		this.receivedAudioCount1+=increament;
	}
	
	public byte[] getEncKey() {
		return encKey;
	}

	public byte[] getEncKey1() {
		return encKey1;
	}

	/**
	 * A mode of 0 stores into the first slot, and any other value, such as 1 or -1, stores into
	 * encKey1. The array reference is kept as passed, so later writes to the caller's array are
	 * visible through getEncKey.
	 */
	public void setEncKey(int mode, byte[] encKey) {
		if(mode == 0) {
			this.encKey = encKey;
		} else {
			this.encKey1 = encKey;
		}
	}
	
	public String getEncIV() {
		return encIV;
	}

	public String getEncIV1() {
		return encIV1;
	}

	/**
	 * Uses the same slot rule as setEncKey, with 0 for encIV and anything else for encIV1. The key
	 * and IV are set independently, so a caller must set both for a slot.
	 */
	public void setEncIV(int mode, String encIV) {
		if(mode == 0) {
			this.encIV = encIV;
		} else {
			this.encIV1 = encIV;
		}
	}
	
	/**
	 * Returns the live ArrayDeque rather than a copy; callers enqueue and dequeue packets on it
	 * directly. Each deque is created once at construction and never replaced by this class.
	 */
	public Deque<byte[]> getVideoPacketData() {
		return videoPacketData;
	}
	
	public int getVideoPacketDataLength() {
		return videoPacketDataLength;
	}
	
	/**
	 * Stores the given total without checking it against the contents of videoPacketData.
	 */
	public void setVideoPacketDataLength(int videoPacketDataLength) {
		this.videoPacketDataLength = videoPacketDataLength;
	}

	public Deque<byte[]> getVideoPacketData1() {
		return videoPacketData1;
	}

	public int getVideoPacketDataLength1() {
		return videoPacketDataLength1;
	}

	public void setVideoPacketDataLength1(int videoPacketDataLength1) {
		this.videoPacketDataLength1 = videoPacketDataLength1;
	}
}
