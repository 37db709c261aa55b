package com.lorletra.propttsdk.core;
import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.SparseArray;

import androidx.core.app.ActivityCompat;

import com.lorletra.propttsdk.accessory.AccessoryController;
import com.lorletra.propttsdk.accessory.usbdevice.USBDeviceAccessory;
import com.lorletra.propttsdk.media.MediaController;
import com.lorletra.propttsdk.network.NetworkController;
import com.lorletra.propttsdk.network.tcp.TCPClient;
import com.lorletra.propttsdk.utils.DLog;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import org.json.JSONObject;

public class PTTController implements NetworkController.NetworkControllerDelegate, MediaController.MediaControlDelegate, AccessoryController.AccessoryControllerEvent{
	private int replacedWidth = 0;
	private int replacedHeight = 0;

	public enum UpgradeType {
		UPGRADE_NONE, UPGRADE_SELECT, UPGRADE_MUST
	}


	public enum VendorSpecificEvent {
		VENDOR_SPECIFIC_NONE, VENDOR_SPECIFIC_SHORT_CLICK, VENDOR_SPECIFIC_LONG_CLICK, VENDOR_SPECIFIC_DOUBLE_CLICK
	}

	private Context context;

	private TelephonyManager tm;
	private mPhoneStateListener phoneListener;
	private boolean phoneListenerRunning;

	private int _orientation = 0;

	private String _passwordToken = "00400000000000000000000000000000";
	private String _sessionKey = "";
	
	//lock 되어있는 채널 관리
	private Set<Integer> _lockedByOthersChannels = new HashSet<Integer>();
	
	//현재 비디오 공유중인 ptt 채널 목록
	private SparseArray<Integer> _sharedVideoChannelIDs = new SparseArray<Integer>();
	
	private NetworkController _networkController;
	private MediaController _mediaController;
	private AccessoryController _accessoryController;
	private long  _startHeartbitTime = 0;
	long lastSentHeartbitTime;
	long lastLatency;

	Object latencySync;

	public String getPasswordToken() {
		return _passwordToken;
	}

	public String getSessionKey() {
		return _sessionKey;
	}

	private class mPhoneStateListener extends PhoneStateListener {
		
		public void onCallStateChanged(int state, String incomingNumber) {
			DLog.log(getClass().getSimpleName(), "onCallStateChanged state=" + state + " incomingNumber=" + incomingNumber);
			
			switch(state){
	        // When a call ends, playback restarts for every channel still locked by another
	        // talker. Entries whose channel key no longer has an instance are skipped.
	        case TelephonyManager.CALL_STATE_IDLE:
	        	DLog.log(getClass().getSimpleName(), "onCallStateChanged state=" + state + " _lockedByOthersChannels : " + _lockedByOthersChannels);
	        	Iterator<Integer> iterl = _lockedByOthersChannels.iterator();
	        	while(iterl.hasNext())
	        	{
	        		// Each entry packs a channel key and a lock kind as key*10+kind, so 57 means
	        		// channel 5, kind 7; kind must stay a single digit for this split to hold.
	        		int idx = iterl.next();
					
					SparseArray<CorePTTChannel> channelInstances  = PTTController.this._channelInstances;
					CorePTTChannel cpc = channelInstances.get(idx/10) ;
					
					DLog.log(getClass().getSimpleName(), "onCallStateChanged channel=" + cpc);
					if(cpc != null){
						int locked_kind = idx%10;
						DLog.log(getClass().getSimpleName(), "onCallStateChanged lockIndex=" + locked_kind);
						// Kind 0 resumes playback with the normal peer-lock profile; every other
						// kind uses the master profile.
						if(locked_kind==0){
							int mixedMediaProfile = cpc.getPeerLockMediaProfileForNormal() ;
							
							// The top nibble of the 16-bit field carries the video codec; zero
							// means the peer sends audio only. For example 0x2003 has video bits
							// 0x2000 and starts both players.
							int video_media_profile  = mixedMediaProfile & 0xf000;
							
							//대화자의 video 코덱이 지정됨
							if(video_media_profile>0){
								PTTController.this._mediaController.startAudioPlayer(idx/10, locked_kind, mixedMediaProfile);
								PTTController.this._mediaController.startVideoPlayer(idx/10, locked_kind, mixedMediaProfile, null, cpc.isForeground());
							}
							else{//vedio코덱 없이 audio만 
								PTTController.this._mediaController.startAudioPlayer(idx/10, locked_kind, mixedMediaProfile);
								
							}
						}
						else{
							int mixedMediaProfile = cpc.getPeerLockMediaProfileForMaster();
							int video_media_profile  = mixedMediaProfile & 0xf000;
							
							//대화자의 video 코덱이 지정됨
							if(video_media_profile>0){
								PTTController.this._mediaController.startAudioPlayer(idx/10, locked_kind, mixedMediaProfile);
								PTTController.this._mediaController.startVideoPlayer(idx/10, locked_kind, mixedMediaProfile, null, cpc.isForeground());
							}
							else{//vedio코덱 없이 audio만 
								PTTController.this._mediaController.startAudioPlayer(idx/10, locked_kind, mixedMediaProfile);
								
							}
						}
					}
				}
				break;
				
	        // When a call rings, sending is stopped first so the mic and camera are released, then
	        // every incoming player is stopped, and then video sharing is torn down.
	        case TelephonyManager.CALL_STATE_RINGING:
		        
		        //step1 : send-media 중지
	        	PTTController.this._mediaController.stopAudioCapturer();
	        	PTTController.this._mediaController.stopVideoCapturer(false);

		        //step2 : receive-media 중지
		        
	        	Iterator<Integer> iter = _lockedByOthersChannels.iterator();
	        	while(iter.hasNext())
	        	{
	        		int idx = iter.next();
        			PTTController.this._mediaController.stopAudioPlayer(idx/10,idx%10);
					PTTController.this._mediaController.stopVideoPlayer(idx/10,idx%10);
	        	}
	        	//비디오 공유도 중지해준다.
				for(int i=0; i<_videoShareChannelInstances.size(); i++)
				{
					CoreVideoChannel vcc = _videoShareChannelInstances.valueAt(i);
					if(vcc != null)
					{
						// 공유 상태 1 : 공유중
						if(vcc.getShareState() == 1)
						{
							// Rooms are keys and shared video channel IDs are values, so the
							// search runs over values. Every room sharing this video channel is
							// unshared, not just the first one found.
							for(int j=0; j<_sharedVideoChannelIDs.size(); j++)
							{
								// This compares boxed Integers with ==, which checks identity, not
								// value.
								if(_sharedVideoChannelIDs.valueAt(j) == vcc.getChannelID())
								{
									int roomIDx = _sharedVideoChannelIDs.keyAt(j);
									
									CorePTTChannel cpc = _channelInstances.get(roomIDx);
									if(cpc != null)
									{
										cpc.unshareVideo(vcc.getChannelID());
									}
								}
							}
						}
						
						// The stream is stopped for every video channel, whether or not it was
						// sharing.
						vcc.stopStream();
					}
				}
				
	        	break;
             	
		        
	        }
		}
	}

	public long getLatency() {

		// latencySync must be set before this is called, because synchronizing on null throws.
		synchronized (latencySync) {
			if (lastSentHeartbitTime > 0 && lastLatency > 0) {

				// This is the time since the last heartbeat was sent, measured against the same
				// start time. It is reported only when it already exceeds the last measured round
				// trip, so a reply that is long overdue raises the figure. For example, sent at
				// 1000, now 1600 and last latency 200 gives 600.
				long l =  (System.currentTimeMillis() - _startHeartbitTime) - lastSentHeartbitTime;
				
				if (l > lastLatency) return l;

				return lastLatency;
			}
			// -1 means no heartbeat has been sent and answered yet.
			return -1;
		}

	}

	// 비디오 방향정보
	public void setVideoOrientation(int orientation) {
		this._orientation = orientation;
	}

	public int getVideoOrientation() {
		return this._orientation;
	}



	// 카메라 프리뷰 해상도 지원 여부 확인
	public boolean isAvailableCamera(int width, int height) {
		String videoCaptureCamera = _mediaController.getCurrentVideoCameraName();

		// Any camera name other than the two known ones falls back to id 0.
		int cameraid = 0;
		if (videoCaptureCamera.equals("CAMERA_FACING_BACK")) {
			cameraid = 0;
		} else if (videoCaptureCamera.equals("CAMERA_FACING_FRONT")) {
			cameraid = 1;
		}

		HashSet<Camera.Size> msize = new HashSet<Camera.Size>();

		Camera.CameraInfo info = new Camera.CameraInfo();
		
		try{
			Camera.getCameraInfo(cameraid, info);
		}catch(Exception e){
			// If the first id fails, the other one is tried. If both fail, info keeps its defaults
			// and still goes through the facing checks below.
			cameraid = cameraid==1?0:1;
			try{
				Camera.getCameraInfo(cameraid, info);
			}catch(Exception e2){		
			}
		}
		
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			Camera camera = Camera.open(cameraid);
			List<Camera.Size> tempSize = camera.getParameters()
					.getSupportedPreviewSizes();

			Collections.sort(tempSize, new Comparator<Camera.Size>() {
				@Override
				public int compare(Camera.Size lhs, Camera.Size rhs) {
					// Sizes are ordered by pixel area, with width breaking ties. The sorted order
					// is lost once the sizes are copied into the HashSet.
					if ((lhs.width * lhs.height - rhs.width * rhs.height) == 0)
						return lhs.width - rhs.width;
					else
						return lhs.width * lhs.height - rhs.width * rhs.height;
				}

			});

			for (Camera.Size size : tempSize) {
				msize.add(size);
			}

			camera.release();
		} else if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
			Camera camera = Camera.open(cameraid);
			List<Camera.Size> tempSize = camera.getParameters()
					.getSupportedPreviewSizes();

			Collections.sort(tempSize, new Comparator<Camera.Size>() {
				@Override
				public int compare(Camera.Size lhs, Camera.Size rhs) {
					if ((lhs.width * lhs.height - rhs.width * rhs.height) == 0)
						return lhs.width - rhs.width;
					else
						return lhs.width * lhs.height - rhs.width * rhs.height;
				}

			});

			for (Camera.Size size : tempSize) {
				msize.add(size);
			}

			camera.release();
		}

		ArrayList<Camera.Size> mcheckConfig = new ArrayList<Camera.Size>();

		Iterator<Camera.Size> iter = msize.iterator();

		boolean availableWidth = false;
		while (iter.hasNext()) {
			Camera.Size tmp = iter.next();

			mcheckConfig.add(tmp);
			if (tmp.width == width && tmp.height == height) {
				availableWidth = true;
				break;
			}
			else if(tmp.width > this.replacedWidth && tmp.height > this.replacedHeight) {
				this.replacedWidth = tmp.width;
				this.replacedHeight = tmp.height;
				
				if(this.replacedWidth > width && this.replacedHeight > height) {
					break;
				}
			}
		}

		// This is true only for an exact width and height match.
		return availableWidth;
		
	}
	

	
	
	public void connectUSBDevice(final String usbDeviceName){
		
		this._accessoryController.connectUSBDevice(usbDeviceName);
		
	}
	
	
	public void disconnectUSBDevice(){
		
		this._accessoryController.disconnectUSBDevice();
		
	}

	
	
	
	
	
	
	/////////////////////////////////////////////////////////////////////////////////////
	//NetworkController.NetworkControllerDelegate
	
	public int setActive(boolean isActive){ return 0; } 
	
	

	@Override
	public void onUDPMediaSessionDisConnected(String groupID, TCPClient client) {
	}

	
	////////////////////////////////////////////////////////////////
	
	public int startTestVox(){ return 0; } 
	
	public int stopTestVox(){ return 0; } 
	
	
	@Override
	public void onUSBDeviceLocked(USBDeviceAccessory device) {

	}

	@Override
	public void onUSBDeviceUnLocked(USBDeviceAccessory device) {

	}
	
	//////////////////////////////////////////////////////////////////
	
	private class ControllerHandler extends Handler{

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			// Any exception from the listener setup is swallowed, so a failure leaves
			// phoneListenerRunning false.
			try{
				// 0 : 전화 상태 리스너 시작
				if(msg.what==0){
					// Below Android 12 the permission is not checked at all. From Android 12 on,
					// the listener starts only when READ_PHONE_STATE has been granted.
					boolean permission = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) !=PackageManager.PERMISSION_GRANTED)?false:true;
					if(permission){
						if(phoneListener==null){
							phoneListener = new mPhoneStateListener();	
						}
						
						// The running flag keeps the same listener from being registered with the
						// TelephonyManager twice.
						if( !phoneListenerRunning ) {
							tm.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
						}
						
						phoneListenerRunning = true;
					}
					
					
				}		
				
			}catch(Exception e){

			}
		
		}
		
		
	}
	
	
	public static long unsigned32(int n){
		// The int is widened and masked to keep only the low 32 bits, so -1 becomes 4294967295.
		return n & 0xFFFFFFFFL;
	}
	
	public int unshareFile(int channelID, int fileID){return 0;}
	
	//video 
	private SparseArray<CorePTTChannel> _channelInstances = new SparseArray<CorePTTChannel>();
	private SparseArray<CoreVideoChannel> _videoShareChannelInstances = new SparseArray<CoreVideoChannel>();
	public int getVideoShareDescriptionPreset(int channelID){ 
		
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("ChannelID", channelID);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// This returns the session ID chosen by the network controller for this request. The
		// request is still sent if building the JSON fails, just without a ChannelID.
		int sessionID = _networkController.requestCommandByTCP((byte) -78, jsonObj);
		
		return sessionID; 
	}

}
