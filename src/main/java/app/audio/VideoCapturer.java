/*
 * Captures video frames either from an Android camera through the legacy Camera API or from an
 * attached IVideoShareManager, and passes them to a CapturerListener as QueueElement objects. One
 * shared instance is created lazily. openCamera picks a camera, a preview fps range, a preview
 * size and, in preview mode 0, a pixel format that suits the AVC encoder's color formats, then
 * starts a preview whose callback throttles frames to the frame rate and stamps them on a 90 kHz
 * clock. When a share manager is set, start and stop go to it instead, and its raw and encoded
 * frames arrive through the event callbacks. stopCapture clears the shared instance, so the next
 * getInstance builds a new one.
 */
package app.audio;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.view.SurfaceView;

import com.lorletra.propttsdk.api.IVideoShareManager;
import com.lorletra.propttsdk.data.QueueElement;
import com.lorletra.propttsdk.events.IVideoShareManagerEvent;
import com.lorletra.propttsdk.media.codec.CodecEncoder;
import com.lorletra.propttsdk.utils.DLog;

import java.util.List;

public class VideoCapturer implements IVideoShareManagerEvent {
	/**
	 * Shared instance created by getInstance and cleared by stopCapture.
	 */
	private static VideoCapturer instance;
	private Context context = null;
	Camera camera;
	private SurfaceView preview;
	private CodecEncoder encoder;
	private IVideoShareManager shareManager;
	/**
	 * Default capture settings used by startCapture; startCaptureWithSize overwrites them so later
	 * restarts reuse the last request.
	 */
	int width = 160;
	int height = 120;
	int rotation = 90;
	float frameRate = 5.0f;
	/**
	 * Presentation timestamp of the last delivered camera frame, in clockRate ticks; reset to 0
	 * for the first frame after a start.
	 */
	long timestamp = 0;
	long frameCount = 0;
	long startTime = 0;
	/**
	 * On the camera path this is wall-clock milliseconds of the last kept frame, and 0 means no
	 * frame yet; the share-manager callbacks store their own timestamps here.
	 */
	long lastFrameTime = 0;
	CapturerListener listener;
	int clockRate = 90000;
	boolean started = false;
	private int cameraId = 0;
	/**
	 * Filled by openCamera and read by the preview callback to mark back-camera frames.
	 */
	private CameraInfo cameraInfo = new CameraInfo();
	private int previewWidth = 0;
	private int previewHeight = 0;
	/**
	 * Mode 0 accepts only an exact listed preview size and lets the encoder's color formats choose
	 * the preview format; any other value takes the nearest size and keeps the previous format.
	 */
	private int previewMode = 1;
	private int previewFormat = 0;
	private boolean externalStarted = false;

	private VideoCapturer(Context context) {
		this.context = context;
	}

	public void setListener(CapturerListener listener) {
		this.listener = listener;
	}

	public interface CapturerListener {
		public void onVideoCapturedData(QueueElement element);

		public void onVideoCapturerError(int ret, String desc);

		public void onVideoEncodedData(int payloadType, QueueElement element);
	};

	public int getPreviewMode() {
		return previewMode;
	}

	public CodecEncoder getEncoder() {
		return encoder;
	}

	public IVideoShareManager getShareManager() {
		return shareManager;
	}

	/**
	 * Reports the flag for whichever source is active, because only the camera path sets started
	 * and only the share-manager path sets externalStarted.
	 */
	public boolean isCapturing() {
		if (shareManager != null)
			return externalStarted;
		return started;
	}

	@Override
	public int onReadEncodedVSMVideo(IVideoShareManager shareManager,
			int payloadType, byte[] data, int length, long relativeTimeMS,
			int flag) {
		// The flag is narrowed to a byte, so only its low 8 bits reach the element; for example
		// 0x101 becomes 1.
		QueueElement element = new QueueElement(data, length,
				1, relativeTimeMS, Byte.valueOf((byte) flag),
				0);
		if (listener != null)
			listener.onVideoEncodedData(payloadType, element);
		lastFrameTime = relativeTimeMS;
		return 0;
	}

	@Override
	public int onReadVSMVideo(IVideoShareManager shareManager, byte[] data,
			int length, long timeStamp) {
		// The size comes from previewWidth and previewHeight, which openCamera's share-manager
		// branch sets to the requested width and height.
		int[] size = { previewWidth, previewHeight };
		QueueElement element = new QueueElement(data, length,
				1, timeStamp, size,
				0);
		if (listener != null)
			listener.onVideoCapturedData(element);
		lastFrameTime = timeStamp;
		return 0;
	}

	@Override
	public int onReadVSMAudio(IVideoShareManager shareManager, byte[] data,
			int length, long timeStamp) {
		return 0;
	}

	@Override
	public int onVSMError(IVideoShareManager shareManager, int errorCode) {
		return 0;
	}

	/**
	 * Not synchronized; the context is used only when the instance is first created, and later
	 * calls return the existing object whatever context they pass.
	 */
	public static VideoCapturer getInstance(Context context) {
		if (instance == null) {
			instance = new VideoCapturer(context);
		}
		return instance;
	}

	public void setShareManager(IVideoShareManager shareManager) {
		this.shareManager = shareManager;
		if (this.shareManager != null) {
			// Registering this object as the handler is what routes the manager's frames into the
			// onRead callbacks.
			this.shareManager.setVSMEventHandler(this);
		}
	}

	public boolean startCapture(int cameraId, SurfaceView preview) {
		return openCamera(cameraId, preview, this.width, this.height,
				this.rotation, this.frameRate);
	}

	public boolean startCaptureWithSize(int cameraId, SurfaceView preview,
			int width, int height, int rotation, float frameRate) {
		this.width = width;
		this.height = height;
		this.rotation = rotation;
		this.frameRate = frameRate;
		return openCamera(cameraId, preview, width, height, rotation, frameRate);
	}

	/**
	 * Returns 0 without doing anything when no camera capture is running, which includes
	 * share-manager mode; the new rotation is still stored. A facing string other than the two
	 * names changes nothing and returns 0.
	 */
	public int switchCamera(String facing, int rotation) {
		boolean result = true;
		this.rotation = rotation;
		if (!started) {
			return 0;
		}
		int frontId = 0;
		int backId = 0;

		// If no camera of a facing exists, its id stays at 0.
		int n = Camera.getNumberOfCameras();
		for (int i = n - 1; i >= 0; i--) {
			Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
			Camera.getCameraInfo(i, cameraInfo);
			// frontId and backId are set from the loop index, which runs down, so they hold the
			// camera ids of the first front and back cameras.
			if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
				frontId = i;
			else
				backId = i;
		}
		if (facing.equals("CAMERA_FACING_FRONT")) {
			if (this.cameraId != frontId) {
				stopCapture(false);
				// On failure it tries the other camera, but the result reported is the first
				// attempt's.
				result = startCapture(frontId, this.preview);
				if (!result)
					startCapture(backId, this.preview);
			}
		} else if (facing.equals("CAMERA_FACING_BACK")) {
			if (this.cameraId != backId) {
				stopCapture(false);
				result = startCapture(backId, this.preview);
				if (!result)
					startCapture(frontId, this.preview);
			}
		}
		return result ? 0 : -1;
	}

	/**
	 * Adds one entry per camera, so it can repeat a name, and it treats any facing other than
	 * front as back; for example two back cameras then one front give
	 * "CAMERA_FACING_BACK,CAMERA_FACING_BACK,CAMERA_FACING_FRONT". Returns an empty string when
	 * there are no cameras.
	 */
	public String getSupportedFacings() {
		StringBuffer sb = new StringBuffer();
		// Check whether front camera and back camera exist.
		int n = Camera.getNumberOfCameras();
		for (int i = 0; i < n; i++) {
			Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
			Camera.getCameraInfo(i, cameraInfo);
			if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				if (sb.length() > 0)
					sb.append(",");
				sb.append("CAMERA_FACING_FRONT");
			} else {
				if (sb.length() > 0)
					sb.append(",");
				sb.append("CAMERA_FACING_BACK");
			}
		}
		return sb.toString();
	}

	public void setEncoder(CodecEncoder encoder) {
		this.encoder = encoder;
		if (this.encoder != null) {
			// Pushes the current format at once; openCamera pushes it again after it may change.
			this.encoder.getVideoConfig().setPreviewFormat(previewFormat);
		}
	}

	/**
	 * Does nothing without the flash feature or an open camera. When the wanted mode is not
	 * listed, the parameters are written back unchanged. Always returns 0.
	 */
	public int setCameraFlash(boolean isOn) {
		DLog.log("VideoCapturer", "setCameraFlash isOn : " + isOn);
		if (context.getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_CAMERA_FLASH)) {
			if (this.camera != null) {
				if (isOn) {
					Parameters parameters = this.camera.getParameters();
					List<String> flashModes = parameters
							.getSupportedFlashModes();
					if (flashModes != null && flashModes.contains(Parameters.FLASH_MODE_TORCH)) {
						parameters.setFlashMode(Parameters.FLASH_MODE_TORCH);
					}
					this.camera.setParameters(parameters);
				} else {
					Parameters parameters = this.camera.getParameters();
					List<String> flashModes = parameters
							.getSupportedFlashModes();
					if (flashModes != null && flashModes.contains(Parameters.FLASH_MODE_OFF)) {
						parameters.setFlashMode(Parameters.FLASH_MODE_OFF);
					}
					this.camera.setParameters(parameters);
				}
			}
		}
		return 0;
	}

	public int setCameraZoom(int level) {
		DLog.log("VideoCapturer", "setCameraZoom level : " + level);
		// A negative level, or one above getMaxZoom, leaves the zoom unchanged; the result is
		// always 0.
		if (this.camera != null && level >= 0) {
			Parameters parameters = this.camera.getParameters();
			if (level <= parameters.getMaxZoom()) {
				parameters.setZoom(level);
			}
			this.camera.setParameters(parameters);
		}
		return 0;
	}

	/**
	 * Starts from the camera's current format. If the AVC encoder lists semi-planar YUV420, that
	 * format is kept; otherwise, if it lists planar YUV420 and the camera offers YV12, the preview
	 * switches to YV12. Any exception leaves the camera's format in place. The codec is created
	 * only to read its capabilities and is released at once.
	 */
	private void adjustPreviewFormat(Parameters parameters) {
		previewFormat = parameters.getPreviewFormat();
		if (shareManager == null) {
			MediaCodecInfo mci = null;
			CodecCapabilities cc = null;
			boolean useNV21 = false;
			try {
				MediaCodec codec = MediaCodec.createEncoderByType("video/avc");
				mci = codec.getCodecInfo();
				codec.release();
				cc = mci.getCapabilitiesForType("video/avc");
				for (int i = 0; i < cc.colorFormats.length; i++) {
					if (cc.colorFormats[i] == CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
						useNV21 = true;
						break;
					}
				}
				if (!useNV21) {
					// Fall back to YV12 preview when the encoder only accepts planar YUV420
					for (int i = 0; i < cc.colorFormats.length; i++) {
						if (cc.colorFormats[i] == CodecCapabilities.COLOR_FormatYUV420Planar) {
							List<Integer> previewForamts = parameters
									.getSupportedPreviewFormats();
							for (int j = 0; j < previewForamts.size(); j++) {
								int temp = previewForamts.get(j).intValue();
								DLog.log("VideoCapturer", "previewForamts : " + temp);
								if (temp == ImageFormat.YV12) {
									previewFormat = temp;
									parameters.setPreviewFormat(previewFormat);
									break;
								}
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		DLog.log("changePreviewFormatIfCodecColorIsNotSupportNV21 result previewFormat : "
						+ previewFormat);
	}

	/**
	 * The preview callback is cleared before release so no further frames reach the listener.
	 * Clearing instance makes the next getInstance create a new capturer.
	 */
	public synchronized void stopCapture(boolean isOld) {
		if (this.shareManager != null) {
			this.shareManager.stopVSM();
			externalStarted = false;
		} else {
			if (this.camera != null) {
				try {
					this.camera.stopPreview();
					this.camera.setPreviewCallback(null);
					this.camera.release();
					this.camera = null;
				} catch (Exception e) {
					e.printStackTrace();
					this.camera = null;
				}
			}
		}
		instance = null;
		started = false;
	}

	private boolean openCamera(int cameraId, SurfaceView preview, int width,
			int height, int rotation, float mfps) {
		DLog.log("VideoCapturer", "startCapturer cameraId : " + cameraId + " width : "
				+ width + " height : " + height + " externalVideoShareManager : " + shareManager);
		// Resets the frame counter and start time for this session on both paths.
		startTime = System.currentTimeMillis();
		frameCount = 0;
		if (shareManager == null) {
			this.preview = preview;
			int mCamId = cameraId;
			// If the info lookup throws, it retries with the other of ids 0 and 1: id 1 becomes 0
			// and any other id becomes 1.
			try {
				Camera.getCameraInfo(mCamId, cameraInfo);
			} catch (Exception e) {
				mCamId = (mCamId == CameraInfo.CAMERA_FACING_FRONT) ? CameraInfo.CAMERA_FACING_BACK
						: CameraInfo.CAMERA_FACING_FRONT;
			try {
				Camera.getCameraInfo(mCamId, cameraInfo);
			} catch (Exception e2) {
			}
			}
			// Camera.open is not wrapped, so a failure to open propagates to the caller.
			this.camera = Camera.open(mCamId);
			Camera.Parameters param = this.camera.getParameters();
			List<String> focusMode = param.getSupportedFocusModes();
			if (context.getPackageManager().hasSystemFeature(
					PackageManager.FEATURE_CAMERA_AUTOFOCUS)) {
				if (param.getMaxNumFocusAreas() > 0) {
					// Passing null clears any focus areas so the driver chooses them.
					param.setFocusAreas(null);
				}
			}
			if (focusMode.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
				DLog.log("VideoCapturer",
						"changeCamera FOCUS_MODE_CONTINUOUS_VIDEO");
				param.setFocusMode(Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
			}
			// Camera ranges are in fps times 1000. At 5 fps the target is 5000: a fixed 5000 range
			// wins, then a fixed 10000, then a fixed 15000, else the range with the least summed
			// distance, e.g. [7000,30000] scores 27000 and beats [15000,30000] at 35000. The match
			// uses the field this.frameRate.
			int[] fpsRange = null;
			int[] doubleFpsRange = null;
			int[] tripleFpsRange = null;
			int[] nearestFpsRange = null;
			int score = 1000000;
			for (int[] range : param.getSupportedPreviewFpsRange()) {
				DLog.log("VideoCapturer",
						"changeCamera : candidate Fps = " + range[0] + ":"
								+ range[1]);
				if ((float) range[0] == this.frameRate * 1000
						&& (float) range[1] == this.frameRate * 1000) {
					fpsRange = range;
				} else if ((float) range[0] == (this.frameRate * 1000) * 2
						&& (float) range[1] == (this.frameRate * 1000) * 2) {
					doubleFpsRange = range;

				} else if ((float) range[0] == (this.frameRate * 1000) * 3
						&& (float) range[1] == (this.frameRate * 1000) * 3) {
					tripleFpsRange = range;
				} else {
					int now = Math.abs((int) (this.frameRate * 1000)
							- range[0])
							+ Math.abs((int) (this.frameRate * 1000) - range[1]);
					if (now < score) {
						score = now;
						nearestFpsRange = range;
					}
				}
			}
			if (fpsRange == null) {
				if (doubleFpsRange != null) {
					fpsRange = doubleFpsRange;
				} else if (tripleFpsRange != null) {
					fpsRange = tripleFpsRange;
				} else{
					fpsRange = nearestFpsRange;
				}
			}
			DLog.log("VideoCapturer", "setPreviewFpsRange minFps : " + fpsRange[0] + " maxFps :" + fpsRange[1]);
			param.setPreviewFpsRange(fpsRange[0], fpsRange[1]);
			
			int[] size = new int[2];
			// Camera sizes are landscape, so for 90 or 270 degrees the long side goes first; a
			// 120x160 request becomes 160x120.
			if (rotation == 90 || rotation == 270) {
				if (height > width) {
					size[0] = height;
					size[1] = width;
				} else {
					size[0] = width;
					size[1] = height;
				}
			} else {
				size[0] = width;
				size[1] = height;
			}
			List<Size> previewSizeList = param.getSupportedPreviewSizes();
			boolean getTheExactSize = false;
			boolean requestedSizeListed = false;
			int closedSize = 100000;
			int preferedWidth = 0;
			int preferedHeight = 0;
			// Outside exact matches, the nearest size is chosen by width only, the first one with
			// the smallest difference winning and bringing its own height; a 160x120 request
			// against 176x144 and 320x240 gets 176x144.
			for (Size s : previewSizeList) {
				DLog.log("VideoCapturer", s.width + ":" + s.height);
				// This checks the request as swapped above; in preview mode 0 capture is refused
				// unless the camera lists that exact size.
				if (s.width == size[0] && s.height == size[1]) {
					requestedSizeListed = true;
					getTheExactSize = true;
					break;
				} else if (closedSize > Math.abs(size[0] - s.width)) {
					closedSize = Math.abs(size[0] - s.width);
					preferedWidth = s.width;
					preferedHeight = s.height;
				}
			}
			// The listener is called without a null check here, so one must be set before capture
			// in mode 0.
			if(previewMode == 0 && requestedSizeListed == false){
				DLog.log("Camera Preview does not support width : " + width + " height : " + height);
				this.camera.release();
				this.camera = null;
				listener.onVideoCapturerError(
						20000,
						"Camera Preview does not support width : " + width + " height : " + height);
				return false;
			}
			// started is set only after the size check, so a refused size leaves the capturer
			// stopped, and the camera opened above is released.
			started = true;
			lastFrameTime = 0;
			this.cameraId = mCamId;
			// Reached only in modes other than 0, or with an exact match.
			if (!getTheExactSize) {
				size[0] = preferedWidth;
				size[1] = preferedHeight;
			}
			param.setPreviewSize(size[0], size[1]);
			DLog.log("VideoCapturer", "size[0] : " + size[0] + " size[1] : "
					+ size[1]);
			// Stored so every delivered frame carries the real preview size.
			this.previewWidth = size[0];
			this.previewHeight = size[1];

			// In other modes previewFormat keeps its last value, which starts at 0, rather than
			// the camera's format.
			if (previewMode == 0) {
				adjustPreviewFormat(param);
			}

			DLog.log("VideoCapturer", "startCapturer previewFormat : "
					+ previewFormat + " videoEncoder : " + encoder
					+ " previewMode : " + previewMode + " param : " + param);
			if (encoder != null) {
				encoder.getVideoConfig().setPreviewFormat(previewFormat);
			}
			// Parameters must be applied before the display is attached and the preview starts.
			this.camera.setParameters(param);
			this.camera.setDisplayOrientation(rotation);
			try {
				// A failure to attach the display is only logged, and the preview is still
				// started.
				this.camera.setPreviewDisplay(preview.getHolder());
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			this.camera.setPreviewCallback(previewCallback);
			this.camera.startPreview();
			return true;
		} else {
			// On the share-manager path the requested size is used directly and no camera is
			// opened.
			this.previewWidth = width;
			this.previewHeight = height;
			if (encoder != null) {
				encoder.getVideoConfig().setPreviewFormat(previewFormat);
			}
			externalStarted = true;
			DLog.log("VideoCapturer", "VideoCapturer startCapturer isExternalVedoShareManagerStarted=" + externalStarted);
			lastFrameTime = 0;
			DLog.log("VideoCapturer", "startCapturer  externalVideoShareManager.start()");
			shareManager.startVSM();
			return true;
		}
	}

	public int getPreviewFormat() {
		return previewFormat;
	}

	public void setPreviewMode(int mode) {
		this.previewMode = mode;
	}

	/**
	 * Drops frames that arrive too soon, so delivery follows frameRate whatever fps range the
	 * camera runs at.
	 */
	Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {

		@Override
		public void onPreviewFrame(byte[] data, Camera camera) {

			long nowTime = System.currentTimeMillis();
			// With a frame rate of 0, every frame is dropped.
			if (frameRate != 0) {
				long dur = nowTime - lastFrameTime;
				// Allows 10 ms of slack: at 5 fps the interval is 190 ms, so frames less than 190
				// ms after the last kept one are dropped. The first frame always passes because
				// lastFrameTime is 0.
				float videoInterval = 1000 / frameRate - 10;
				if (dur < videoInterval) {
					return;
				} else {
					frameCount++;
					if (lastFrameTime == 0) {
						timestamp = 0;
					} else {
						// clockRate/1000 is integer 90, so a 200 ms gap adds 18000 ticks.
						timestamp += dur * (clockRate / 1000);
					}
					int[] size = { previewWidth, previewHeight };
					QueueElement element = new QueueElement(data,
							data.length, 1,
							timestamp, size, 0);
					// Other facings keep the element's default isFront value.
					if (cameraInfo.facing == CameraInfo.CAMERA_FACING_BACK)
						element.isFront = false;
					if (listener != null)
						listener.onVideoCapturedData(element);
					// Updated only for kept frames, so the gap is measured from the last delivered
					// frame.
					lastFrameTime = nowTime;
				}
			}
		}
	};
}
