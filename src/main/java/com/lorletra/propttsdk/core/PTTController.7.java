package com.lorletra.propttsdk.core;
import android.util.SparseArray;

import com.lorletra.propttsdk.accessory.AccessoryController;
import com.lorletra.propttsdk.api.ICryptManager;
import com.lorletra.propttsdk.data.QueueElement;
import com.lorletra.propttsdk.events.PTTChannelEvent;
import com.lorletra.propttsdk.events.PTTClientEvent;
import com.lorletra.propttsdk.events.VideoChannelEvent;
import com.lorletra.propttsdk.media.MediaController;
import com.lorletra.propttsdk.network.NetworkController;
import com.lorletra.propttsdk.utils.DLog;

import java.io.ByteArrayOutputStream;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;
import org.json.JSONObject;

public class PTTController implements
		NetworkController.NetworkControllerDelegate, MediaController.MediaControlDelegate,
		AccessoryController.AccessoryControllerEvent {

	private final String TAG = this.getClass().getSimpleName();

	public static enum VendorSpecificEvent {
		VENDOR_SPECIFIC_NONE, VENDOR_SPECIFIC_SHORT_CLICK, VENDOR_SPECIFIC_LONG_CLICK, VENDOR_SPECIFIC_DOUBLE_CLICK
	}

	private NetworkController _networkController;
	private MediaController _mediaController;

	private int _orientation = 0;
	private ICryptManager externalCryptManager = null;

	private SparseArray<CorePTTChannel> _channelInstances = new SparseArray<CorePTTChannel>();
	private SparseArray<CoreVideoChannel> _videoShareChannelInstances = new SparseArray<CoreVideoChannel>();
	private Set<Integer> _useBluetoothChannels = new HashSet<Integer>();
	private PTTClientEvent _pttClientDelegate;

	private ByteArrayOutputStream photoData = new ByteArrayOutputStream();

	private byte[] dummy;

	@Override
	public void onVendorSpecificHeadsetEvent(final VendorSpecificEvent event) {
		switch (event) {
			case VENDOR_SPECIFIC_SHORT_CLICK:
				for (Integer channelIndex : _useBluetoothChannels) {
					CorePTTChannel channel = _channelInstances.get(channelIndex.intValue());
					if (channel != null && channel.isConnected()){
						int status = channel.getNormalLockStatus();
						if (status == 3 || status == 2) {
							channel.unlockNormalChannel();
						} else {
							if (channel.isEnableInternalLock()) {
								channel.setLockType(1);
								channel.lockNormalChannel();
							}
						}
					}
				}
				break;
			default:
				break;
		}
	}

	private void parseBuddyImageMessage(final byte[] data, final int sequenceNumber) {
		if (data != null )
		{
			try {
				photoData.write(data, 0, data.length);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		else
		{
			String BuddyID = "";
			JSONObject jsonObject = (JSONObject) _networkController.getSequneceMap().get(sequenceNumber);
			try {
				BuddyID = jsonObject.getString("BuddyID");
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				if (_pttClientDelegate != null)
				{
					byte[] photoDataByteArray = photoData.toByteArray();
					byte[] realPhotoDataByteArray = new byte[photoDataByteArray.length - 4];
					System.arraycopy(photoDataByteArray, 4, realPhotoDataByteArray, 0, realPhotoDataByteArray.length);
					_pttClientDelegate.onBuddyPhotoReceived(BuddyID, photoDataByteArray[0], realPhotoDataByteArray.length, realPhotoDataByteArray);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				photoData.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			photoData = new ByteArrayOutputStream();
		}
	}

	private void parseVideoBinary(final int cmd, boolean force, final byte[] payload) {

		if (payload == null || payload.length < 16) {
			return;
		}

		int mediaTrackID 		= (((payload[0] & 0xFF) << 8) |
				(payload[1] & 0xFF));
		int chID 				= (((payload[4] & 0xFF) << 24) | ((payload[5] & 0xFF) << 16) |
				((payload[6] & 0xFF) << 8) | (payload[7] & 0xFF));
		int ts 					= (((payload[8] & 0xFF) << 24) | ((payload[9] & 0xFF) << 16) |
				((payload[10] & 0xFF) << 8) | (payload[11] & 0xFF));
		int vi 					= ((payload[13] & 0xFF));
		int pad 				= ((payload[14] & 0xFF));

		long captureTime = unsigned32(ts);


		int vi_rotation 				= (vi & 0xF0);
		int vi_gop 				= (vi & 0x0F);

		int videoFormat;

		byte[] currentFrameData = null;

		int videoSize = payload.length - 16;

		// Decode header

		if (mediaTrackID == 0)
		{
			DLog.log(TAG,"parseVideoBinary mediaTrackID 0");
			return;
		}

		CoreVideoChannel channel = (CoreVideoChannel) _videoShareChannelInstances.get(chID);

		byte[] data_v = new byte[videoSize];
		System.arraycopy(payload, 16, data_v, 0, data_v.length);

		if(externalCryptManager !=null && externalCryptManager.isCMInitialized() ==1 && externalCryptManager.canSupportVideoShare())
		{
			try {
				byte[] decrypted = externalCryptManager.decryptVideoShare(chID, channel, data_v, 0, data_v.length);
				// drop the padding after decryption
				data_v = new byte[decrypted.length - pad];
				System.arraycopy(decrypted, 0, data_v, 0, data_v.length);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}


		int fragment_index = ((mediaTrackID & 0xF000) > 0 ? 1 :0);

		switch (vi_rotation) {
			case 0x20:
				_orientation = 90;
				break;
			case 0x30:
				_orientation = 180;
				break;
			case 0x40:
				_orientation = 270;
				break;
			default:
				_orientation = 0;
				break;
		}

		if (channel == null) {
			return;
		}

		if ((((vi_gop > 0) ? 0 :1) & fragment_index) != 0) {

			channel.getVideoPacketData().add(data_v);
			channel.setVideoPacketDataLength(channel.getVideoPacketDataLength() + data_v.length);

			return;

		} else if (fragment_index != 0) {

			Deque<byte[]> videoPacket_v = channel.getVideoPacketData();
			videoPacket_v.add(data_v);

			int videoTotalSize =  channel.getVideoPacketDataLength() + data_v.length;

			int iAddStartByte = 0;
			int offset = 0;


			if(mediaTrackID == 8224 || mediaTrackID == 12320)
			{
				byte[] firstObject = videoPacket_v.getFirst();
				if((firstObject.length > 4) && ( firstObject[0]!=0 || firstObject[1]!=0 || firstObject[2]!=0 || firstObject[3]!=1) ) {
					iAddStartByte = 1;
				}

				if(iAddStartByte == 1) {
					videoTotalSize += 4;
				}
			}


			byte []	packet = new byte[videoTotalSize];

			for (byte[] aVideoPacket_v : videoPacket_v) {

				int packetLength = aVideoPacket_v.length;

				if (offset == 0 && iAddStartByte ==1) {
					byte codecStartByte[] = new byte[]{0x00, 0x00, 0x00, 0x01};
					System.arraycopy(codecStartByte, 0, packet, offset, codecStartByte.length);
					offset += codecStartByte.length;
				}
				System.arraycopy(aVideoPacket_v, 0, packet, offset, packetLength);
				offset += packetLength;
			}
			videoPacket_v.clear();
			channel.setVideoPacketDataLength(0);

			currentFrameData = packet;

		} else {

			currentFrameData = null;
		}

		if(cmd == -110) {


		if(channel!=null && channel.getShareState()==2 && currentFrameData != null && currentFrameData.length > 4) {


			videoFormat = currentFrameData[4];
			if(mediaTrackID == 8224) {
				videoFormat = videoFormat & 0x1F;
			} else {
				videoFormat = (videoFormat>>1) & 0x3F;
			}

		if (mediaTrackID == 8224) { // h264

			// NAL 5: IDR
			if((videoFormat == 5)) {
				channel.setIsDecodedIrstIFrame(true);
			}

			// NAL 7: SPS
			if ((videoFormat == 7) || channel.isDecodedIrstIFrame()) {

				if(videoFormat == 7) {

					channel.setCodecInfo(currentFrameData);

				}

				try {

					VideoChannelEvent event = channel.getEvent();

					int nalType;

					if (event != null) {

						if(videoFormat == 7) {
							nalType = 0;
						} else if(videoFormat == 5) {
							nalType = 1;
						} else {
							nalType = 2;
						}

						event.onVideoChannelTrackDataReceived(
								channel,
								1, // video only
								currentFrameData, currentFrameData.length,
								captureTime,
								nalType);

					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			if (channel.getEnablePlayVideo()) {

				    // h264直播資料
					if(videoFormat == 7)
					channel.setIsDecodedCodecInfo(true);

					if (!channel.isDecodedCodecInfo() && channel.getCodecInfo() != null) {

						byte[] codecInfo = channel.getCodecInfo();

						channel.setIsDecodedCodecInfo(true);
						QueueElement elem1 = new QueueElement(codecInfo, codecInfo.length, 1, 0L, null, 0);
						_mediaController.playVideoSharePacket(chID, elem1);

					}


					QueueElement elem = new QueueElement(currentFrameData, currentFrameData.length, 1, captureTime, null, 0);
					_mediaController.playVideoSharePacket(chID, elem);
			}

		} else { // h265

			// NAL 19/20: IDR_W_RADL / IDR_N_LP
			if((videoFormat == 19) || (videoFormat == 20)) {
				channel.setIsDecodedIrstIFrame(true);
			}

			// NAL 32: VPS
			if ((videoFormat == 32) || channel.isDecodedIrstIFrame()) {

				if(videoFormat == 32) {

					channel.setCodecInfo(currentFrameData);

				}

				try {

					VideoChannelEvent event = channel.getEvent();

					int nalType;

					if (event != null) {

						if(videoFormat == 32) {
							nalType = 0;
						} else if((videoFormat == 19) || (videoFormat == 20)) {
							nalType = 1;
						} else {
							nalType = 2;
						}

						event.onVideoChannelTrackDataReceived(
								channel,
								1, // video only
								currentFrameData, currentFrameData.length,
								captureTime,
								nalType);

					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			if (channel.getEnablePlayVideo()) {

				if(videoFormat == 32)
				channel.setIsDecodedCodecInfo(true);

				if (!channel.isDecodedCodecInfo() && channel.getCodecInfo() != null) {

					byte[] codecInfo = channel.getCodecInfo();

					channel.setIsDecodedCodecInfo(true);
					QueueElement elem1 = new QueueElement(codecInfo, codecInfo.length, 1, 0L, null, 0);
					_mediaController.playVideoSharePacket(chID, elem1);

				}


				QueueElement elem = new QueueElement(currentFrameData, currentFrameData.length, 1, captureTime, null, 0);
				_mediaController.playVideoSharePacket(chID, elem);
			  }
		   }
		}
	}

	}

	private void parsePTTBinary(final int cmd, boolean force, final byte[] payload) {
		int w1 = 0, w2 = 0, w3 = 0, w4 = 0, w5 = 0, w6 = 0, w7 = 0, w8 = 0;
		int ch_id = 0;
		int ts = 0;
		int pad = 0;
		int vi = 0;
		int src = 0;
		int headerSize = 0;

		int mediaTrackID = 0;

		if (payload == null || payload.length < ((cmd == 116) ? 5 : 16)) {
			return;
		}

		if (cmd == 116) {
			w1 = payload[0] & 0xFF;
			w2 = payload[1] & 0xFF;
			w3 = payload[2] & 0xFF;
			w4 = payload[3] & 0xFF;
			w5 = payload[4] & 0xFF;
			ch_id = (w1 << 24) | (w2 << 16) | (w3 << 8) | w4;
			ts = 0;
			pad = w5 & 0x0F;
			src = (w5 & 0xF0) >>> 4;
			vi = 3;
			headerSize = 5;
			mediaTrackID = 20;
		} else {
			w1 = payload[0] & 0xFF;
			w2 = payload[1] & 0xFF;
			w4 = payload[3] & 0xFF;
			w5 = payload[4] & 0xFF;
			w6 = payload[5] & 0xFF;
			w7 = payload[6] & 0xFF;
			w8 = payload[7] & 0xFF;
			mediaTrackID = w1 << 8 | w2;
			src = w4;
			ch_id = (w5 << 24) | (w6 << 16) | (w7 << 8) | w8;
			w5 = payload[8] & 0xFF;
			w6 = payload[9] & 0xFF;
			w7 = payload[10] & 0xFF;
			w8 = payload[11] & 0xFF;

			ts = (w5 << 24) | (w6 << 16) | (w7 << 8) | w8;
			vi = payload[13] & 0xFF;
			pad = payload[14] & 0xFF;
			headerSize = 16;
		}

		CorePTTChannel channel = (CorePTTChannel) _channelInstances.get(ch_id);
		if (null == channel) {
			return;
		}

		int ptt_audio_frame_size = payload.length - headerSize;
		int ptt_media_profile = 0;

		byte[] ptt_audio_voice_data;

		if(externalCryptManager !=null && externalCryptManager.isCMInitialized() ==1 && externalCryptManager.canSupportPTT())
		{
			try {
				ptt_audio_voice_data = externalCryptManager.decryptPTT(ch_id, src, payload, headerSize, ptt_audio_frame_size);
		      	if (!channel.getEncrypted()) {
					// drop the padding after decryption
					byte[] trimmed = new byte[ptt_audio_voice_data.length - pad];
					System.arraycopy(ptt_audio_voice_data, 0, trimmed, 0, trimmed.length);
					ptt_audio_frame_size = trimmed.length;
					pad = 0;
					ptt_audio_voice_data = trimmed;
				}

			} catch (Exception e) {
				e.printStackTrace();
				ptt_audio_voice_data = null;
			}
	    } else {
			ptt_audio_voice_data = new byte[ptt_audio_frame_size];
			System.arraycopy(payload, headerSize, ptt_audio_voice_data, 0, ptt_audio_voice_data.length);
		}

		if (ptt_audio_voice_data == null) {
			return;
		}

		if (cmd == 116) {
			if (src == 0)
			{
				ts = channel.getReceivedAudioCount() * 160;

				channel.increaseReceivedAudioCount(3);

			}
			else
			{
				ts = channel.getReceivedAudioCount1() * 160;

				channel.increaseReceivedAudioCount1(3);

			}
		}

		int iIsLastFragment = mediaTrackID & 0xF000;

		/*
		 * 1: is fragment packet 0: is whole packet
		 */

		int iIsFirstFragment = vi & 0x0F;
		int fragment_index = (iIsLastFragment > 0 ? 1 :0);

		if ((((iIsFirstFragment > 0) ? 0 :1) & fragment_index) != 0) {

			try {

				if (src == 0)
				{
					channel.getVideoPacketData().add(ptt_audio_voice_data);
					channel.setVideoPacketDataLength(channel.getVideoPacketDataLength() + ptt_audio_voice_data.length);
				}
				else
				{
					channel.getVideoPacketData1().add(ptt_audio_voice_data);
					channel.setVideoPacketDataLength1(channel.getVideoPacketDataLength1() + ptt_audio_voice_data.length);

				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			return;

		} else if (fragment_index != 0) {

			if (src == 0)
			{

				Deque<byte[]> videoPacket_v = channel.getVideoPacketData();
				videoPacket_v.add(ptt_audio_voice_data);

				int videoTotalSize =  channel.getVideoPacketDataLength() + ptt_audio_voice_data.length;
				byte []	packet = new byte[videoTotalSize];

				int offset = 0;
				for (byte[] aVideoPacket_v : videoPacket_v) {

					int packetLength = aVideoPacket_v.length;

					System.arraycopy(aVideoPacket_v, 0, packet, offset, packetLength);
					offset += packetLength;
				}
				videoPacket_v.clear();
				channel.setVideoPacketDataLength(0);

				ptt_audio_voice_data = packet;

			}
			else
			{

				Deque<byte[]> videoPacket_v = channel.getVideoPacketData1();
				videoPacket_v.add(ptt_audio_voice_data);

				int videoTotalSize =  channel.getVideoPacketDataLength1() + ptt_audio_voice_data.length;
				byte []	packet = new byte[videoTotalSize];

				int offset = 0;
				for (byte[] aVideoPacket_v : videoPacket_v) {

					int packetLength = aVideoPacket_v.length;

					System.arraycopy(aVideoPacket_v, 0, packet, offset, packetLength);
					offset += packetLength;
				}
				videoPacket_v.clear();
				channel.setVideoPacketDataLength1(0);

				ptt_audio_voice_data = packet;

			}

		}

		byte[] decData;

		if (src == 0)
		{
			decData = decrypt(channel.getEncrypted(), channel.getEncIV(), channel.getEncKey(), ptt_audio_voice_data);
		}
		else
		{
			decData = decrypt(channel.getEncrypted(), channel.getEncIV1(), channel.getEncKey1(), ptt_audio_voice_data);
		}

		byte [] playData;

		if (decData == null) {
			return;
		}

		if (pad!=0)
		{
			if (pad > ptt_audio_frame_size || ptt_audio_frame_size - pad > decData.length) {
				return;
			}
			playData = new byte[ptt_audio_frame_size - pad];
			System.arraycopy(decData, 0, playData, 0, ptt_audio_frame_size - pad);
		}
		else
		{
			playData = new byte[decData.length];
			System.arraycopy(decData, 0, playData, 0, decData.length);
		}

		if ((cmd == 114) || (cmd == 116)) {

			if ((channel.getNormalLockStatus() == 4)
					|| (channel.getMasterLockStatus() == 4)) {

				if (src == 0)
				{
					if ((mediaTrackID != 17) && (mediaTrackID != 18) && (mediaTrackID != 20)) {

						if ((mediaTrackID == 4128) || (mediaTrackID == 8224) || (mediaTrackID == 12320)) {

							try {

								PTTChannelEvent event = channel.getEvent();
								if (event != null) {
									event.onTrackDataReceived(channel, src,
											1, playData, playData.length, ts);

								}

							} catch (Exception e) {
								e.printStackTrace();
							}

							if (channel.isForeground()) {

								if (channel.getNormalLockStatus() == 4) {

									QueueElement elem = new QueueElement(playData, playData.length,
											1, ts, null, src);
									if (channel.isEnablePlayVideo()) {
										int rotation = 0;
										switch (vi & 0xF0) {
											case 0x20:
												rotation = 90;
												break;
											case 0x30:
												rotation = 180;
												break;
											case 0x40:
												rotation = 270;
												break;
										}
										elem.rotate = rotation;
										_mediaController.playPTT(ch_id, src, elem);
									}
								}
							}
						}
					} else {

						if (channel.getLastRecvTimeStamp() <= ts) {

							channel.setLastRecvTimeStamp(ts);

							ptt_media_profile = channel.getPeerLockMediaProfileForNormal();
							ptt_media_profile = ptt_media_profile & 0XF0000;

							int ptt_voice_frame_size;
							byte[] ptt_audio_voice_data_raw;

							// three audio frames per packet
							ptt_voice_frame_size = (ptt_audio_frame_size - pad) / 3;
							if (ptt_voice_frame_size < 20) {
								if (mediaTrackID == 20) {
									ptt_voice_frame_size = 6;
								} else {
									ptt_voice_frame_size = 20; //default value
								}
							}

							ptt_audio_voice_data_raw = new byte[ptt_voice_frame_size];

							int offset = 0;

							for (int index = 0; index < 3; index++) {
								int audio_frame_length;
								if (offset + 1 >= playData.length) {
									break;
								}
								// two zero bytes mark an empty frame, filled from dummy
								if (playData[offset] == 0 && playData[offset + 1] == 0) {
									if (dummy == null || dummy.length < ptt_voice_frame_size) {
										break;
									}
									System.arraycopy(dummy, 0, ptt_audio_voice_data_raw, 0, ptt_voice_frame_size);
									offset += 2;
									audio_frame_length = 2;
								} else {
									if (offset + ptt_voice_frame_size > playData.length) {
										break;
									}
									System.arraycopy(playData, offset, ptt_audio_voice_data_raw, 0, ptt_voice_frame_size);
									offset += ptt_voice_frame_size;
									audio_frame_length = ptt_voice_frame_size;
								}

								int audio_timestamp = ts + ((ptt_media_profile == 458752) ? (index * 960) : (index * 160));

								try {

									PTTChannelEvent event = channel.getEvent();
									if (event != null) {
										event.onTrackDataReceived(channel, src, 0, ptt_audio_voice_data_raw, audio_frame_length,
												audio_timestamp);

									}

								} catch (Exception e) {
									e.printStackTrace();
								}

								final QueueElement elem = new QueueElement(ptt_audio_voice_data_raw,
										ptt_voice_frame_size, 0, audio_timestamp, null,
										src);

								if (channel.getNormalLockStatus() == 4) {
									_mediaController.playPTT(ch_id, src, elem);
								}
							}
						}
					}
				}
				else
				{
					if ((mediaTrackID != 17) && (mediaTrackID != 18) && (mediaTrackID != 20)) {

						if (((mediaTrackID == 4128) || (mediaTrackID == 8224)) && channel.isForeground() && (channel.getMasterLockStatus() == 4 )) {

							QueueElement elem = new QueueElement(playData, playData.length, 1, ts, null, src);
							if (channel.isEnablePlayVideo()) {
								int rotation = 0;
								switch (vi & 0xF0) {
									case 0x20:
										rotation = 90;
										break;
									case 0x30:
										rotation = 180;
										break;
									case 0x40:
										rotation = 270;
										break;
								}
								elem.rotate = rotation;
								_mediaController.playPTT(ch_id, src, elem);
							}
						}
					} else {

						if (channel.getLastRecvTimeStamp1() <= ts) {

							channel.setLastRecvTimeStamp1(ts);

							ptt_media_profile = channel.getPeerLockMediaProfileForMaster();
							ptt_media_profile = ptt_media_profile & 0XF0000;

							int ptt_voice_frame_size;
							byte[] ptt_audio_voice_data_raw;

							// three audio frames per packet
							ptt_voice_frame_size = (ptt_audio_frame_size - pad) / 3;
							if (ptt_voice_frame_size < 20) {
								if (mediaTrackID == 20) {
									ptt_voice_frame_size = 6;
								} else {
									ptt_voice_frame_size = 20; //default value
								}
							}

							ptt_audio_voice_data_raw = new byte[ptt_voice_frame_size];

							int offset = 0;

							for (int index = 0; index < 3; index++) {
								int audio_frame_length;
								if (offset + 1 >= playData.length) {
									break;
								}
								// two zero bytes mark an empty frame, filled from dummy
								if (playData[offset] == 0 && playData[offset + 1] == 0) {
									if (dummy == null || dummy.length < ptt_voice_frame_size) {
										break;
									}
									System.arraycopy(dummy, 0, ptt_audio_voice_data_raw, 0, ptt_voice_frame_size);
									offset += 2;
									audio_frame_length = 2;
								} else {
									if (offset + ptt_voice_frame_size > playData.length) {
										break;
									}
									System.arraycopy(playData, offset, ptt_audio_voice_data_raw, 0, ptt_voice_frame_size);
									offset += ptt_voice_frame_size;
									audio_frame_length = ptt_voice_frame_size;
								}

								int audio_timestamp = ts + ((ptt_media_profile == 458752) ? (index * 960) : (index * 160));

								try {

									PTTChannelEvent event = channel.getEvent();
									if (event != null) {
										event.onTrackDataReceived(channel, src, 0,
												ptt_audio_voice_data_raw, audio_frame_length,
												audio_timestamp);

									}

								} catch (Exception e) {
									e.printStackTrace();
								}

								final QueueElement elem = new QueueElement(ptt_audio_voice_data_raw,
										ptt_voice_frame_size, 0, audio_timestamp, null,
										src);

								if (channel.getMasterLockStatus() == 4) {
									_mediaController.playPTT(ch_id, src, elem);
								}
							}
						}
					}
				}
			}
		}
	}

}
