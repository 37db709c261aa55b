/*
 * Listener for buddy request results and errors on a Group, plus buddy deletion by ID.
 */
package com.lorletra.propttsdk.events;

import com.lorletra.propttsdk.api.Group;

public interface GroupEvent {

    void onBuddyResult(Group group, int requestId, int statusCode, String phraseMessage);
    void onBuddyError(Group group, int requestId, String errorMessage);

    void onBuddyDeleted(String buddyID);

}
