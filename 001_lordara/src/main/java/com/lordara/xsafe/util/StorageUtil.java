/*
 * Finds the device's external storage root and the app's private directories, and tests whether a
 * path lies under either. It also checks whether external storage can be written and whether a
 * file can be read in full. Every method is static and keeps no state, and ContextManager supplies
 * the Context when none is passed.
 */
package com.lordara.xsafe.util;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

public class StorageUtil
{
  public static String getExternalBasePath()
  {
    // When external storage is not writable, the same path is returned with /mnt in front of it.
    if (AndroidExternalStorage.isWritable()) {
      return Environment.getExternalStorageDirectory().getPath() + "/";
    }
    return "/mnt" + Environment.getExternalStorageDirectory().getPath() + "/";
  }
  
  public static String getInternalBasePath(Context context)
  {
    if (context != null) {
      return context.getFilesDir().getAbsolutePath() + "/";
    }
    return null;
  }
  
  public static ArrayList<String> getInternalOtherBasePathList(Context context)
  {
    ArrayList<String> pathList = new ArrayList();
    if (context != null) {
      pathList.add(context.getApplicationInfo().dataDir + "/");
    }
    return pathList;
  }
  
  public static boolean isExternalPath(String path)
  {
    String externalBasePath = getExternalBasePath();
    // A case-insensitive substring test, so the base path may occur anywhere in path, not only at
    // its start.
    return path.toLowerCase().contains(externalBasePath.toLowerCase());
  }
  
  public static boolean isInternalPath(Context context, String path)
  {
    String internalBasePath = getInternalBasePath(context);
    // A null context makes getInternalBasePath return null, and the toLowerCase call on it then
    // throws NullPointerException.
    return path.toLowerCase().contains(internalBasePath.toLowerCase());
  }
  
  public static boolean isExternalStorageAvailable()
  {
    return isExternalStorageAvailable(ContextManager.getContext());
  }
  
  public static boolean isExternalStorageAvailable(Context context)
  {
    if (!AndroidExternalStorage.isWritable()) {
      return false;
    }
    // On API 23 and later a denied runtime permission, reported as -1, makes storage unavailable
    // even when it is mounted writable.
    if (Build.VERSION.SDK_INT >= 23) {
      if (context.checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") == -1) {
        return false;
      }
    }
    // Creates the NPKI directory under the external root when it is missing. mkdir makes only the
    // last level of the path, and its result becomes the answer.
    File dirFile = new File(getExternalBasePath() + "NPKI");
    if (dirFile.exists()) {
      return dirFile.canWrite();
    }
    return dirFile.mkdir();
  }
  
  /**
   * Returns true only if the file exists, has a positive available size and can be read in full
   * into memory. Any exception, including one for a null path, prints a stack trace and gives
   * false, and an empty file also counts as unreadable.
   */
  public static boolean canFileRead(String filePath)
  {
    boolean isFileRead = true;
    
    DataInputStream dis = null;
    FileInputStream fis = null;
    byte[] fileData = null;
    try
    {
      if (filePath == null) {
        throw new NullPointerException("File path is null.");
      }
      File file = new File(filePath);
      if (!file.exists()) {
        throw new FileNotFoundException(filePath);
      }
      fis = new FileInputStream(filePath);
      dis = new DataInputStream(fis);
      
      int size = dis.available();
      if (size <= 0) {
        throw new Exception("Invalid file size.");
      }
      fileData = new byte[size];
      dis.readFully(fileData);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      isFileRead = false;
    }
    finally
    {
      try
      {
        if (fileData != null) {
          // The read content only serves as a probe and is zeroed before the buffer is released.
          Arrays.fill(fileData, (byte)0);
        }
        if (fis != null) {
          fis.close();
        }
        if (dis != null) {
          dis.close();
        }
      }
      catch (IOException e)
      {
        // a failure while closing does not change the result
      }
    }
    return isFileRead;
  }
}
