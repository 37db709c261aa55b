/*
 * Abstract contract for an encryption plug-in. The canSupport methods report which traffic kinds
 * it handles, and each encrypt/decrypt pair takes a buffer with its valid length and returns a
 * byte array, keyed by channel and, for PTT and video share, by a subchannel or VideoChannel. The
 * begin and end hooks mark the start and end of a PTT or video share on a channel.
 */
package com.lorletra.propttsdk.api;

public abstract class ICryptManager
{
  /**
   * Selects between the two payload kinds handled by encryptOther and decryptOther; PTT and video
   * share use their own methods.
   */
  public static enum CryptoType
  {
    CHAT, LOCATION;
  }

  public abstract boolean canSupportChat();
  public abstract boolean canSupportLocation();
  public abstract boolean canSupportPTT();
  public abstract boolean canSupportVideoShare();
  public abstract int isCMInitialized();
  public abstract byte[] encryptOther(CryptoType type, byte[] data, int dataLen, int channelID);
  public abstract byte[] decryptOther(CryptoType type, byte[] data, int dataLen, int channelID);
  public abstract byte[] encryptPTT(int channelID, int lockModeID, byte[] data, int dataLen, int subchannelID);
  public abstract byte[] decryptPTT(int channelID, int lockModeID, byte[] data, int dataLen, int subchannelID);
  public abstract byte[] encryptVideoShare(int channelID, VideoChannel vc, byte[] data, int dataLen, int subchannelID);
  public abstract byte[] decryptVideoShare(int channelID, VideoChannel vc, byte[] data, int dataLen, int subchannelID);
  public abstract void beginPTT(int channelID, int subchannelID);
  public abstract void endPTT(int channelID, int subchannelID);
  public abstract void beginVideoShare(int channelID, VideoChannel vc);
  public abstract void endVideoShare(int channelID, VideoChannel vc);
}
