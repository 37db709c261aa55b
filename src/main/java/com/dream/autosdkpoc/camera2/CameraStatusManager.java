/*
 * Exposes a device SDK's camera singleton for video and audio encoding, watermarks and recording,
 * calling each SDK method by reflection after a guarded class lookup. The SDK expects its own
 * listener interfaces, so each start call wraps the client listener in a freshly made SDK-side
 * adapter and records the pair in a map. When the SDK fires an adapter, the adapter searches the
 * map for its own entry and forwards the frame to the matching client listener. Stop calls clear
 * the matching map, after which adapters still called by the SDK forward nothing. Failures are
 * caught and become -1, false or null.
 */
package com.dream.autosdkpoc.camera2;

import android.hardware.camera2.CaptureRequest;
import android.media.MediaCodec;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class CameraStatusManager {

	private static final String TAG = "AutoSdk-CameraStatusManager";
	private static CameraStatusManager instance = null;
	private static Object localInstance = null;
	
	public static final String WATERMARK_TIME = "wm_time";
	public static final String WATERMARK_DEVICE_ID = "wm_device_id";
	public static final String WATERMARK_LOGO = "wm_logo";
	public static final String WATERMARK_TEXT = "wm_text";
	public static final String WATERMARK_LOCATION = "wm_location";
	
	/**
	 * Keys are client listeners and values are the SDK-side adapters made for them. Starting again
	 * with the same client listener replaces its earlier adapter, which then finds no entry and
	 * drops its frames.
	 */
	private Map<onAudioFrameAvailableListener, Object> mAudioFrameAvailableListeners = 
	        new HashMap<onAudioFrameAvailableListener, Object>();
	private Map<onVideoFrameAvailableListener, Object> mVideoFrameAvailableListeners = 
	        new HashMap<onVideoFrameAvailableListener, Object>();
	/**
	 * Runtime Class objects of the SDK's nested listener interfaces, used as parameter types when
	 * looking up the start methods; a null value makes the matching start method return -1.
	 */
	private Class<?> AudioFrameAvailableListenerClass = null;
	private Class<?> VideoFrameAvailableListenerClass = null;
	
	private CameraStatusManager(){
	    try {
            // If this audio lookup throws, the video lookup below is skipped too, leaving both
            // fields null.
            AudioFrameAvailableListenerClass = 
                    Class.forName("com.dream.autosdk.camera2.CameraStatusManager$onAudioFrameAvailableListener");
            VideoFrameAvailableListenerClass = 
                    Class.forName("com.dream.autosdk.camera2.CameraStatusManager$onVideoFrameAvailableListener");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
	}
	
	/**
	 * Synchronized, so concurrent first calls still create only one instance.
	 */
	public static  synchronized CameraStatusManager getInstance() {
		if (instance == null) {
			instance = new CameraStatusManager();
		}
		return instance;
	}
	
	private Object getLocalInstance() {
	    
	    // localInstance is never assigned, so every call repeats the forName check and returns the
	    // SDK singleton directly. When the SDK is absent, forName fails first with a caught
	    // ClassNotFoundException, so null comes back rather than a linkage error.
	    if (localInstance == null) {
            try {
                // Make sure the backing SDK class exists before calling into it
                Class clazz = Class.forName("com.dream.autosdk.camera2.CameraStatusManager");
                Method getInstance = clazz.getDeclaredMethod("getInstance");
                return com.dream.autosdk.camera2.CameraStatusManager.getInstance();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return localInstance;
	}
	
	private com.dream.autosdk.camera2.CameraStatusManager.onVideoFrameAvailableListener 
	            newVideoFrameAvailableListener() {
	    
	    com.dream.autosdk.camera2.CameraStatusManager.onVideoFrameAvailableListener listener = 
	            new com.dream.autosdk.camera2.CameraStatusManager.onVideoFrameAvailableListener(){
            @Override
            public void onVideoFrameAvailable(byte[] bytes, MediaCodec.BufferInfo bufInfo) {
                // Forward to the client listener that was registered with this adapter
                Iterator<onVideoFrameAvailableListener> itrator = 
                        mVideoFrameAvailableListeners.keySet().iterator();
                onVideoFrameAvailableListener videoListener = null;
                // Reverse lookup by identity: the adapter holds no reference to its client
                // listener, so it scans every entry for the one whose value is this very adapter,
                // at a cost that grows with the number of entries.
                while (itrator.hasNext()) {
                    videoListener = itrator.next();
                    if (mVideoFrameAvailableListeners.get(videoListener) == this) {
                        break;
                    }
                    // Reset so that a scan with no match ends with null and the frame is dropped,
                    // for example after onStopVideoEncoder has cleared the map.
                    videoListener = null;
                }
                if (videoListener != null) {
                    videoListener.onVideoFrameAvailable(bytes, bufInfo);
                }
            }
        };
        return listener;
	}
	
	private com.dream.autosdk.camera2.CameraStatusManager.onAudioFrameAvailableListener 
	                newAudioFrameAvailableListener() {
	    com.dream.autosdk.camera2.CameraStatusManager.onAudioFrameAvailableListener listener = 
                new com.dream.autosdk.camera2.CameraStatusManager.onAudioFrameAvailableListener() {
            @Override
            public void onAudioFrameAvailable(byte[] bytes, int size) {
                // Forward to the client listener that was registered with this adapter
                Iterator<onAudioFrameAvailableListener> itrator = 
                        mAudioFrameAvailableListeners.keySet().iterator();
                onAudioFrameAvailableListener audioListener = null;
                while (itrator.hasNext()) {
                    audioListener = itrator.next();
                    if (mAudioFrameAvailableListeners.get(audioListener) == this) {
                        break;
                    }
                    audioListener = null;
                }
                if (audioListener != null) {
                    // The SDK's size argument is passed on unchanged as the client interface's
                    // second parameter.
                    audioListener.onAudioFrameAvailable(bytes, size);
                }
            }
        };
	    return listener;
	}
	
	public int onStartVideoEncoder(int width, int height, int frameRate, int bitRate, 
	                        int iFrameInterval, int encodeType, 
	                        onVideoFrameAvailableListener listen){
        
	    if (listen == null) {
	        Log.e(TAG, "Error, onStartVideoEncoder input listener is null");
	        return -1;
	    }
	    // Checked before any SDK call because the getDeclaredMethod lookup below needs this class
	    // to match the seven-parameter signature.
	    if (VideoFrameAvailableListenerClass == null) {
	        Log.e(TAG, "Error, onStartVideoEncoder input listener not supported");
            return -1;
        }
	    com.dream.autosdk.camera2.CameraStatusManager.onVideoFrameAvailableListener listener =
	            newVideoFrameAvailableListener();
	    
		int result = -1;
		try {
		    if (getLocalInstance() != null) {
				Method onStartVideoEncoder = getLocalInstance().getClass()
				        .getDeclaredMethod("onStartVideoEncoder", 
							int.class, int.class, int.class, int.class, int.class, int.class, VideoFrameAvailableListenerClass);
				onStartVideoEncoder.setAccessible(true);
				Object retValue = onStartVideoEncoder.invoke(getLocalInstance(), width, height, frameRate, bitRate, 
												iFrameInterval, encodeType, listener);
				// The pair is stored only after invoke returns normally, so a failing start
				// registers nothing, and frames the SDK delivers before this line runs find no
				// entry and are dropped.
				mVideoFrameAvailableListeners.put(listen, listener);
				// Unboxing a null or non-Integer return throws and is caught, leaving -1.
				result = (Integer)retValue;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public int onStopVideoEncoder(){
		int result = -1;
		try {
			 if (getLocalInstance() != null) {
				Method onStopVideoEncoder = getLocalInstance().getClass().getDeclaredMethod("onStopVideoEncoder");
				onStopVideoEncoder.setAccessible(true);
				Object retValue = onStopVideoEncoder.invoke(getLocalInstance());
				// Drops every registered video listener at once, but only after the SDK stop call
				// returns normally.
				mVideoFrameAvailableListeners.clear();
				result = (Integer)retValue;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public int onStartAudioRecoder(int channel, int sampleRate, int bitRate, onAudioFrameAvailableListener listen){
	    if (listen == null) {
            Log.e(TAG, "Error, onStartAudioRecoder input listener is null");
            return -1;
        }
	    if (AudioFrameAvailableListenerClass == null) {
            Log.e(TAG, "Error, onStartAudioRecoder input listener not supported");
            return -1;
        }
	    com.dream.autosdk.camera2.CameraStatusManager.onAudioFrameAvailableListener listener =
	                    newAudioFrameAvailableListener();
	    
		int result = -1;
		try {
			 if (getLocalInstance() != null) {
				Method onStartAudioRecoder = getLocalInstance().getClass()
				        .getDeclaredMethod("onStartAudioRecoder", 
						int.class, int.class, int.class, AudioFrameAvailableListenerClass);
				onStartAudioRecoder.setAccessible(true);
				Object retValue = onStartAudioRecoder.invoke(getLocalInstance(), channel, sampleRate, bitRate, listener);
				// Follows the same order as the video start: registration comes after a normal
				// return, and reusing a client listener replaces its earlier adapter.
				mAudioFrameAvailableListeners.put(listen, listener);
				result = (Integer)retValue;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public int onStopAudioRecoder(){
		int result = -1;
		try {
			if (getLocalInstance() != null) {
				Method onStopAudioRecoder = getLocalInstance().getClass().getDeclaredMethod("onStopAudioRecoder");
				onStopAudioRecoder.setAccessible(true);
				Object retValue = onStopAudioRecoder.invoke(getLocalInstance());
				mAudioFrameAvailableListeners.clear();
				result = (Integer)retValue;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Passes the builder and map to the SDK unchanged. False means the SDK is missing, the call
	 * failed or the SDK itself returned false.
	 */
	public boolean showWaterMark(CaptureRequest.Builder builder, Map<String, Boolean> param) {
		boolean result = false;
		try {
			if (getLocalInstance() != null) {
				Method showWaterMark = getLocalInstance().getClass().getDeclaredMethod("showWaterMark", 
				        CaptureRequest.Builder.class, Map.class);
				showWaterMark.setAccessible(true);
				Object retValue = showWaterMark.invoke(getLocalInstance(), builder, param);
				result = (Boolean)retValue;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	public boolean updateWaterMark(String text,String WaterMark) {
		boolean result = false;
		try {
			if (getLocalInstance() != null) {
				Method updateWaterMark = getLocalInstance().getClass()
				        .getDeclaredMethod("updateWaterMark", String.class,String.class);
				updateWaterMark.setAccessible(true);
				Object retValue = updateWaterMark.invoke(getLocalInstance(),text,WaterMark);
				result = (Boolean)retValue;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Returns the SDK's string result, or null when the SDK is missing or the call fails; failures
	 * are logged with Log.e rather than printed.
	 */
	public String startVideoRecordingFor3rdParty(){
		String filePath = null;
		try {
			  if (getLocalInstance() != null) {
				Method startVideoRecordingFor3rdParty 
				    = getLocalInstance().getClass().getDeclaredMethod("startVideoRecordingFor3rdParty");
				startVideoRecordingFor3rdParty.setAccessible(true);
				Object retValue = startVideoRecordingFor3rdParty.invoke(getLocalInstance());
				filePath = (String)retValue;
			}
		} catch (Exception e) {
		    Log.e(TAG,"Not found startVideoRecordingFor3rdParty",e);
		}
		return filePath;
	}

	public void stopVideoRecordingFor3rdParty(){
		try {
			 if (getLocalInstance() != null) {
				Method stopVideoRecordingFor3rdParty = getLocalInstance().getClass()
				        .getDeclaredMethod("stopVideoRecordingFor3rdParty");
				stopVideoRecordingFor3rdParty.setAccessible(true);
				// The SDK's return value is not used, and nothing is reported to the caller, so a
				// failed stop shows only in the log.
				Object retValue = stopVideoRecordingFor3rdParty.invoke(getLocalInstance());
			}
		} catch (Exception e) {
		    Log.e(TAG,"Not found stopVideoRecordingFor3rdParty",e);
		}
	}
	
	/**
	 * Client-facing listener type taken by onStartVideoEncoder; the adapters built above forward
	 * each SDK callback's arguments to it.
	 */
	public interface onVideoFrameAvailableListener{
		void onVideoFrameAvailable(byte[] buffer,MediaCodec.BufferInfo bufferInfo);
	}

	public interface onAudioFrameAvailableListener{
		void onAudioFrameAvailable(byte[] buffer,int status);
	}

}
