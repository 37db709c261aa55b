/*
 * Abstract contract for a pluggable audio sink: configure the sample format, register an event
 * handler, start, stop, and write raw byte buffers with a size and timestamp;
 * PTTChannel.setAudioManager passes an implementation to the controller.
 */
package com.lorletra.propttsdk.api;

import com.lorletra.propttsdk.events.IAudioManagerEvent;

public abstract class IAudioManager
{
  protected IAudioManagerEvent evt = null;

  public abstract int getType();
  public abstract int isInitialized();
  public abstract int configure(int dwInBytesPerSample, int dwSampleRate, int dwChannelNum);
  public abstract int setEventHandler(IAudioManagerEvent evtAM);
  public abstract int start();
  public abstract int stop();
  public abstract int write(byte[] cRawData, int wSize, long qwTimestamp);
}
