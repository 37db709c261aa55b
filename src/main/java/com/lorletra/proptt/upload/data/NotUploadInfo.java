package com.lorletra.proptt.upload.data;

/**
 * One user that still has files not uploaded: the user's DB id, name and the count of such files
 * (a row of RecordDB.loadAllNotUpload).
 */
public class NotUploadInfo {
    private int userDBID;
    private String userName;
    /**
     * Count of this user's files not yet uploaded, not a count of users.
     */
    private int userCount;

    public int getUserDBID() { return userDBID; }
    public void setUserDBID(int userDBID) { this.userDBID = userDBID; }
    public String getUserName() { return userName; }
    public void setUserName(String userName) { this.userName = userName; }
    public int getUserCount() { return userCount; }
    public void setUserCount(int userCount) { this.userCount = userCount; }
}
