/*
 * Abstract contract for a video-share media source. It reports its audio format (channel count,
 * bits per sample, sample rate) and video format (width, height, frame rate), is started and
 * stopped, and accepts timestamped raw audio and video buffers through separate write methods. The
 * protected evtVSM field is where implementations can keep the handler passed to
 * setVSMEventHandler.
 */
package com.lorletra.propttsdk.api;

import com.lorletra.propttsdk.events.IVideoShareManagerEvent;

public abstract class IVideoShareManager
{
  public static enum VSMType
  {
    Capturer;
  }

  protected IVideoShareManagerEvent evtVSM = null;

  public abstract VSMType getVSMType();
  public abstract int getVSMAudioChannelCount();
  public abstract int getVSMAudioBitsPerSample();
  public abstract int getVSMAudioSampleRate();
  public abstract int getVSMAudioFormat();
  public abstract int getVSMVideoWidth();
  public abstract int getVSMVideoHeigh();
  public abstract int getVSMVideoFPS();
  public abstract int getVSMVideoFormat();
  public abstract int isVSMInitialized();
  public abstract int setVSMEventHandler(IVideoShareManagerEvent ivsme);
  public abstract int startVSM();
  public abstract int stopVSM();
  public abstract int writeVSMAudio(byte[] cRawData, int wSize, long qwTimestamp);
  public abstract int writeVSMVideo(byte[] cRawData, int wSize, long qwTimestamp);
}
