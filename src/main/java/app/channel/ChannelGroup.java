package app.channel;

import android.content.Context;

import com.lorletra.propttsdk.api.Group;

/**
 * Exposes the group fields inherited from the SDK base class so the app can fill them directly and
 * read them back through the overridden getters.
 */
public class ChannelGroup extends Group {

    public ChannelGroup(Context context) {
        super(context);
    }

    // region [--- Properties ---]
    // ---------------------------------------------------------------------------------------------

    public void setGroupId(int value) { groupID = value; }
    @Override
    public int getGroupID() { return groupID; }

    @Override
    public String getGroupName() {
        return groupName;
    }
    public void setGroupName(String name) { groupName = name; }
}
