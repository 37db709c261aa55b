/*
 * Extends PTTUserInfo with a buddy relationship status, a photo change counter, a status message
 * and a "new" flag, each starting at its default and changed only through plain setters.
 */
package com.lorletra.proptt.upload.data;

public class PTTBuddyInfo extends PTTUserInfo {

    /**
     * Starts at 0, which matches none of the three constants; setStatus also accepts any int
     * without checking.
     */
    private int status = 0;
    public final static int BUDDY_STATUS_REGISTERED = 10;
    public final static int BUDDY_STATUS_REQUESTING = 20;
    public final static int BUDDY_STATUS_ACCEPTED = 30;
    
    /**
     * Stays 0 until set; this class never increments it itself.
     */
    private int photoChangeNumber = 0;   

    /**
     * Protected rather than private, so subclasses such as MyInfo can read it directly.
     */
    protected String statusMessage = "";

	private boolean isNew=false;
    
    public PTTBuddyInfo() {
        super();
    }
    
	public int getStatus() {
		return status;
	}
	
	public void setStatus(int status) {
		this.status = status;
	}

    public int getPhotoChangeNumber() {
        return photoChangeNumber;
    }

    public void setPhotoChangeNumber(int photoChangeNumber) {
        this.photoChangeNumber = photoChangeNumber;
    }
    
    public String getStatusMessage() {
        return statusMessage;
    }

    public void setStatusMessage(String message) {
    	this.statusMessage = message;
    }

    public boolean isNew() {
        return isNew;
    }

    /**
     * Named setIsNew rather than setNew; it pairs with isNew().
     */
    public void setIsNew(boolean isNew) {
        this.isNew = isNew;
    }
}
