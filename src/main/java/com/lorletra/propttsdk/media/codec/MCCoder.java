/*
 * Base for encoders and decoders, holding non-null default video and audio configs, a tag taken
 * from the runtime subclass name, and a numeric codec id. Subclasses supply the lifecycle,
 * configuration and codec-information methods.
 */
package com.lorletra.propttsdk.media.codec;

public abstract class MCCoder
{
	protected final String TAG = this.getClass().getSimpleName();
	public final static int NOT_SUPPORT_COLOR_FORMAT = -10;

	protected VideoConfig videoConfig = new VideoConfig();
	protected AudioConfig audioConfig = new AudioConfig();

	public VideoConfig getVideoConfig()
	{
		return videoConfig;
	}

	public AudioConfig getAudioConfig()
	{
		return audioConfig;
	}

	public abstract int init();

	public abstract int uninit();

	public abstract int flush();

	public abstract int configureVideo(VideoConfig videoConfig);

	public abstract int configureAudio(AudioConfig audioConfig);

	public abstract byte[] getCodecInformation();

	public int codec;
}
