/*
 * Holds one channel's state on top of PTTChannel. loadFromJson copies optional keys into the
 * inherited fields, and the overridden getters return those same fields unchanged. Next to them it
 * keeps per-channel bookkeeping that other code drives through plain setters and getters: two
 * running byte counters, frame, window and queue numbers, two deques handed out by reference, and
 * two indexed slots each for byte arrays and strings. Nothing in this class reads the bookkeeping
 * itself; it only stores it.
 */
package app.channel;

import android.content.Context;

import com.lorletra.propttsdk.api.PTTChannel;
import com.lorletra.propttsdk.events.PTTChannelEvent;
import com.lorletra.propttsdk.utils.URLDecoder;

import java.util.ArrayDeque;
import java.util.Deque;

import org.json.JSONException;
import org.json.JSONObject;

public class ChannelInfo extends PTTChannel {

    private String alias;
    /**
     * Running totals. The add methods accumulate with plain int addition, which wraps past
     * Integer.MAX_VALUE, and only the reset methods bring them back to zero.
     */
    private int pendingBytes;
    private int pendingTotal;
    private int frameCount;
    private int frameLimit;
    /**
     * Created once in the constructor and never replaced. getPendingQueue and getSentQueue return
     * these same instances, so callers add to and drain the shared deques directly; being
     * raw-typed, their element type is not checked.
     */
    private Deque pendingQueue;
    private int windowSize;
    private Deque sentQueue;
    private int windowOffset;
    /**
     * Slot 0 of the byte-array pair; both slots stay null until setBytes is called.
     */
    private byte[] primaryBytes;
    private byte[] secondaryBytes;
    /**
     * String counterpart of the byte slots, also null until setString is called.
     */
    private String primaryString;
    private String secondaryString;
    private int queueDepth;
    /**
     * sequence and sizeLimit are not set in the constructor, so they start at Java's default of 0;
     * sizeLimit has a setter but no getter here.
     */
    private int sequence;
    private int sizeLimit;
    private String label;

    /**
     * Strings start empty rather than null, so readers of alias and label need no null check; the
     * four slot fields are left null.
     */
    public ChannelInfo(Context context) {
        super(context);
        this.alias = "";
        this.label = "";
        this.pendingBytes = 0;
        this.pendingTotal = 0;
        this.frameCount = 0;
        this.frameLimit = 0;
        this.pendingQueue = new ArrayDeque();
        this.windowSize = 0;
        this.sentQueue = new ArrayDeque();
        this.windowOffset = 0;
        this.queueDepth = 0;
    }

    // region [--- Main Methods ---]
    // ---------------------------------------------------------------------------------------------

    public void loadFromJson(JSONObject json) {
        // Every key is optional: a missing key leaves the field's current value, so the same
        // object can absorb partial updates. A key of the wrong type throws JSONException, which
        // stops processing at that key, keeping the fields already set and skipping the rest. Only
        // the free-text fields (Description, ChannelName, Notification, OwnerName) are
        // URL-decoded.
        try {
            if (json.has("ChannelID")) channelID = json.getInt("ChannelID");
            if (json.has("ChannelNo")) channelNo = json.getString("ChannelNo");
            if (json.has("Description")) channelDescription = URLDecoder.decode(json.getString("Description"));
            if (json.has("Status")) status = json.getInt("Status");
            if (json.has("IsRecordable")) recordable = json.getBoolean("IsRecordable");
            if (json.has("IsEncrypted")) encrypted = json.getBoolean("IsEncrypted");
            if (json.has("ShareLocations")) shareLocations = json.getBoolean("ShareLocations");
            if (json.has("TOT")) TOT = json.getInt("TOT");
            if (json.has("ChannelName")) channelName = URLDecoder.decode(json.getString("ChannelName"));
            if (json.has("Notification")) channelNotification = URLDecoder.decode(json.getString("Notification"));
            if (json.has("OwnerID")) ownerID = json.getString("OwnerID");
            if (json.has("OwnerName")) ownerName = URLDecoder.decode(json.getString("OwnerName"));
            if (json.has("Function")) function = json.getString("Function");
            if (json.has("ChannelType")) type = json.getString("ChannelType");
        }
        catch (JSONException e) { e.printStackTrace(); }
    }

    /**
     * Stores the join state as 1 or 0 in the inherited joinStatus. isJoined2 compares against 1,
     * so any other value set elsewhere reads as not joined.
     */
    public void setJoined(boolean value) {
        if (value) {
            joinStatus = 1;
        }
        else {
            joinStatus = 0;
        }
    }

    // endregion
    // region [--- Properties ---]
    // ---------------------------------------------------------------------------------------------

    public void setLabel(String value) { label = value; }
    public String getLabel() { return label; }

    public void setAlias(String value) { alias = value; }

    public byte[] getPrimaryBytes() { return primaryBytes; }
    public byte[] getSecondaryBytes() { return secondaryBytes; }
    /**
     * Index 0 selects the primary slot, and every other index, negative or large, selects the
     * secondary one; the array reference is stored as given.
     */
    public void setBytes(int index, byte[] bytes) {
        if (index == 0) primaryBytes = bytes;
        else secondaryBytes = bytes;
    }

    public String getPrimaryString() { return primaryString; }
    public String getSecondaryString() { return secondaryString; }
    /**
     * Same index rule as setBytes: 0 is primary, anything else is secondary.
     */
    public void setString(int index, String value) {
        if (index == 0) primaryString = value;
        else secondaryString = value;
    }

    public void addPendingBytes(int value) { pendingBytes += value; }
    public void resetPendingBytes() { pendingBytes = 0; }
    public int getPendingBytes() { return pendingBytes; }

    public void addPendingTotal(int value) { pendingTotal += value; }
    public void resetPendingTotal() { pendingTotal = 0; }
    public int getPendingTotal() { return pendingTotal; }

    public void setFrameCount(int value) { frameCount = value; }
    public int getFrameCount() { return frameCount; }

    public void setFrameLimit(int value) { frameLimit = value; }
    public int getFrameLimit() { return frameLimit; }

    public void setQueueDepth(int value) { queueDepth = value; }
    public int getQueueDepth() { return queueDepth; }

    public void setWindowSize(int value) { windowSize = value; }
    public int getWindowSize() { return windowSize; }

    public void setWindowOffset(int value) { windowOffset = value; }
    public int getWindowOffset() { return windowOffset; }

    public Deque getPendingQueue() { return pendingQueue; }
    public Deque getSentQueue() { return sentQueue; }

    public void setSequence(int value) { sequence = value; }
    public int getSequence() { return sequence; }

    public void setSizeLimit(int value) { sizeLimit = value; }

    public void setEvent(PTTChannelEvent value) { event = value; }

    public void setMasterLockStatus(int value) { masterLockStatus = value; }

    /**
     * These read the inherited lock fields that setMasterLockStatus and setNormalLockStatus write.
     */
    public int getMasterLockStatus2() { return masterLockStatus; }
    public int getNormalLockStatus2() { return normalLockStatus; }

    public void setNormalLockStatus(int value) { normalLockStatus = value; }

    public void setStatus(int value) { status = value; }

    public void setOwnerName(String value) { ownerName = value; }

    // endregion
    // region [--- Override Methods ---]
    // ---------------------------------------------------------------------------------------------

    @Override
    public int getChannelID() {
        // The overrides below return the inherited fields that loadFromJson fills, with no
        // defaulting; a key never loaded yields whatever value the field already held.
        return channelID;
    }

    @Override
    public String getChannelNo() { return channelNo; }

    @Override
    public String getChannelDescription() { return channelDescription; }

    @Override
    public int getStatus() { return status; }

    @Override
    public boolean getRecordable() { return recordable; }

    @Override
    public boolean getEncrypted() { return encrypted; }

    @Override
    public int getTOT() { return TOT; }

    @Override
    public String getChannelName() { return channelName; }

    @Override
    public String getChannelNotification() {
        return channelNotification;
    }

    @Override
    public String getOwnerID() {
        return ownerID;
    }

    @Override
    public String getOwnerName() {
        return ownerName;
    }

    @Override
    public String getFunction() { return function; }

    @Override
    public String getType() { return type; }

    /**
     * True only when joinStatus is exactly 1, as set by setJoined(true).
     */
    public boolean isJoined2() { return joinStatus == 1; }
    public boolean isPlayVideoEnabled() { return enablePlayVideo; }
    public boolean isSendVideoEnabled() {
        return enableSendVideo;
    }

    // endregion
}
