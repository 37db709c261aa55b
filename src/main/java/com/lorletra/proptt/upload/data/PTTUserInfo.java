/*
 * Holds one user's identity and status for the PTT layer: ID, name, level name and number, phone
 * number, a buddy flag, an integer type, a marker type, a presence value and the set of channel
 * numbers the user has joined. Each constructor fills a different subset of these fields, and
 * getters and setters read and replace them one at a time. Fields that no constructor sets keep
 * their declared defaults, so the strings start empty rather than null.
 */
package com.lorletra.proptt.upload.data;

import java.util.HashSet;
import java.util.Set;

public class PTTUserInfo {

    public static final int MARKER_TYPE_NORMAL = 0;
    public static final int MARKER_TYPE_EXPIRATION = 1;
    public static final int MEMBER_TYPE_PROGATE = 20;
    public static final int MEMBER_TYPE_OTHER = 29;

    public enum Presence{
        PRESENCE_OFFLINE,
        PRESENCE_BUSY,
        PRESENCE_ONLINE;
    }
    protected String userID = "";
    protected String userName = "";
    protected String userLevelName = "";
    protected boolean isBuddy = false;
    protected int type = 0;
    protected int userLevelNo;
    /**
     * -1 matches neither MARKER_TYPE constant, so it marks an object whose marker type was never
     * set.
     */
    protected int markerType = -1;

    protected String userPhoneNo = "";
    /**
     * As a set, it stores a channel number only once, even if the same number is added twice.
     */
    protected Set<Integer> joinedChannelList = new HashSet<Integer>();
    protected Presence presence = Presence.PRESENCE_OFFLINE;

    public PTTUserInfo(){

    }

    /**
     * Copies only the ID, name, buddy flag and type. Level name, level number, phone number,
     * marker type and presence keep their defaults, and the new object gets its own empty channel
     * set.
     */
    public PTTUserInfo(PTTUserInfo userInfo){
        this.userID = userInfo.userID;
        this.userName = userInfo.userName;
        this.isBuddy = userInfo.isBuddy;
        this.type = userInfo.type;
    }

    public PTTUserInfo(String userID, String userName) {
        this.userID = userID;
        this.userName = userName;
    }

    public PTTUserInfo(String userID, String userName, int type) {
        this.userID = userID;
        this.userName = userName;
        this.type = type;
    }

    public PTTUserInfo(String userID, String userName, int type, String userLevelName, int userLevelNo, String userPhoneNo) {
        this.userID = userID;
        this.userName = userName;
        this.type = type;
        this.userLevelName = userLevelName;
        this.userLevelNo = userLevelNo;
        this.userPhoneNo = userPhoneNo;
    }

    /**
     * Returns the live set rather than a copy, so callers add or remove channel numbers on it
     * directly; there is no setter for it.
     */
    public Set<Integer> getJoinedChannelList() {
        return joinedChannelList;
    }

    public Presence getPresence() {
        return presence;
    }

    public void setPresence(Presence presence) {
        this.presence = presence;
    }

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserLevelName() {
        return userLevelName;
    }

    public void setUserLevelName(String userLevelName) {
        this.userLevelName = userLevelName;
    }

    public boolean isBuddy() {
        return isBuddy;
    }

    public void setIsBuddy(boolean isBuddy) {
        this.isBuddy = isBuddy;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getUserLevelNo() {
        return userLevelNo;
    }

    public void setUserLevelNo(int userLevelNo) {
        this.userLevelNo = userLevelNo;
    }

    public int getMarkerType() {
        return markerType;
    }

    public void setMarkerType(int markerType) {
        this.markerType = markerType;
    }

    public String getUserPhoneNo() {
        return userPhoneNo;
    }

    public void setUserPhoneNo(String userPhoneNo) {
        this.userPhoneNo = userPhoneNo;
    }

    /**
     * Returns this same object, not a copy, so changes made through the result show up here.
     */
    public PTTUserInfo getUserInfo(){
        return this;
    }
}
