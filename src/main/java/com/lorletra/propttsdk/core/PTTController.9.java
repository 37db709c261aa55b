package com.lorletra.propttsdk.core;

import android.content.Context;
import android.util.Base64;
import android.util.SparseArray;

import com.lorletra.propttsdk.accessory.AccessoryController;
import com.lorletra.propttsdk.api.ICryptManager;
import com.lorletra.propttsdk.api.PTTChannel;
import com.lorletra.propttsdk.data.ProPTTSDKPreference;
import com.lorletra.propttsdk.events.GroupEvent;
import com.lorletra.propttsdk.events.PTTChannelEvent;
import com.lorletra.propttsdk.events.PTTClientEvent;
import com.lorletra.propttsdk.events.VideoChannelEvent;
import com.lorletra.propttsdk.media.MediaController;
import com.lorletra.propttsdk.network.NetworkController;
import com.lorletra.propttsdk.network.tcp.TCPClient;
import com.lorletra.propttsdk.utils.DLog;
import com.lorletra.propttsdk.utils.URLDecoder;
import com.lorletra.propttsdk.utils.Util;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PTTController 
	implements NetworkController.NetworkControllerDelegate,
		MediaController.MediaControlDelegate, 
		AccessoryController.AccessoryControllerEvent{
	private final String TAG = getClass().getSimpleName();
	static PTTController instance;
	
	private Context context;
	private PTTClientEvent _pttClientDelegate;
	private ProPTTSDKPreference preference;
	
	private NetworkController _networkController;
	private MediaController _mediaController;
	
	private long _startHeartbitTime = 0;
	
	private String _myID = "";
	private String _myName = "";
	
	private ICryptManager externalCryptManager = null;
	
	// current channel/group change number
	private int channelChangeNumber = 0;
	private int buddyChangeNumber = 0;
	private int organizationChangeNumber = 0;
	
	// Settings
	private boolean _tcpOnlyEnabled;
	private boolean _multicastEnabled;
	
	private int _channelChangeNumber = 0;
	private int _buddyChangeNumber = 0;
	private int _organizationChangeNumber = 0;
	
	private boolean _isSetup = false;
	private int _myGroupID = 0;
	
	/**
	 * Live channel, group and video channel objects, keyed by their server IDs.
	 */
	private SparseArray<CorePTTChannel> _channelInstances = new SparseArray<CorePTTChannel>();	
	private SparseArray<CoreGroup> _groupInstances = new SparseArray<CoreGroup>();	
	private SparseArray<CoreVideoChannel> _videoShareChannelInstances = new SparseArray<CoreVideoChannel>();
	
	// locked channel
	private Set<Integer> _lockedByMeChannels = new HashSet<Integer>();
	private Set<Integer> _lockedByOthersChannels = new HashSet<Integer>();
	
	// using Vox
	private Set<Integer> _useVoxChannels = new HashSet<Integer>();

	// using Bluetooth
	private Set<Integer> _useBluetoothChannels = new HashSet<Integer>();
	
	// cached
	private SparseArray<JSONObject> _pttChannelsInJson = new SparseArray<JSONObject>();
	private Map<String, JSONObject> _pttMembersInJson = new HashMap<String, JSONObject>();
	
	private SparseArray<JSONObject> _pttGroupsInJson = new SparseArray<JSONObject>();
	private Map<String, JSONObject> _pttBuddiesInJson = new HashMap<String, JSONObject>();
	
	private SparseArray<JSONObject> _pttOrganizaionInJson = new SparseArray<JSONObject>();
	private Map<String, JSONObject> _pttUsersInJson = new HashMap<String, JSONObject>();
	
	// video share channel 
	private SparseArray<JSONObject> _videoShareChannelsInJson = new SparseArray<JSONObject>();
	/**
	 * Maps a PTT channel ID to the ID of the video channel shared in it.
	 */
	private SparseArray<Integer> _sharedVideoChannelIDs = new SparseArray<Integer>();
	private Map<Integer, TCPClient> _videoShareChannelsMapClientInstance = new HashMap<Integer, TCPClient>();
	/**
	 * Follow-up context keyed by the sequence number of a chained request. Its Command, Status or
	 * media tells the response handler which step it belongs to.
	 */
	private Map<Integer, JSONObject> _previousSequenceDic;
	/**
	 * Maps the sequence of a chained request back to the sequence the caller originally got.
	 */
	private Map<Object, Integer> _sequenceMap;
	/**
	 * Parts of the current multipart reply. An empty list means no part has been handled yet.
	 */
	private List<Object> _multipartSeqData;
	
	private boolean _isCreatingChannel = false;
	private String multicastIp_;
	private String _audioSetupMOTP;
	private String _videoSetupMOTP;
	private CoreVideoChannel _videoShareAnnouncerChannel;
	
	Object latencySync;
	long lastSentHeartbitTime;
	long lastLatency;
	
	/**
	 * Dispatches one server response by command code. A response can come in several parts that
	 * share a sequence number: every part arrives here and only the last has multiFinal set.
	 * Per-sequence state stays in place until that last part, and the cleanup at the end runs only
	 * then.
	 */
	private void parsePTTResponseMessage(final int command, boolean isSuccess, final byte []data, final boolean multiFinal, int sequenceNumber, TCPClient client, boolean retry) {
		try {
			JSONObject parsedJson = null;

			if (data != null && data.length > 0) {
				String json = new String(data);
				parsedJson = new JSONObject(json);
			}
			
			boolean noContent = false;
			
			// A failed response whose code is 204 is turned into a success with no content. The
			// body is dropped, so the list handlers below see parsedJson as null and only send
			// their end-of-list null. Channel and profile search instead forward the raw body.
			if( parsedJson != null && !isSuccess ){
				// decide response code from server
				int responseCode = parsedJson.getInt("ResponseCode");
				switch( responseCode ){
					case 204: // no content, so not error
						isSuccess = true;
						noContent = true;
						parsedJson = null;
						break;
				}
			}else if(parsedJson != null && retry){
				if(parsedJson.has("ResponseCode")){
					if( parsedJson.getInt("ResponseCode") == 403 ){
						try {
							JSONObject newJson = new JSONObject();
							newJson.put("UseUDP", false);
							_networkController.requestCommandByTCP((byte) -111, newJson);
						} catch (Exception e1) {
							e1.printStackTrace();
						}
						_networkController.disableUDP();
						return;
					}
				}
			}
			
			// This is the request that was sent under this sequence number, so request-side fields
			// such as ChannelID, GroupID or BuddyID come from here rather than from the response.
			JSONObject requestedJson = (JSONObject) _networkController.getSequneceMap().get(sequenceNumber);
			
			if( isSuccess ){
				switch (command) {
				case -79: // notices
				{
					// A missing _previousSequenceDic entry means this is a request the caller made
					// directly, not a follow-up in a chain. onResult fires only while
					// _multipartSeqData is still empty, which means once per multipart reply.
					if (_previousSequenceDic.get(sequenceNumber) == null) { // first,
						if (_multipartSeqData.size() == 0) {
							try {
								if (_pttClientDelegate != null) {
									_pttClientDelegate.onResult(sequenceNumber, 200, null);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						if (parsedJson != null)
							_multipartSeqData.add(parsedJson);
					}
					
					try {
						if (parsedJson != null) {
							if (_pttClientDelegate != null) {
								_pttClientDelegate.onNotices(parsedJson.toString());
							}
						}else{
							if (_pttClientDelegate != null && data != null ){
								_pttClientDelegate.onNotices(new String(data));
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				}
				
				case -78: // video description preset
					if( requestedJson != null ){
						int channelID = requestedJson.getInt("ChannelID");
						CorePTTChannel channelObj = _channelInstances.get(channelID);
						if( channelObj != null ){
							PTTChannelEvent listener = channelObj.getEvent();
							if( listener != null ){
								try {
									String preset = parsedJson.getString("Preset");
									preset = URLDecoder.decode(preset);
									int presetNo = parsedJson.getInt("MaxPreset");
									listener.onPTTChannelResult( channelObj, sequenceNumber, 200, "");
									listener.onVideoShareDescriptionPreset(channelObj, presetNo, preset);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					}
					break;
					
				case -31: // member locations
					if( parsedJson != null ){
						int channelID = parsedJson.getInt("ChannelID");
						CorePTTChannel channelObj = _channelInstances.get(channelID);
						if( channelObj != null ){
							if (_previousSequenceDic.get(sequenceNumber) == null) { // first,
								if (parsedJson != null)
									_multipartSeqData.add(parsedJson);
							}
							
							if (parsedJson != null) {
								JSONArray members = parsedJson.getJSONArray("Member");
								for (int i = 0; i < members.length(); ++i) {
									JSONObject memberJson = (JSONObject) members.get(i);
									try {
										memberJson.put("UserName", URLDecoder.decode(memberJson.getString("UserName")));
										if( !memberJson.has("EncryptedLocation") ){
											continue;
										}
										String encLocation = memberJson.getString("EncryptedLocation");
										int padCount = memberJson.getInt("PadCount");
										
										// Decryption needs an initialized crypto manager that
										// supports location. Otherwise the member keeps its
										// EncryptedLocation field as received.
										if( externalCryptManager == null || externalCryptManager.isCMInitialized() != 1 || !externalCryptManager.canSupportLocation() ){
											continue;
										}
										byte[] enc = Base64.decode(encLocation, Base64.DEFAULT);
										byte[] locbyte = externalCryptManager.decryptOther(ICryptManager.CryptoType.LOCATION, enc, 0, enc.length);
										if( locbyte == null ){
											continue;
										}
										memberJson.remove("EncryptedLocation");
										// PadCount bytes are trimmed off the end of the decrypted
										// block. For example, 16 decrypted bytes with PadCount 4
										// give a 12-byte location string.
										memberJson.put("Location", new String(locbyte, 0, locbyte.length - padCount));
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
								
								PTTChannelEvent listener = channelObj.getEvent();
								if( listener != null ){
									try {
										listener.onLocations(channelObj, parsedJson.toString());
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}
							
							// After the final part, the listener gets null as its end-of-list
							// marker.
							if (multiFinal == true) {
								PTTChannelEvent listener = channelObj.getEvent();
								if( listener != null ){
									try {
										listener.onLocations(channelObj, null);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}
						}
					}
					break;
					
				case 21: // CONNECT2_RES
				{
					DLog.log(TAG, "CONNECT2_RES parsedJson : " + parsedJson.toString());
					DLog.log(TAG, "CONNECT2_RES _isSetup : " + _isSetup);
					getInstance().writeLog("PRT", "Controller,parsePTTResponseMessage,CONNECT2_RES," + sequenceNumber);
					
					// The first CONNECT2_RES completes setup and fires onSetup exactly once. Later
					// ones come from media or video-server connects.
					if( !_isSetup ){
						_isSetup = true;
						try {
							if (_pttClientDelegate != null) {
								_pttClientDelegate.onSetup();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}else{
						JSONObject changeJson = new JSONObject();
						changeJson.put("ChangeNumber", _channelChangeNumber);
						JSONObject prevJson = _previousSequenceDic.get(sequenceNumber);
						String media = (prevJson != null && prevJson.has("media")) ? prevJson.getString("media") : "";
						
						// Any media except video share ("VS") restarts the channel sync. The list
						// is requested with command 23 and the stored change number. Command 21 is
						// recorded under NetworkController.seq, the sequence the next request will
						// take, so it has to be stored before the request is sent. The channel
						// handler uses it to chain a members request.
						if( !media.equals("VS") ){
							JSONObject commandJson = new JSONObject();
							commandJson.put("Command", command);
							_previousSequenceDic.put(NetworkController.seq, commandJson);
							_networkController.requestCommandByTCP((byte) 23, changeJson);
						}else if( parsedJson.has("ChannelID") ){
							int channelID = parsedJson.getInt("ChannelID");
							String decoderType = null;
							if( parsedJson.has("DecoderType") ){
								decoderType = parsedJson.getString("DecoderType");
							}
							// Remembers which TCP client serves this video channel. This client is
							// what later errors (481) resolve the channel ID from.
							_videoShareChannelsMapClientInstance.put(channelID, client);
							
							JSONObject requestDic = (JSONObject) prevJson.get("dic");
							String commandString = null;
							if( requestDic.has("commandString") ){
								commandString = requestDic.getString("commandString");
							}
							
							// The channel was created by this device, so the pending announcer
							// object becomes the instance for the new ID. Its listener gets the
							// result under the caller's original sequence.
							if( commandString != null && commandString.equals("createVideoChannel") ){
								parsedJson.put("SharerID", _myID);
								parsedJson.put("SharerName", _myName);
								parsedJson.put("ChannelType", 1);
								parsedJson.remove("ChannelID");
								parsedJson.put("VideoChannelID", channelID);
								JSONObject channelJson = mergeJSONObjects(parsedJson, requestDic);
								_videoShareChannelsInJson.put(channelID, channelJson);
								
								getInstance().writeLog("PRT", "Controller,parsePTTResponseMessage,CONNECT2_RES:videoChannel:"
										+ (_videoShareAnnouncerChannel == null ? "null" : (Object) Integer.valueOf(_videoShareAnnouncerChannel.getChannelID())) + ",");
								
								if( _videoShareAnnouncerChannel != null ){
									_videoShareAnnouncerChannel.setShareState(1);
									_videoShareAnnouncerChannel.updateChannelInfo(channelJson);
									_videoShareChannelInstances.put(channelID, _videoShareAnnouncerChannel);
									_isCreatingChannel = false;
									try {
										VideoChannelEvent listener = _videoShareAnnouncerChannel.getEvent();
										Integer originalSequence = _sequenceMap.get(sequenceNumber);
										_sequenceMap.remove(Integer.valueOf(sequenceNumber));
										if( listener != null ){
											listener.onVideoChannelResult(_videoShareAnnouncerChannel, originalSequence, 200, null);
											listener.onVideoChannelCreated(_videoShareAnnouncerChannel, channelID);
										}
									} catch (Exception e) {
										e.printStackTrace();
										getInstance().writeLog("PRT", "Controller,parsePTTResponseMessage,CONNECT2_RES:" + e.getMessage() + ",");
									}
								}
							}else{
								CoreVideoChannel channelObj = _videoShareChannelInstances.get(channelID);
								getInstance().writeLog("PRT", "Controller,parsePTTResponseMessage,CONNECT2_RES:videoChannel:"
										+ (channelObj == null ? "null" : (Object) Integer.valueOf(channelObj.getChannelID())) + ",");
								if( channelObj != null ){
									getInstance().writeLog("PRT", "Controller,parsePTTResponseMessage,CONNECT2_RES:hasMediaProfileID:"
											+ requestDic.has("MediaProfileID") + ",");
									if( requestDic.has("MediaProfileID") ){
										int mediaProfileID = requestDic.getInt("MediaProfileID");
										if( parsedJson.has("Codec") ){
											int codec = parsedJson.getInt("Codec");
											// Codec 8192 selects the first media profile and any
											// other codec selects the second. Only codec 12288
											// marks the channel as H.265.
											mediaProfileID = 8192 == codec ? 286269472 : 286273568;
											channelObj.setUseH265(12288 == codec);
										}
										// A server DecoderType of "sw" forces the software
										// decoder. Otherwise the channel's own setting decides.
										if( decoderType != null && decoderType.equals("sw") ){
											_mediaController.startVideoSharePlayer(channelID, mediaProfileID, true);
										}else{
											_mediaController.startVideoSharePlayer(channelID, mediaProfileID, channelObj.isUseSoftwareDecoder());
										}
										channelObj.setShareState(2);
										
										// Crypto for video share starts only when a crypto manager
										// is set, initialized, and supports video share.
										if(externalCryptManager != null 
												&& externalCryptManager.isCMInitialized() == 1 
												&& externalCryptManager.canSupportVideoShare()) {
											try {
												externalCryptManager.beginVideoShare(channelID, channelObj);
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
										
										try {
											VideoChannelEvent listener = channelObj.getEvent();
											if( listener != null ){
												listener.onVideoChannelStreamStarted(channelObj);
											}
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								}
							}
						}
					}
					break;
				}
				
				case 42: // presence updated
					try {
						if (_pttClientDelegate != null) {
							_pttClientDelegate.onResult(sequenceNumber, 200, null);
							_pttClientDelegate.onPresenceUpdated(_myID, requestedJson.toString());
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
					
				case 49: // groups
				{
					JSONObject prevJson = _previousSequenceDic.get(sequenceNumber);
					if (prevJson == null) { // first,
						if (_multipartSeqData.size() == 0) {
							try {
								if (_pttClientDelegate != null) {
									_pttClientDelegate.onResult(sequenceNumber, 200, null);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						if (parsedJson != null)
							_multipartSeqData.add(parsedJson);
					}
					if (parsedJson != null) {
						
						// A different change number is only staged in buddyChangeNumber. It is
						// committed once the chained buddies reply finishes. An equal number means
						// nothing changed on the server: groups and buddies are replayed from
						// preferences, each followed by a null end marker, and the break skips the
						// rest of this case, including the final-part block.
						if (parsedJson.has("ChangeNumber")) {
							int changeNumber = parsedJson.getInt("ChangeNumber");
							if (changeNumber != _buddyChangeNumber) {
								buddyChangeNumber = changeNumber;
							} else {
								String groupListStr = preference.loadString("sdk_groups",  null);
								if (groupListStr != null) {
									JSONObject json = new JSONObject(groupListStr);
									JSONArray array = json.getJSONArray("Group");
									final int size = array.length();
									for (int i = 0; i < size; ++i) {
										JSONObject json2 = (JSONObject) array.get(i);
										_pttGroupsInJson.append(json2.getInt("ID"), (JSONObject) json2);
									}
								}
								
								try {
									if (_pttClientDelegate != null) {
										_pttClientDelegate.onGroups(groupListStr);
										_pttClientDelegate.onGroups(null);
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
								
								String buddyListStr = preference.loadString("sdk_buddies", null);
								if (buddyListStr != null) {
									JSONObject json = new JSONObject(buddyListStr);
									JSONArray array = json.getJSONArray("Buddy");
									final int size = array.length();
									
									for (int i = 0; i < size; ++i) {
										JSONObject prevBuddyJson = (JSONObject) array.get(i);
										_pttBuddiesInJson.put(prevBuddyJson.getString("UserID"), prevBuddyJson);
									}
								}
								
								try {
									if (_pttClientDelegate != null) {
										_pttClientDelegate.onBuddies(buddyListStr);
										_pttClientDelegate.onBuddies(null);
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
								
								break;
							}
						}
						
						try {
							if (parsedJson.has("Group")) {
								JSONArray array = parsedJson.getJSONArray("Group");
								for (int i = 0; i < array.length(); ++i) {
									JSONObject json2 = (JSONObject) array.get(i);
									int idVal = json2.getInt("ID");
									
									_pttGroupsInJson.append(idVal, json2);
									try {
										json2.put("Name", URLDecoder.decode(json2.getString("Name")));
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
								// The first group in the reply becomes _myGroupID. The buddies
								// request below uses this ID.
								if (array != null && array.length() > 0 ){
									_myGroupID = ((JSONObject) array.get(0)).getInt("ID");
								}
							}
							try {
								if (_pttClientDelegate != null) {
									_pttClientDelegate.onGroups(parsedJson.toString());
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					
					if (multiFinal == true) {
						
						// send cmd_get_buddies
						if (_myID.startsWith("*") == false) {
							parsedJson = new JSONObject();
							parsedJson.put("GroupID", _myGroupID);
							
							if (prevJson != null) {
								int respondId = prevJson.getInt("Command");
								// Buddies are chained only when this groups request was itself a
								// step in the sync chain (after channels 23 or members 24).
								// Tagging the next sequence with command 49 lets the buddies
								// handler persist the lists.
								if (respondId == 23 || respondId == 24) {
									prevJson.put("Command", command);

									_previousSequenceDic.put(NetworkController.seq, prevJson);
									getBuddies();
								}
							}							
						}
						try {
							if (_pttClientDelegate != null) {
								_pttClientDelegate.onGroups(null);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					break;
				}
				
				case 51: // buddies
				{
					JSONObject prevJson = _previousSequenceDic.get(sequenceNumber);
					if (prevJson == null) { // first,
						if (_multipartSeqData.size() == 0) {
							try {
								if (_pttClientDelegate != null) {
									_pttClientDelegate.onResult(sequenceNumber, 200, null);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						if (parsedJson != null)
							_multipartSeqData.add(parsedJson);
					}
					if (parsedJson != null) { // exist data
						try {
							JSONArray array = parsedJson.getJSONArray("Buddy");
							for (int i = 0; i < array.length(); ++i) {
								JSONObject json = (JSONObject) array.get(i);
								try {
									json.put("UserName", URLDecoder.decode(json.getString("UserName")));
								} catch (Exception e) {
									e.printStackTrace();
								}
								_pttBuddiesInJson.put(json.getString("UserID"), json);
								
							}
							
							try {
								if (_pttClientDelegate != null) {
									_pttClientDelegate.onBuddies(parsedJson.toString());
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					
					if (multiFinal == true) {
						
						// Groups and buddies are saved, and the buddy change number committed,
						// only at the end of the chain that came from groups. A direct buddies
						// request does not persist anything.
						if (prevJson != null && prevJson.getInt("Command") == 49) {
							if (_pttGroupsInJson != null) {
								int size = _pttGroupsInJson.size();
								JSONArray array = new JSONArray();
								for (int i = 0; i < size; ++i) {
									array.put(_pttGroupsInJson.valueAt(i));
								}
								JSONObject jsonObject = new JSONObject();
								jsonObject.put("Group", array);
								
								preference.saveString("sdk_groups", jsonObject.toString());
							}
							
							if (_pttBuddiesInJson != null) {
								JSONArray array = new JSONArray();
								Collection<JSONObject> values = _pttBuddiesInJson.values();
								Iterator<JSONObject> it = values.iterator();
								while (it.hasNext()) {
									array.put(it.next());
								}
								JSONObject jsonObject = new JSONObject();
								jsonObject.put("Buddy", array);

								preference.saveString("sdk_buddies", jsonObject.toString());
							}							
							
							// update buddylist change number
							_buddyChangeNumber = buddyChangeNumber;
							preference.saveInt("sdk_buddy_change_number", _buddyChangeNumber);
						}
						
						try {
							if (_pttClientDelegate != null) {
								_pttClientDelegate.onBuddies(null);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

					}
					break;
				}
				
				case 65: // channel created, request its info
					{
						// The created channel's info is fetched with command 75. Status 0 marks it
						// as a creation in that handler, and _sequenceMap links the new sequence
						// to this one so the caller gets its result under the original number.
						int channelID = parsedJson.getInt("ChannelID");
						parsedJson.getString("ChannelNo");
						
						JSONObject channelJson = new JSONObject();
						try {
							channelJson.put("ChannelID", channelID);
						} catch (Exception e) {
							e.printStackTrace();
						}
						parsedJson.put("Status", 0);
						_previousSequenceDic.put(NetworkController.seq, parsedJson);
						_sequenceMap.put(NetworkController.seq, sequenceNumber);
						_networkController.requestCommandByTCP((byte) 75, channelJson);
					}
					break;
					
				// Join result: Status 20 tags the info request below. A channel that already has
				// an instance is answered right away without fetching info.
				case 69:
					{
						int channelID = parsedJson.getInt("ChannelID");
						requestedJson.put("ChannelID", channelID);
						if( parsedJson.has("ChannelType") ){
							requestedJson.put("ChannelType", parsedJson.getString("ChannelType"));
						}
						requestedJson.put("Status", 20);
						if( _channelInstances.get(channelID) == null ){
							CorePTTChannel channelObj = new CorePTTChannel(context);
							channelObj.updateChannelInfo(requestedJson);
							_channelInstances.put(channelID, channelObj);
							
							JSONObject channelJson = new JSONObject();
							channelJson.put("ChannelID", channelID);
							_previousSequenceDic.put(NetworkController.seq, requestedJson);
							_sequenceMap.put(NetworkController.seq, sequenceNumber);
							_networkController.requestCommandByTCP((byte) 75, channelJson);
						}else{
							try {
								if (_pttClientDelegate != null) {
									_pttClientDelegate.onResult(sequenceNumber, 200, null);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
					break;
					
				case 71: // leave channel
					if( parsedJson != null ){
						int channelID = parsedJson.getInt("ChannelID");
						String ownerID = parsedJson.optString("SubscriberID");
						CorePTTChannel channelObj = (CorePTTChannel) _channelInstances.get(channelID);
						
						// the owner's channel is deleted, so its object is removed too
						if( channelObj != null){
							// Channels of type "S" keep their instance. For other types the
							// instance and its flags are dropped only when the owner ID in the
							// reply is this user.
							if(channelObj.getType().equals("S") == false) {
								if(ownerID != null ) {
									if(_myID.equals(ownerID)) {
										_channelInstances.remove(channelID);
										_useBluetoothChannels.remove(channelID);
										_useVoxChannels.remove(channelID);
										// Lock sets hold two keys per channel, channelID*10 and
										// channelID*10+1. For example, channel 7 uses 70 and 71.
										_lockedByOthersChannels.remove(channelID * 10);
										_lockedByOthersChannels.remove((channelID * 10) + 1);
										_lockedByMeChannels.remove(channelID * 10);
										_lockedByMeChannels.remove((channelID * 10) + 1);
									}
								}
							}
						}
						
						if( channelObj != null ){
							PTTChannelEvent listener = channelObj.getEvent();
							if( listener != null ){
								try {
									listener.onPTTChannelResult( channelObj, sequenceNumber, 200, null);
								}catch(Exception e) {
									e.printStackTrace();
								}
								
								if(channelObj.isConnected() && ownerID != null){
									try {
										if(_myID.equals(ownerID))
											listener.onLeaved( channelObj, _myID);
									}catch(Exception e) {
										e.printStackTrace();
									}
								}
							}
						}
					}
					break;
					
				case 83: // invite channel
					{
						int channelID = parsedJson.getInt("ChannelID");
						parsedJson.getString("InviteUserID");
						// ResponseCode is compared as the string "200" here.
						if( parsedJson.getString("ResponseCode").equals("200") ){
							CorePTTChannel channelObj = (CorePTTChannel) _channelInstances.get(channelID);
							if( channelObj != null ){
								channelObj.setStatus( 30 );
							}
							
							// Command 83 is stored under the next sequence, so the members
							// handler, once the list is final, moves on to channel info with
							// Status 100.
							if( requestedJson != null ){
								requestedJson.put("Command", 83);
							}
							JSONObject channelJson = new JSONObject();
							try {
								channelJson.put("ChannelID", channelID);
							} catch (Exception e) {
								e.printStackTrace();
							}
							
							_previousSequenceDic.put(NetworkController.seq, requestedJson);
							_sequenceMap.put(NetworkController.seq, sequenceNumber);
							_networkController.requestCommandByTCP((byte) 24, channelJson );
						}else{
							try {		
								PTTChannel channelObj = (PTTChannel) _channelInstances.get(channelID);
								if( channelObj != null ){
									PTTChannelEvent listener = channelObj.getEvent();
									if( listener != null ){
										listener.onPTTChannelResult( channelObj, sequenceNumber, 200, null);
									}
								}
								
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
					break;
					
				case 23: // channels
				{
					JSONObject prevJson = _previousSequenceDic.get(sequenceNumber);
					if (prevJson == null) { // first,
						if (_multipartSeqData.size() == 0) {
							try {
								if (_pttClientDelegate != null) {
									_pttClientDelegate.onResult(sequenceNumber, 200, null);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						if (parsedJson != null)
							_multipartSeqData.add(parsedJson);
					}
					
					if (parsedJson != null) {
						if (parsedJson.has("ChangeNumber")) {
							int changeNumber = parsedJson.getInt("ChangeNumber");
							// An equal change number means the cached channels and members from
							// preferences are replayed, each followed by a null end marker. Unless
							// the ID starts with "*", the groups request is then chained. Either
							// way, the break skips the final-part block. A different number is
							// only staged until the members step commits it.
							if (changeNumber == _channelChangeNumber) {
								String channelListStr = preference.loadString("sdk_channels", null);
								if (channelListStr != null) {
									JSONArray array = new JSONObject(channelListStr).getJSONArray("Channel");
									final int size = array.length();
									for (int i = 0; i < size; ++i) {
										JSONObject channelJson = (JSONObject) array.get(i);
										_pttChannelsInJson.put(channelJson.getInt("ChannelID"), channelJson);
									}
								}
								try {
									if (_pttClientDelegate != null) {
										_pttClientDelegate.onChannels(channelListStr);
										_pttClientDelegate.onChannels(null);
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
								
								String memberListStr = preference.loadString("sdk_members", null);
								if (memberListStr != null) {
									_pttMembersInJson.clear();
									JSONArray array = new JSONObject(memberListStr).getJSONArray("Member");
									final int size = array.length();
									for (int i = 0; i < size; ++i) {
										JSONObject memberJson = (JSONObject) array.get(i);
										_pttMembersInJson.put(memberJson.getString("UserID"), memberJson);
									}
								}
								try {
									if (_pttClientDelegate != null) {
										_pttClientDelegate.onMembers(memberListStr);
										_pttClientDelegate.onMembers(null);
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
								
								if (!_myID.startsWith("*")) {
									JSONObject commandJson = new JSONObject();
									commandJson.put("Command", command);
									_previousSequenceDic.put(NetworkController.seq, commandJson);
									getGroups();
									break;
								}
								try {
									if (_pttClientDelegate != null) {
										_pttClientDelegate.onGroups(null);
										_pttClientDelegate.onBuddies(null);
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
								break;
							}
							channelChangeNumber = changeNumber;
						}
						
						if (parsedJson.has("Channel")) {
							JSONArray array = parsedJson.getJSONArray("Channel");
							for (int i = 0; i < array.length(); ++i) {
								JSONObject channelJson = (JSONObject) array.get(i);
								int channelID = channelJson.getInt("ChannelID");
								_pttChannelsInJson.put(channelID, channelJson);
							}
						}
						try {
							if (_pttClientDelegate != null) {
								_pttClientDelegate.onChannels(parsedJson.toString());
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					
					if (multiFinal == true) {
						// In the sync started by CONNECT2 (command 21), the channel list is
						// followed by a members request (24) tagged with command 23.
						if (prevJson != null && prevJson.getInt("Command") == 21) {
							JSONObject commandJson = new JSONObject();
							commandJson.put("Command", command);
							_previousSequenceDic.put(NetworkController.seq, commandJson);
							_networkController.requestCommandByTCP((byte) 24, null);
						}
						try {
							if (_pttClientDelegate != null) {
								_pttClientDelegate.onChannels(null);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					break;
				}
				
				case 24: // members
				{
					JSONObject prevJson = _previousSequenceDic.get(sequenceNumber);
					if (prevJson == null) { // first,
						if (_multipartSeqData.size() == 0) {
							try {
								if (_pttClientDelegate != null) {
									_pttClientDelegate.onResult(sequenceNumber, 200, null);
								}
								// The member cache is cleared at the first part of a direct
								// members reply, so it ends up holding exactly this reply.
								_pttMembersInJson.clear();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						if (parsedJson != null)
							_multipartSeqData.add(parsedJson);
					}
					
					if (parsedJson != null) {
						JSONArray members = parsedJson.getJSONArray("Member");
						for (int i = 0; i < members.length(); ++i) {
							JSONObject json = (JSONObject) members.get(i);
							try {
								json.put("UserName", URLDecoder.decode(json.getString("UserName")));
							} catch (Exception e) {
								e.printStackTrace();
							}
							
							if (json.has("InvitedChannel")) {
								JSONArray channels = json.getJSONArray("InvitedChannel");
								for (int j = 0; j < channels.length(); ++j) {
									JSONObject channelJson = (JSONObject) channels.get(j);
									try {
										channelJson.put("InvitorName", URLDecoder.decode(channelJson.getString("InvitorName")));
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}
							_pttMembersInJson.put(json.getString("UserID"), json);
							
						}
						
						try {
							if (_pttClientDelegate != null) {
								_pttClientDelegate.onMembers(parsedJson.toString());
							}
						} catch (Exception e) {
							e.printStackTrace();
						}						
					}
					
					if (multiFinal == true) {
						
						if (prevJson != null) {
							int respondId = prevJson.getInt("Command");
							// In the sync chain, channels and members are saved, the channel
							// change number is committed, and then groups are requested.
							if (respondId == 23) {
								if (_pttChannelsInJson != null) {
									int size = _pttChannelsInJson.size();
									JSONArray array = new JSONArray();
									for (int i = 0; i < size; ++i) {
										array.put(_pttChannelsInJson.valueAt(i));
									}
									JSONObject jsonObject = new JSONObject();
									jsonObject.put("Channel", array);

									preference.saveString("sdk_channels", jsonObject.toString());
								}
								
								if (_pttMembersInJson != null) {
									Collection<JSONObject> values = _pttMembersInJson.values();
									JSONArray array = new JSONArray();
									Iterator<JSONObject> it = values.iterator();
									while (it.hasNext()) {
										array.put(it.next());
									}
									JSONObject jsonObject = new JSONObject();
									jsonObject.put("Member", array);

									preference.saveString("sdk_members", jsonObject.toString());
								}
								
								_channelChangeNumber = channelChangeNumber;
								
								preference.saveInt("sdk_channel_change_number", _channelChangeNumber);
							
								JSONObject commandJson = new JSONObject();
								commandJson.put("Command", command);
								
								_previousSequenceDic.put(NetworkController.seq, commandJson);
								getGroups();
								
							} else if (respondId == 83) {
								
								int channelID = prevJson.getInt("ChannelID");
								
								// The original sequence number has to be in _sequenceMap (set by
								// the 83 handler). It is moved to the next sequence so the final
								// channel-info result reaches the caller.
								int originalSequence = _sequenceMap.get(sequenceNumber).intValue();
								_sequenceMap.remove(Integer.valueOf(sequenceNumber));
								
								_sequenceMap.put(NetworkController.seq, originalSequence);
								prevJson.put("Status", 100);
								
								_previousSequenceDic.put(NetworkController.seq, prevJson);
								
								getChannelInfo(channelID);
							}
								
						}
						
						try {
							if (_pttClientDelegate != null) {
								_pttClientDelegate.onMembers(null);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

					}
					break;	
				}
				
				case 55: // buddy deleted
				{
					int groupID = requestedJson.getInt("GroupID");
					String buddyID = requestedJson.getString("BuddyID");
					CoreGroup groupObj = _groupInstances.get(groupID);
					if( groupObj != null ){
						try {
							if( groupObj.getEvent() != null ){
								groupObj.getEvent().onBuddyResult(groupObj, sequenceNumber, 200, null);
								groupObj.getEvent().onBuddyDeleted( buddyID );
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					break;
				}
				
				case 56: // organizations
					if (_previousSequenceDic.get(sequenceNumber) == null) { // first,
						if (_multipartSeqData.size() == 0) {
							try {
								if (_pttClientDelegate != null) {
									_pttClientDelegate.onResult(sequenceNumber, 200, null);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						if (parsedJson != null)
							_multipartSeqData.add(parsedJson);
					}
					
					if (parsedJson != null) {
						
						boolean V2required = false;
						if (parsedJson.has("V2required")){
							V2required = parsedJson.getBoolean("V2required");
						}
						
						if (parsedJson.has("ChangeNumber")) {
							int changeNumber = parsedJson.getInt("ChangeNumber");
							// Same rule as for groups. A different number is staged until the
							// users reply finishes. An equal number replays the cached
							// organizations, and the users too unless V2required is set, then
							// breaks.
							if (changeNumber != _organizationChangeNumber) {
								organizationChangeNumber = changeNumber;
							} else {
								String organizationListStr = preference.loadString("sdk_organizations",  null);
								if (organizationListStr != null) {
									JSONObject json = new JSONObject(organizationListStr);
									JSONArray array = json.getJSONArray("Organization");
									final int size = array.length();

									for (int i = 0; i < size; ++i) {
										JSONObject prevJson = (JSONObject) array.get(i);
										_pttOrganizaionInJson.append(prevJson.getInt("ID"), (JSONObject) prevJson);
									}
								}

								try {
									if (_pttClientDelegate != null) {
										_pttClientDelegate.onOrganizations(organizationListStr);
										_pttClientDelegate.onOrganizations(null);
									}
								} catch (Exception e) {
									e.printStackTrace();
								}

								if (!V2required) {
									String userListStr = preference.loadString("sdk_users", null);
									if (userListStr != null) {
										JSONObject json = new JSONObject(userListStr);
										JSONArray array = json.getJSONArray("User");

										final int size = array.length();
										for (int i = 0; i < size; ++i) {
											JSONObject prevJson = (JSONObject) array.get(i);
											_pttUsersInJson.put(prevJson.getString("UserID"), prevJson);
										}
									}
									try {
										if (_pttClientDelegate != null) {
											_pttClientDelegate.onUsers(userListStr);
											_pttClientDelegate.onUsers(null);
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
								}

								break;
							}
						}
						
						if (parsedJson.has("Organization")) {
							JSONArray array = parsedJson.getJSONArray("Organization");
							for (int i = 0; i < array.length(); ++i) {
								final JSONObject json = (JSONObject) array.get(i);
								final String nameKey = "Name";
								try {
									json.put(nameKey, URLDecoder.decode(json.getString(nameKey)));
								} catch (Exception e) {
									e.printStackTrace();
								}
								
								final String idKey = "ID";
								_pttOrganizaionInJson.put(json.getInt(idKey), json);
							}
						}
						
						try {
							if (_pttClientDelegate != null) {
								_pttClientDelegate.onOrganizations(parsedJson.toString());
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					
					if (multiFinal == true) {
						try {
							if (_pttClientDelegate != null) {
								_pttClientDelegate.onOrganizations(null);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					break;	
					
				case 58: // users
					if (_previousSequenceDic.get(sequenceNumber) == null) { // first,
						if (_multipartSeqData.size() == 0) {
							try {
								if (_pttClientDelegate != null) {
									_pttClientDelegate.onResult(sequenceNumber, 200, null);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						if (parsedJson != null)
							_multipartSeqData.add(parsedJson);
					}
					
					if (parsedJson != null) {
						final String userJsonKey = "User";
						JSONArray users = parsedJson.getJSONArray(userJsonKey);
						for (int i = 0; i < users.length(); ++i) {
							JSONObject json = (JSONObject) users.get(i);
							try {
								json.put("UserName", URLDecoder.decode(json.getString("UserName")));
							} catch (Exception e) {
								e.printStackTrace();
							}
							final String userIdKey = "UserID";
							_pttUsersInJson.put(json.getString(userIdKey), json);
						}
						
						try {
							if (_pttClientDelegate != null) {
								_pttClientDelegate.onUsers(parsedJson.toString());
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					
					if (multiFinal == true) {
						if ( (_pttOrganizaionInJson != null) ) {
							int size = _pttOrganizaionInJson.size();
							
							JSONArray array = new JSONArray();
							for (int i = 0; i < size; ++i) {
								array.put(_pttOrganizaionInJson.valueAt(i));
							}
							
							JSONObject json = new JSONObject();
							json.put("Organization", array);
							
							preference.saveString("sdk_organizations", json.toString());
						}
						
						if( (_pttUsersInJson != null) ){
							JSONArray array = new JSONArray();
							Collection<JSONObject> values = _pttUsersInJson.values();
							Iterator<JSONObject> it = values.iterator();
							while (it.hasNext()) {
								array.put(it.next());
							}
							
							JSONObject json = new JSONObject();
							json.put("User", array);
							
							preference.saveString("sdk_users", json.toString());
						}
						
						_organizationChangeNumber = organizationChangeNumber;
						preference.saveInt("sdk_organizaion_change_number", _organizationChangeNumber );
						
						try {
							if (_pttClientDelegate != null) {
								_pttClientDelegate.onUsers(null);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					
					break;
					
				case 59: // child organizations and users
					if (_previousSequenceDic.get(sequenceNumber) == null) { // first,
						if (_multipartSeqData.size() == 0) {
							try {
								if (_pttClientDelegate != null) {
									_pttClientDelegate.onResult(sequenceNumber, 200, null);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						if (parsedJson != null)
							_multipartSeqData.add(parsedJson);
					}
					
					if (parsedJson != null) {	
						if (parsedJson.has("Organization")) {
							JSONArray array = parsedJson.getJSONArray("Organization");
							for (int i = 0; i < array.length(); ++i) {
								final JSONObject json = (JSONObject) array.get(i);
								final String nameKey = "Name";
								try {
									json.put(nameKey, URLDecoder.decode(json.getString(nameKey)));
								} catch (Exception e) {
									e.printStackTrace();
								}
								
								final String idKey = "ID";
								_pttOrganizaionInJson.put(json.getInt(idKey), json);
							}
						}
						
						if (parsedJson.has("User")) {
							JSONArray array = parsedJson.getJSONArray("User");
							for (int i = 0; i < array.length(); ++i) {
								final JSONObject json = (JSONObject) array.get(i);
								final String userNameKey = "UserName";
								try {
									json.put(userNameKey, URLDecoder.decode(json.getString(userNameKey)));
								} catch (Exception e) {
									e.printStackTrace();
								}
								
								final String userIdKey = "UserID";
								_pttUsersInJson.put(json.getString(userIdKey), json);
							}
						}
						
						try {
							if (_pttClientDelegate != null) {
								_pttClientDelegate.onChildOrganizationsUsers(parsedJson.toString());
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					
					if (multiFinal == true) {
						if ( _pttOrganizaionInJson != null) {
							int size = _pttOrganizaionInJson.size();
							
							JSONArray array = new JSONArray();
							for (int i = 0; i < size; ++i) {
								array.put(_pttOrganizaionInJson.valueAt(i));
							}
							
							JSONObject json = new JSONObject();
							json.put("Organization", array);
							
							preference.saveString("sdk_organizations", json.toString());
						}
						
						if( (_pttUsersInJson != null) ){
							JSONArray array = new JSONArray();
							Collection<JSONObject> values = _pttUsersInJson.values();
							Iterator<JSONObject> it = values.iterator();
							while (it.hasNext()) {
								array.put(it.next());
							}
							
							JSONObject json = new JSONObject();
							json.put("User", array);
							
							preference.saveString("sdk_users", json.toString());
						}
						
						_organizationChangeNumber = organizationChangeNumber;
						preference.saveInt("sdk_organizaion_change_number", _organizationChangeNumber );
						
						try {
							if (_pttClientDelegate != null) {
								_pttClientDelegate.onChildOrganizationsUsers(null);
							}							
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					
					break;		
					
				case 74: // channel search
					if (_previousSequenceDic.get(sequenceNumber) == null) { // first,
						if (_multipartSeqData.size() == 0) {
							try {
								if (_pttClientDelegate != null) {
									_pttClientDelegate.onResult(sequenceNumber, 200, null);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						if (parsedJson != null)
							_multipartSeqData.add(parsedJson);
					}
					
					if (parsedJson != null) {
						JSONArray channels = parsedJson.getJSONArray("Channel");
						for (int i = 0; i < channels.length(); ++i) {
							JSONObject channelJson = (JSONObject) channels.get(i);
							try{
								channelJson.put("ChannelName", URLDecoder.decode(channelJson.getString("ChannelName")));
								channelJson.put("Description", URLDecoder.decode(channelJson.getString("Description")));
								channelJson.put("Notification", URLDecoder.decode(channelJson.getString("Notification")));
								channelJson.put("OwnerName", URLDecoder.decode(channelJson.getString("OwnerName")));
							}catch(Exception e){
								e.printStackTrace();
							}
						}
						
						try {
							if (_pttClientDelegate != null) {
								_pttClientDelegate.onChannelSearched(parsedJson.toString());
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					
					if (multiFinal == true) {
						try {
							if (_pttClientDelegate != null) {
								// On a 204 reply the raw body is passed instead of the null end
								// marker.
								if( noContent == true )
									_pttClientDelegate.onChannelSearched(new String(data));
								else
									_pttClientDelegate.onChannelSearched(null);
								
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					break;
					
				case 75: // channel info
					{
						int channelID = parsedJson.getInt("ChannelID");
						CorePTTChannel channelObj = _channelInstances.get(channelID);

						if( channelObj != null ){
							channelObj.updateChannelInfo(parsedJson);
						}
						
						JSONObject reqJson = _previousSequenceDic.get(sequenceNumber);
						
						// Status in the stored request tells why the info was fetched: 10 is an
						// invite, 20 a join (69), 0 a creation (65), and 100 the end of an invite
						// (83). With no stored request, the info simply goes to onChannel.
						if( reqJson != null ){
							int status = reqJson.getInt("Status");
							
							if( status == 10 ){
								
								String inviteUserID = reqJson.getString("InviteUserID");
								String invitedUserID = reqJson.getString("InvitedUserID");
								String channelName = reqJson.getString("ChannelName");
																	
								String inviteUserName = reqJson.getString("InviteUserName");
								String invitedUserName = reqJson.getString("InvitedUserName");									
								
								parsedJson.put("InviteUserID", inviteUserID);
								parsedJson.put("InvitedUserID", invitedUserID);
								parsedJson.put("ChannelName", channelName);
								
								parsedJson.put("InviteUserName", inviteUserName);
								parsedJson.put("InvitedUserName", invitedUserName);
								parsedJson.put("Status", status);
								
								_pttChannelsInJson.append(channelID, parsedJson);
								
								try {
									if (_pttClientDelegate != null) {
										_pttClientDelegate.onInviteRequested(channelID, channelName, inviteUserID, inviteUserName, invitedUserID, invitedUserName);
									}
								} catch (Exception e) {
									e.printStackTrace();
								}						
								
							}else if( status == 20 ){
								// Channels of type "S" are not added to the channel cache.
								if (parsedJson.get("ChannelType").equals("S")==false) {
									_pttChannelsInJson.append(channelID, parsedJson);
									// The original sequence number must be in _sequenceMap here.
									// Unboxing a missing entry throws.
									int originalSequence = _sequenceMap.get(sequenceNumber).intValue();
									_sequenceMap.remove(Integer.valueOf(sequenceNumber));
									try {
										if (_pttClientDelegate != null) {
											_pttClientDelegate.onResult(originalSequence, 200, null);
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
								}

							}else if( status == 0 ){
								int originalSequence = _sequenceMap.get(sequenceNumber).intValue();
								_sequenceMap.remove(Integer.valueOf(sequenceNumber));
								// A newly created channel is cached with Status 30.
								parsedJson.put("Status", 30);
								_pttChannelsInJson.append(channelID, parsedJson);
								
								try {
									if (_pttClientDelegate != null) {
										_pttClientDelegate.onResult(originalSequence, 200, null);
										
										_pttClientDelegate.onChannelCreated(channelID);
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}else if( status == 100 ){
								int originalSequence = _sequenceMap.get(sequenceNumber).intValue();
								_sequenceMap.remove(Integer.valueOf(sequenceNumber));
								if( channelObj != null ){
									try {
										PTTChannelEvent listener = channelObj.getEvent();
										if( listener != null ){
											listener.onPTTChannelResult(channelObj, originalSequence, 200, null);
										}
									} catch (Exception e) {
									}
								}
							}
						}else{
							try {
								if( _pttClientDelegate != null ){
									_pttClientDelegate.onChannel(parsedJson.toString());
								}
							} catch (Exception e) {
								e.printStackTrace();			
							}
						}						
						break;
					}
					
				case 17: // CONNECT_RES
					{
						// set timeout
						if( parsedJson != null && parsedJson.has("KeepaliveInterval") ){
							int to = parsedJson.getInt("KeepaliveInterval");
							// The read timeout is the server keepalive plus 5. For example, a
							// keepalive of 30 gives a timeout of 35.
							_networkController.setReadTimeOut( to + 5);							
						}
						getInstance().writeLog("PRT", "Controller,parsePTTResponseMessage,CONNECT_RES," );
						
						JSONObject json = new JSONObject();
						json.put("Media", "A");

						// Audio setup asks for TCP-only ("T") when that option is set and for both
						// transports ("B") otherwise. Video setup always asks for "B".
						if (_tcpOnlyEnabled) {
							json.put("Transport", "T");
						}else{
							json.put("Transport", "B");
						}

						if (_multicastEnabled) {
							json.put("UseMulticast", true);
						}
						
						_networkController.requestCommandByTCP((byte) 19, json);
						
						json = new JSONObject();
						json.put("Media", "V");
						json.put("Transport", "B");

						if (_multicastEnabled) {
							json.put("UseMulticast", true);
						}
						
						_networkController.requestCommandByTCP((byte) 19, json);
						
						try {
							if (_pttClientDelegate != null) {
								_pttClientDelegate.onConnected();
							}
						}catch(Exception e) {
							e.printStackTrace();
						}
					}
					break;
					
				case 18:
					_networkController.disconnect(1);
					break;
					
				case 19: // SETUP_RES
					{
						String serverIP = parsedJson.getString("IP");
						String media = parsedJson.getString("Media");
						String transport = parsedJson.getString("Transport");
						
						if( parsedJson.has("MulticastIP") ){
							multicastIp_ = parsedJson.getString("MulticastIP");
						}
						
						if( media.equals("A") ){
							_audioSetupMOTP = parsedJson.getString("M-OTP");
						}else if( media.equals("V") ){
							_videoSetupMOTP = parsedJson.getString("M-OTP");
						}
						
						// With "B", both UDP and TCP media sessions are opened. A UDP port of 0 or
						// less opens no UDP session.
						if (transport.equals("B")) {
							if( parsedJson.has("UDPPort") ){
								int serverPort = parsedJson.getInt("UDPPort");
								if( serverPort > 0 ){
									String host = serverIP + ":" + serverPort;
									_networkController.udpMediaSessionConnect(media, serverIP, serverPort, host);
								}
							}else{
								DLog.log(TAG, "NetworkController.SETUP_RES ========> parsedJson.getInt(UDPPort)=nothing");
							}
							if( parsedJson.has("TCPPort") ){
								int serverPort = parsedJson.getInt("TCPPort");
								String host = serverIP + ":" + serverPort;
								_networkController.tcpMediaSessionConnect(media, serverIP, serverPort, false, host, 60, null);
							}
						} else if (transport.equals("T")) {
							if( parsedJson.has("TCPPort") ){
								int serverPort = parsedJson.getInt("TCPPort");
								String host = serverIP + ":" + serverPort;
								_networkController.tcpMediaSessionConnect(media, serverIP, serverPort, false, host, 60, null);
							}
						} else if (transport.equals("U")) { // UDP
							int serverPort = parsedJson.getInt("UDPPort");
							if( serverPort > 0 ){
								String host = serverIP + ":" + serverPort;
								_networkController.udpMediaSessionConnect(media, serverIP, serverPort, host);
							}
						}
					}
					break;
					
				case 33: // profile
					if( parsedJson != null ){
						try {
							String name = parsedJson.getString("Name");
							Util.dump(name.getBytes(), 0, name.getBytes().length);
							parsedJson.put("Name", URLDecoder.decode(name));
							parsedJson.put("NickName", URLDecoder.decode(parsedJson.getString("NickName")));
						} catch (Exception e) {
							e.printStackTrace();
						}
						try {
							if (_pttClientDelegate != null) {
								_pttClientDelegate.onResult(sequenceNumber, 200, null);
								_pttClientDelegate.onProfile(parsedJson.toString());
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					break;
					
				case 34: // profile updated
					if (_pttClientDelegate != null) {
						if( requestedJson.has("Name") ){
							String name = "";
							try {
								name = URLDecoder.decode((String) requestedJson.get("Name"));
								requestedJson.put("Name", name);
							} catch (Exception e) {
								e.printStackTrace();
							}
							int size = _channelInstances.size();
							for (int i = 0; i < size; i++) {
								CorePTTChannel channelObj = _channelInstances.valueAt(i);
								// Only the first channel owned by this user gets the new owner
								// name.
								if( channelObj.getOwnerID().equals(_myID) ){
									channelObj.setOwnerName(name);
									break;
								}
							}
						}
						if( requestedJson.has("NickName") ){
							try {
								requestedJson.put("NickName", URLDecoder.decode((String) requestedJson.get("NickName")));
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						if( requestedJson.has("StatusText") ){
							try {
								requestedJson.put("StatusText", URLDecoder.decode((String) requestedJson.get("StatusText")));
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
													
						requestedJson.put("UserID", _myID);
						try {
							_pttClientDelegate.onResult(sequenceNumber, 200, null);
							_pttClientDelegate.onProfileUpdated( requestedJson.toString());
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					break;
					
				case 35: // photo updated
					try {
						if (_pttClientDelegate != null) {
							int photoChangeNumber = parsedJson.getInt("PhotoChangeNumber");
							_pttClientDelegate.onResult(sequenceNumber, 200, null);
							_pttClientDelegate.onPhotoUpdated(photoChangeNumber);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
					
				case 36: // profile search
					{
						if (_previousSequenceDic.get(sequenceNumber) == null) { // first,
							if (_multipartSeqData.size() == 0) {
								try {
									if (_pttClientDelegate != null) {
										_pttClientDelegate.onResult(sequenceNumber, 200, null);
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							
							if (parsedJson != null)
								_multipartSeqData.add(parsedJson);
						}
						
						if (parsedJson != null) {
							try {
								if( parsedJson.has("Name") ){
									parsedJson.put("UserName", URLDecoder.decode(parsedJson.getString("Name")));
								}
								if( parsedJson.has("NickName") ){
									parsedJson.put("NickName", URLDecoder.decode(parsedJson.getString("NickName")));									
								}
								
							} catch (Exception e) {
								e.printStackTrace();
							}
							
							try {
								if (_pttClientDelegate != null) {
									_pttClientDelegate.onProfileSearched(parsedJson.toString());
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						if (multiFinal == true) {
							try {
								if (_pttClientDelegate != null) {
									if( noContent == true )
										_pttClientDelegate.onProfileSearched(new String(data));
									else
										_pttClientDelegate.onProfileSearched(null);									
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						break;
					}
					
				case -111: // HEARTBIT_RES
					{
						if( requestedJson.has("HeartbitTime") ){
							long heartbitTime = requestedJson.getLong("HeartbitTime");
							long latency;
							synchronized (latencySync) {
								// Latency is the time elapsed since _startHeartbitTime minus the
								// HeartbitTime stored in the request. For example, a request sent
								// at 1000 and answered at 1080 gives 80. lastSentHeartbitTime set
								// to -1 marks that no heartbeat is outstanding.
								long elapsed = System.currentTimeMillis() - _startHeartbitTime;
								lastSentHeartbitTime = -1L;
								latency = lastLatency = elapsed - heartbitTime;
							}
							if (_pttClientDelegate != null) {
								try {
									_pttClientDelegate.onLatency(latency);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
						getInstance().writeLog("PRT", "Controller,parsePTTResponseMessage,HEARTBIT_RES:" + lastLatency + ",");
					}
					break;
					
				case 52: // buddy photo
					// A buddy photo result is reported only when there is no content, and then as
					// an empty photo.
					if( noContent && _pttClientDelegate != null ){
						try {
							String buddyID = requestedJson.getString("BuddyID");
							
							_pttClientDelegate.onBuddyPhotoReceived(buddyID, 0, 0, null);
							
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					break;
					
				case 53:
				case 54:
					{
						int groupID = requestedJson.getInt("GroupID");
						CoreGroup groupObj = _groupInstances.get(groupID);
						if( groupObj != null ){
							GroupEvent listener = groupObj.getEvent();
							if( listener != null ){
								JSONObject buddyJSON = new JSONObject();
								if( parsedJson != null ){
									if( parsedJson.has("SubscriberID") ){
										buddyJSON.put("SubscriberID", parsedJson.getString("SubscriberID"));
									}

									if( parsedJson.has("Nickname") ){
										buddyJSON.put("NickName", URLDecoder.decode(parsedJson.getString("Nickname")));
									}

									if( parsedJson.has("StatusText") ){
										buddyJSON.put("StatusText", URLDecoder.decode(parsedJson.getString("StatusText")));
									}
									
									if( parsedJson.has("PhotoChangeNumber") ){
										buddyJSON.put("PhotoChangeNumber", parsedJson.getInt("PhotoChangeNumber"));
									}
								}
								try {
									listener.onBuddyResult(groupObj, sequenceNumber, 200, buddyJSON.toString());
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					}
					break;
					
				// Channel commands whose result only goes to the channel listener. The ChannelID
				// comes from the stored request.
				case -127:
				case -126:
				case -123:
				case -122:
				case -95:
				case 26:
				case 27:
				case 66:
				case 67:
				case 70:
				case 72:
				case 81:
				case 84:
				case 97:
				case 98:
				case 113:
				case 127:
					if( requestedJson != null ){
						int channelID = requestedJson.getInt("ChannelID");
						CorePTTChannel channelObj = _channelInstances.get(channelID);
						if( channelObj != null ){
							PTTChannelEvent listener = channelObj.getEvent();
							if( listener != null ){
								try {
									listener.onPTTChannelResult( channelObj, sequenceNumber, 200, "");
									// lock / unlock channel results
									if( command == 97 ){
										getInstance().writeLog("PRT", "Controller,parsePTTResponseMessage,LOCK_CHANNEL_RES:" + channelID + ",");
									}
									if( command == 98 ){
										getInstance().writeLog("PRT", "Controller,parsePTTResponseMessage,UNLOCK_CHANNEL_RES:" + channelID + ",");
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					}
					break;
					
				default:
					if (_pttClientDelegate != null) {
						try {
							_pttClientDelegate.onResult(sequenceNumber, 200, "");
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					break;
				}
			}else{
				// A failure is expected to carry a body with ResponseCode.
				int responseCode = parsedJson.getInt("ResponseCode");
				String responseMsg = "";
				if( parsedJson.has("ResponseMsg") ){
					responseMsg = parsedJson.getString("ResponseMsg");
				}
				
				switch (command) {
				case 53:
				case 54:
				case 55:
					{
						int groupID = requestedJson.getInt("GroupID");
						CoreGroup groupObj = _groupInstances.get(groupID);
						if( groupObj != null ){
							GroupEvent listener = groupObj.getEvent();
							if( listener != null ){
								try {
									listener.onBuddyResult(groupObj, sequenceNumber, responseCode, responseMsg);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
						break;
					}
					
				case -127:
				case -126:
				case -123:
				case -122:
				case -95:
				case 26:
				case 27:
				case 66:
				case 67:
				case 69:
				case 70:
				case 71:
				case 72:
				case 81:
				case 83:
				case 84:
				case 97:
				case 98:
				case 113:
				case 127:
					if( requestedJson != null ){
						int channelID = requestedJson.getInt("ChannelID");
						CorePTTChannel channelObj = _channelInstances.get(channelID);
						if( channelObj != null ){
							PTTChannelEvent listener = channelObj.getEvent();
							if( listener != null ){
								try {
									listener.onPTTChannelResult( channelObj, sequenceNumber, responseCode, responseMsg);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					}
					break;
					
				default:
					// video server connection failed
					if( command == 21 && responseCode == 481 ){
						int channelID = client.getChannelID();
						CoreVideoChannel channelObj = _videoShareChannelInstances.get(channelID);
						if( channelObj != null ){
							if(externalCryptManager != null 
									&& externalCryptManager.isCMInitialized() == 1 
									&& externalCryptManager.canSupportVideoShare()) {
								try {
									externalCryptManager.endVideoShare(channelID, channelObj);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							
							VideoChannelEvent vc = channelObj.getEvent();
							if( vc != null ){
								try {
									vc.onVideoChannelError(channelObj, 21001, "Cannot connect VideoServer..");
									vc.onVideoChannelStreamStopped(channelObj);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							
							for(int i=0; i< _sharedVideoChannelIDs.size(); i++){
								if(_sharedVideoChannelIDs.valueAt(i).intValue() == channelObj.getChannelID()){
									int ptt_channelID = _sharedVideoChannelIDs.keyAt(i);
									PTTChannel ptt = _channelInstances.get(ptt_channelID);
									if( ptt != null ){
										PTTChannelEvent pe = ptt.getEvent();
										if( pe != null ){
											try {
												pe.onVideoUnshared(ptt, channelObj.getChannelID(), channelObj.getOwnerID(), 100);
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
									}
									_sharedVideoChannelIDs.remove(ptt_channelID);
									break;
								}
							}
						}
					}
					
					if (_pttClientDelegate != null) {
						try {
							_pttClientDelegate.onResult(sequenceNumber, responseCode, responseMsg);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					break;
				}
			}
			
			
			// Per-sequence state is dropped only on the final part, because earlier parts still
			// need _previousSequenceDic, the network sequence map and _multipartSeqData. Follow-up
			// requests chained above are stored under NetworkController.seq, so this removal does
			// not affect them.
			if( multiFinal )
			{
				
				_networkController.getSequneceMap().remove(sequenceNumber);
				_previousSequenceDic.remove(sequenceNumber);
				_multipartSeqData.clear();
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
}
