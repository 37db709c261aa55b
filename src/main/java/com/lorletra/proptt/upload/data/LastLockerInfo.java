/*
 * Bundles the last locker's ID, name, location text, channel and an index, all set together by the
 * constructor. The fields are public, so they can still change after construction.
 */
package com.lorletra.proptt.upload.data;

import com.lorletra.proptt.upload.core.ProPTTChannel;

public class LastLockerInfo {
    public String lastLockerID;
    public String lastLockerName;
    /**
     * Spelled lastLocaion here and in its getter, so both names must change together.
     */
    public String lastLocaion;
    public ProPTTChannel lastLockerChannel;
    public int lockIndex;
    /**
     * The lastLockerIndex argument is stored in lockIndex and read back through getLockIndex.
     */
    public LastLockerInfo(String lastLockerID,String lastLockerName,String lastLocaion,ProPTTChannel lastLockerChannel,int lastLockerIndex){
        this.lastLockerID = lastLockerID;
        this.lastLockerName = lastLockerName;
        this.lastLocaion = lastLocaion;
        this.lastLockerChannel = lastLockerChannel;
        this.lockIndex = lastLockerIndex;
    }

    public String getLastLockerID() {
        return lastLockerID;
    }
    public String getLastLockerName() {
        return lastLockerName;
    }
    public String getLastLocaion() {
        return lastLocaion;
    }
    public ProPTTChannel getLastLockerChannel() {
        return lastLockerChannel;
    }
    public int getLockIndex() {
        return lockIndex;
    }
}
