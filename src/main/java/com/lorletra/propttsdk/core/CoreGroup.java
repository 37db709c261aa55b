package com.lorletra.propttsdk.core;

import android.content.Context;

import com.lorletra.propttsdk.api.Group;

/**
 * Exposes the group fields inherited from the SDK base class so the app can fill them directly and
 * read them back through the overridden getters.
 */
public class CoreGroup extends Group {

    public CoreGroup(Context context) {
        super(context);
    }

    // region [--- Properties ---]
    // ---------------------------------------------------------------------------------------------

    public void setGroupID(int value) { groupID = value; }
    /**
     * The getters return the inherited fields as last set here, or as the Group constructor left
     * them if never set.
     */
    @Override
    public int getGroupID() { return groupID; }

    @Override
    public String getGroupName() {
        return groupName;
    }
    public void setGroupName(String name) { groupName = name; }
}
