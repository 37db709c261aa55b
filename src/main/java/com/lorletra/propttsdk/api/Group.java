/*
 * Represents a buddy group by ID and name, with an optional event handler. The add, accept, deny
 * and delete buddy methods forward to the PTTController singleton, always passing this object's
 * groupID. The copy constructor shares the source's event handler and controller instead of
 * looking the controller up again.
 */
package com.lorletra.propttsdk.api;

import android.content.Context;

import com.lorletra.propttsdk.events.GroupEvent;

import com.lorletra.propttsdk.core.PTTController;

public class Group
{
  /**
   * The Context constructor leaves groupID at 0 and groupName at null; in this class only the copy
   * constructor assigns them.
   */
  protected int groupID;
  protected String groupName;
  protected GroupEvent event;

  protected PTTController controller = null;

  protected Group(Context context)
  {
      controller = PTTController.getInstance(context);
  }

  public int acceptBuddy(String buddyID, boolean isDemand)
  {
    return controller.acceptBuddy(groupID, buddyID, isDemand);
  }
  public int addBuddy(String buddyID)
  {
    return controller.addBuddy(groupID, buddyID);
  }
  public int deleteBuddy(String buddyID)
  {
    return controller.deleteBuddy(groupID, buddyID);
  }
  public int denyBuddy(String buddyID)
  {
    return controller.denyBuddy(groupID, buddyID);
  }
  public GroupEvent getEvent()
  {
    return event;
  }
  public int getGroupID()
  {
    return groupID;
  }
  public String getGroupName()
  {
    return groupName;
  }

  public void setEvent(GroupEvent evt)
  {
    event = evt;
  }
  protected Group(Group group)
  {
    this.groupID = group.getGroupID();
    this.groupName = group.getGroupName();
    this.event = group.getEvent();
    this.controller = group.controller;
  }
}
