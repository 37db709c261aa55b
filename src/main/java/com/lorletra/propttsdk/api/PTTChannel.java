/*
 * Mirrors one push-to-talk channel's settings and state in fields and turns each action into a
 * call on the PTTController singleton obtained from the Context, usually passing channelID so the
 * controller can find the channel. Lock and join state are integer codes that the is* predicates
 * turn into booleans. Media setters first store the new value locally and then pass it on. The
 * lock and unlock methods hand the controller this object itself, cast to CorePTTChannel. The copy
 * constructor builds a new object from an existing one and shares its controller and event.
 */
package com.lorletra.propttsdk.api;

import android.content.Context;
import android.view.SurfaceView;

import com.lorletra.propttsdk.events.PTTChannelEvent;
import com.lorletra.propttsdk.media.view.VideoView;

import com.lorletra.propttsdk.core.CorePTTChannel;
import com.lorletra.propttsdk.core.PTTController;

public class PTTChannel
{
  /**
   * Key passed to most controller calls; it stays 0 unless set, and in this class only the copy
   * constructor assigns it.
   */
  protected int channelID;
  protected String channelNo;
  protected String channelName;
  protected String channelDescription;
  protected String channelNotification;
  protected int TOT;
  protected boolean recordable;
  protected boolean encrypted;
  protected boolean shareLocations = false;
  protected String ownerID;
  protected String ownerName;
  protected String function;
  protected int status;
  protected String type;
  protected boolean foreground = false;
  protected boolean useVox = false;
  protected boolean useBluetooth = false;
  protected boolean enableInternalLock = true;
  /**
   * Default for all four profiles; setLockMediaProfile also falls back to this value for both
   * local profiles when it is given 65552.
   */
  protected int lockMediaProfileForNormal = 65553;
  protected int lockMediaProfileForMaster = 65553;
  protected int peerLockMediaProfileForNormal = 65553;
  protected int peerLockMediaProfileForMaster = 65553;
  // Lock status: 0 unlocked, 1 unlock requested by me, 2 lock requested by me, 3 locked by me, 4 locked by other
  protected int normalLockStatus = 0;
  /**
   * Uses the same 0-4 codes as normalLockStatus and is read by the isMaster* predicates.
   */
  protected int masterLockStatus = 0;
  // Join status: 1 means joined
  protected int joinStatus = 0;
  /**
   * setPlayAmplification keeps this within -50..100.
   */
  protected int playAmplification = 0;
  /**
   * The two audio flags are also passed to the controller when set; the two video flags are only
   * stored in this object.
   */
  protected boolean enablePlayAudio = true;
  protected boolean enableSendAudio = true;
  protected boolean enablePlayVideo = true;
  protected boolean enableSendVideo = true;

  protected PTTChannelEvent event;

  /**
   * Private, so subclasses reach it only through these methods; the copy constructor shares the
   * same instance.
   */
  private PTTController controller = null;

  protected PTTChannel(Context c)
  {
    controller = PTTController.getInstance(c);
  }
  public int acceptInvite(String groupID)
  {
    return controller.acceptInvite(channelID, groupID);
  }
  public int acceptSubscribe(String subscriberID, String message)
  {
    return controller.acceptSubscribe(channelID, subscriberID, message);
  }
  public int callFunction(String functionName, String parameter)
  {
    return controller.callFunction(channelID, functionName, parameter);
  }
  public int cancelInvite(String buddyID)
  {
    return controller.cancelInvite(channelID, buddyID);
  }
  /**
   * Maps to the controller's cancelSubscribeChannel, unlike unsubscribe, which maps to
   * unsubscribe.
   */
  public int cancelSubscribe()
  {
    return controller.cancelSubscribeChannel(channelID);
  }
  public int deleteChannel()
  {
    return controller.delete(channelID);
  }
  public int denyInvite(String groupID)
  {
    return controller.denyInvite(channelID, groupID);
  }
  public int denySubscribe(String subscriberID, String message)
  {
    return controller.denySubscribe(channelID, subscriberID, message);
  }
  public String getChannelDescription()
  {
    return channelDescription;
  }
  public int getChannelID()
  {
    return channelID;
  }
  public String getChannelName()
  {
    return channelName;
  }
  public String getChannelNo()
  {
    return channelNo;
  }
  public String getChannelNotification()
  {
    return channelNotification;
  }
  public boolean getEncrypted()
  {
    return encrypted;
  }
  public PTTChannelEvent getEvent()
  {
    return event;
  }
  public String getFunction()
  {
    return function;
  }
  public int getJoinStatus()
  {
    return joinStatus;
  }
  public void getLocations(String deviceID)
  {
    controller.getLocations(channelID, deviceID);
  }
  /**
   * Returns only the normal-lock profile; the master profile set by setLockMediaProfile has no
   * getter here.
   */
  public int getLockMediaProfile()
  {
    return lockMediaProfileForNormal;
  }
  public int getMasterLockStatus()
  {
    return masterLockStatus;
  }
  public int getNormalLockStatus()
  {
    return normalLockStatus;
  }
  public String getOwnerID()
  {
    // Writes "" back into the field, so later direct reads and the copy constructor never see null
    // here.
    if (ownerID == null)
      ownerID = "";
    return ownerID;
  }
  public String getOwnerName()
  {
    // Same null-to-empty rule as getOwnerID.
    if (ownerName == null)
      ownerName = "";
    return ownerName;
  }
  public int getPeerLockMediaProfileForMaster()
  {
    return peerLockMediaProfileForMaster;
  }
  public int getPeerLockMediaProfileForNormal()
  {
    return peerLockMediaProfileForNormal;
  }
  public int getPlayAmplification()
  {
    return playAmplification;
  }
  public boolean getRecordable()
  {
    return recordable;
  }
  public boolean getShareLocations()
  {
    return shareLocations;
  }
  public int getStatus()
  {
    return status;
  }

  public int getTOT()
  {
    return TOT;
  }
  public String getType()
  {
    return type;
  }
  public int getVideoShareDescriptionPreset()
  {
    return controller.getVideoShareDescriptionPreset(channelID);
  }
  public int invite(String userID)
  {
    // Sends the channel name along with the ID, so channelName should be set before inviting.
    return controller.invite(channelID, channelName, userID);
  }
  public boolean isEnableInternalLock()
  {
    return enableInternalLock;
  }
  public boolean isForeground()
  {
    return foreground;
  }
  public boolean isJoined()
  {
    return joinStatus == 1;
  }
  public boolean isMasterLockRequestedByMe()
  {
    return masterLockStatus == 2;
  }
  /**
   * Code 1 (unlock requested by me) still counts as locked because the unlock is pending, and code
   * 2 (lock requested) does not, so for codes 0-4 this is the exact opposite of isMasterUnlocked.
   */
  public boolean isMasterLocked()
  {
    return (masterLockStatus == 3) || (masterLockStatus == 1) || (masterLockStatus == 4);
  }
  public boolean isMasterLockedByMe()
  {
    // True for a held lock (3) and for one still held while its unlock is pending (1).
    return (masterLockStatus == 3) || (masterLockStatus == 1);
  }
  public boolean isMasterLockedByOther()
  {
    return masterLockStatus == 4;
  }
  public boolean isMasterUnlockRequestedByMe()
  {
    return masterLockStatus == 1;
  }
  public boolean isMasterUnlocked()
  {
    // True when free (0) or while my lock request is pending (2).
    return (masterLockStatus == 0) || (masterLockStatus == 2);
  }
  public boolean isNormalLockRequestedByMe()
  {
    return normalLockStatus == 2;
  }
  public boolean isNormalLocked()
  {
    // Same code mapping as isMasterLocked, applied to the normal lock.
    return (normalLockStatus == 3) || (normalLockStatus == 1) || (normalLockStatus == 4);
  }
  public boolean isNormalLockedByMe()
  {
    return (normalLockStatus == 3) || (normalLockStatus == 1);
  }
  public boolean isNormalLockedByOther()
  {
    return normalLockStatus == 4;
  }
  public boolean isNormalUnlockRequestedByMe()
  {
    return normalLockStatus == 1;
  }
  public boolean isNormalUnlocked()
  {
    // The exact opposite of isNormalLocked for codes 0-4.
    return (normalLockStatus == 0) || (normalLockStatus == 2);
  }
  public boolean isUseBluetooth()
  {
    return useBluetooth;
  }
  public boolean isUseVox()
  {
    return useVox;
  }
  public int join()
  {
    return controller.join(channelID);
  }
  public int leave()
  {
    return controller.leave(channelID);
  }
  public int lockMasterChannel()
  {
    // This cast only succeeds when the object is actually a CorePTTChannel; a plain PTTChannel throws
    // ClassCastException.
    return controller.masterLock((CorePTTChannel) this);
  }
  public int lockNormalChannel()
  {
    // Same CorePTTChannel cast rule as lockMasterChannel; this also holds for the overload below
    // and both unlock methods.
    return controller.lock((CorePTTChannel) this);
  }
  public int lockNormalChannel(boolean flag)
  {
    return controller.lock((CorePTTChannel) this, flag);
  }
  public int sendPrivateCustomMessage(String toUserID, byte[] msgData, int msgDataLen)
  {
    return controller.sendPrivateCustomMessage(channelID, toUserID, msgData, msgDataLen);
  }
  public int sendPrivateMessage(String toUserID, String message)
  {
    return controller.sendPrivateMessage(channelID, toUserID, message);
  }
  public int sendPublicMessage(String message)
  {
    return controller.sendPublicMessage(channelID, message);
  }
  public int sendPubliceCustomMessage(byte[] msgData, int msgDataLen)
  {
    return controller.sendPubliceCustomMessage(channelID, msgData, msgDataLen);
  }
  public void setAudioManager(IAudioManager am)
  {
    // Passes no channelID, so the manager is set on the controller as a whole, not on this
    // channel.
    controller.setAudioManager(am);
  }
  public void setCameraPreview(SurfaceView sv)
  {
    controller.setCameraPreview(channelID, sv);
  }
  public void setCameraPreview(SurfaceView sv, SurfaceView sv2)
  {
    controller.setCameraPreview(channelID, sv, sv2);
  }
  public void setEnableInternalLock(boolean enable)
  {
    enableInternalLock = enable;
  }
  public int setEnablePlayAudio(boolean enable)
  {
    enablePlayAudio = enable;
    // Always returns 0, whatever the controller does with the flag.
    controller.setEnablePlayAudio(channelID, enablePlayAudio);
    return 0;
  }
  public int setEnablePlayVideo(boolean enable)
  {
    enablePlayVideo = enable;
    return 0;
  }
  public int setEnableSendAudio(boolean enable)
  {
    enableSendAudio = enable;
    // Unlike setEnablePlayAudio, this passes no channelID, so the controller setting is not tied
    // to this channel even though the flag is stored per object.
    controller.setEnableSendAudio(enableSendAudio);
    return 0;
  }
  public int setEnableSendVideo(boolean enable)
  {
    enableSendVideo = enable;
    return 0;
  }
  public void setForeground(boolean foreground)
  {
    this.foreground = foreground;
    // The local flag is updated before the controller is told, so isForeground reflects the
    // request even if the controller call fails.
    controller.setForegroundChannel(channelID, foreground);
  }
  /**
   * 65552 resets both local profiles to 65553. Any other value becomes the normal profile, and the
   * master profile keeps only bits 16-19 of it with 0x11 set in the low bits: input 0x20005
   * (131077) gives master 0x20011 (131089).
   */
  public void setLockMediaProfile(int lockMediaProfile)
  {
    if (lockMediaProfile == 65552) {
      lockMediaProfileForNormal = 65553;
      lockMediaProfileForMaster = 65553;
    }
    else {
      lockMediaProfileForNormal = lockMediaProfile;
      // & binds tighter than |, so the mask is applied to lockMediaProfile before 0x11 is added.
      lockMediaProfileForMaster = (0x11 | lockMediaProfile & 0xF0000);
    }
    // The controller gets only a default-or-not flag and the master profile; the normal profile
    // stays local and is read through getLockMediaProfile.
    controller.setDefaultLockMediaProfile(lockMediaProfile == 65552);
    controller.setLockMediaProfileForMaster(lockMediaProfileForMaster);
  }
  public void setPeerLockMediaProfileForMaster(int peerLockMediaProfileForMaster)
  {
    this.peerLockMediaProfileForMaster = peerLockMediaProfileForMaster;
  }
  public void setPeerLockMediaProfileForNormal(int peerLockMediaProfileForNormal)
  {
    this.peerLockMediaProfileForNormal = peerLockMediaProfileForNormal;
  }
  public void setPlayAmplification(int playAmplification)
  {
    // Clamps before storing, so 120 becomes 100 and -80 becomes -50, and the controller gets the
    // clamped value.
    if (playAmplification < -50)
      playAmplification = -50;
    else if (playAmplification > 100) {
      playAmplification = 100;
    }

    this.playAmplification = playAmplification;
    controller.setPlayChannelAmplification(channelID, playAmplification);
  }
  public void setPlayView(VideoView vview)
  {
    controller.setPlayView(channelID, vview);
  }
  public void setUseBluetooth(boolean useBluetooth)
  {
    this.useBluetooth = useBluetooth;
    controller.setUseBluetooth(channelID, this.useBluetooth);
  }
  public void setUseVox(boolean useVox)
  {
    this.useVox = useVox;
    controller.setUseVox(channelID, this.useVox);
  }
  public int shareFile(int fileCount, String filePath, long fileSize)
  {
    return controller.shareFile(channelID, fileCount, filePath, fileSize);
  }
  public int shareVideo(int fileCount)
  {
    return controller.shareVideo(channelID, fileCount);
  }
  public int unlockMasterChannel()
  {
    return controller.masterUnlock((CorePTTChannel) this);
  }
  public int unlockNormalChannel()
  {
    return controller.unlock((CorePTTChannel) this);
  }
  public int unshareFile(int fileCount)
  {
    return controller.unshareFile(channelID, fileCount);
  }
  public int unshareVideo(int fileCount)
  {
    return controller.unshareVideo(channelID, fileCount);
  }
  public int unsubscribe()
  {
    return controller.unsubscribe(channelID);
  }
  public int unsubscribe(String subscriberID)
  {
    return controller.unsubscribe(channelID, subscriberID);
  }
  public int updateChannel(String desc)
  {
    // Passes only the description, with no channelID, and leaves the local channelDescription
    // unchanged.
    return controller.update(desc);
  }

  /**
   * Copies identity, settings, owner and type. Lock and join status, playAmplification, the four
   * enable flags, the master lock profile and both peer profiles are not copied and stay at their
   * defaults.
   */
  protected PTTChannel(PTTChannel channel)
  {
    this.channelID = channel.getChannelID();
    this.channelNo = channel.getChannelNo();
    this.channelName = channel.getChannelName();
    this.channelDescription = channel.getChannelDescription();
    this.channelNotification = channel.getChannelNotification();
    this.TOT = channel.getTOT();
    this.recordable = channel.getRecordable();
    this.encrypted = channel.getEncrypted();
    this.shareLocations = channel.getShareLocations();
    // Goes through the getters, so a null owner in the source becomes "" in both the source and
    // the copy.
    this.ownerID = channel.getOwnerID();
    this.ownerName = channel.getOwnerName();
    this.function = channel.getFunction();
    this.status = channel.getStatus();
    this.type = channel.getType();
    this.foreground = channel.isForeground();
    this.useVox = channel.isUseVox();
    this.useBluetooth = channel.isUseBluetooth();
    this.enableInternalLock = channel.isEnableInternalLock();
    // Copies the normal profile only; lockMediaProfileForMaster stays at 65553 even if the source
    // changed it.
    this.lockMediaProfileForNormal = channel.getLockMediaProfile();
    // Read directly rather than through getEvent, and shared by reference with the source, as is
    // the controller.
    this.event = channel.event;
    this.controller = channel.controller;
  }
}
