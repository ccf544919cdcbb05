/*
 * Returns a persistent device id kept in the app's private file store_for_udid. When that file is
 * missing or reads as null, readSharedFile looks for a file at the same relative path under
 * installed apps' data directories, and if none is found a random UUID is made. The chosen value
 * is written back to the own file, so later calls read it directly.
 */
package com.a.cheat.device;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.ixredor.sdk.utils.StorageUtils;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.UUID;

public class DeviceId
{
  private static final String TAG = DeviceId.class.getSimpleName();

  public static String getDeviceId(Context context)
  {
    File storeFile = context.getFileStreamPath("store_for_udid");
    String deviceId;
    if (storeFile.exists()) {
      deviceId = StorageUtils.readFile(storeFile);
    } else {
      deviceId = null;
    }
    if (deviceId == null)
    {
      deviceId = readSharedFile(context, "store_for_udid");
      if (deviceId == null) {
        deviceId = UUID.randomUUID().toString();
      }
      // Written back even when the value came from another app's file, so the next call takes the
      // first branch.
      StorageUtils.writeFile(context, "store_for_udid", deviceId);
    }
    return deviceId;
  }

  // Looks for the same file under the data directories of the installed apps.
  private static String readSharedFile(Context context, String fileName)
  {
    File ownFile = context.getFileStreamPath(fileName);
    File file;
    try
    {
      try
      {
        PackageManager packageManager = context.getPackageManager();
        ApplicationInfo ownInfo;
        try
        {
          ownInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
        }
        catch (PackageManager.NameNotFoundException e)
        {
          e.printStackTrace();
          ownInfo = null;
        }
        String canonicalPath = ownFile.getCanonicalPath();
        file = ownFile;
        // Example: dataDir /data/data/p and canonical path /data/data/p/files/store_for_udid give
        // /files/store_for_udid, which is tried under each app's dataDir in PackageManager's
        // order. If the canonical path does not start with dataDir, only the own file is used.
        if (ownInfo != null && canonicalPath.startsWith(ownInfo.dataDir))
        {
          String relativePath = canonicalPath.substring(ownInfo.dataDir.length());
          Iterator<ApplicationInfo> iterator = packageManager.getInstalledApplications(0).iterator();
          while (iterator.hasNext())
          {
            ApplicationInfo info = iterator.next();
            File candidate = new File(info.dataDir, relativePath);
            if (candidate.exists())
            {
              file = candidate;
              break;
            }
          }
        }
      }
      catch (IOException e)
      {
        e.printStackTrace();
        file = ownFile;
      }
    }
    catch (Throwable e)
    {
      // On any other error the own file is still read if it exists; otherwise the error propagates
      // to getDeviceId's caller.
      if (!ownFile.exists()) {
        throw e;
      }
      return StorageUtils.readFile(ownFile);
    }
    if (file.exists()) {
      return StorageUtils.readFile(file);
    }
    return null;
  }
}
