/*
 * Holds the description of one file-sharing channel (name, path, size, owner, type and encryption
 * flag) and gives each instance a sequence number. The constructor gets the PTTController
 * singleton for the given Context and takes the next value of a static counter as this object's
 * ID. Getters expose the fields, and two setters change the file name and path.
 */
package com.lorletra.propttsdk.api;

import android.content.Context;

import com.lorletra.propttsdk.events.FileChannelEvent;

import com.lorletra.propttsdk.core.PTTController;

import java.io.File;

public class FileChannel
{
  /**
   * Shared by every FileChannel; each constructor call increments it and then copies it, so the
   * first instance gets ID 1, the second 2, and so on.
   */
  protected static int g_nID = 0;

  protected int nID = 0;
  protected int fileID = 0;
  protected int channelID = 0;
  protected String fileName = "";
  protected long fileSize = 0;
  protected String filePath = "";
  protected int channelType = -1;
  protected boolean encrypted = false;
  protected String ownerID = "";
  protected String ownerName = "";
  protected boolean foreground = false;

  protected PTTController controller = null;
  protected FileChannelEvent event = null;

  protected Context context = null;

  protected FileChannel(Context context)
  {
      this.context = context;
      controller = PTTController.getInstance(context);

      g_nID++;
      nID = g_nID;
  }
  public int getID()
  {
      return nID;
  }
  public int getChannelID()
  {
    return channelID;
  }
  public int getChannelType()
  {
    return channelType;
  }
  public boolean getEncrypted()
  {
    return encrypted;
  }
  public FileChannelEvent getEvent()
  {
    return event;
  }
  public String getFileName()
  {
    return fileName;
  }
  public String getFilePath()
  {
    return filePath;
  }
  public long getFileSize()
  {
    return fileSize;
  }
  public String getOwnerID()
  {
    return ownerID;
  }
  public String getOwnerName()
  {
    return ownerName;
  }
  public void setFileName(String name)
  {
    fileName = name;
  }
  public void setFilePath(String path)
  {
    filePath = path;
    // Removes only one trailing separator, so with "/" as separator "/data/files//" becomes
    // "/data/files/"; a null path throws NullPointerException at this check.
    if (filePath.endsWith(File.separator))
      filePath = filePath.substring(0, filePath.length() - 1);
  }

  public int createChannel(String groupID)
  {
    return 0;
  }
  public int startStream()
  {
    return 0;
  }
  public int stopStream()
  {
    return 0;
  }
}
