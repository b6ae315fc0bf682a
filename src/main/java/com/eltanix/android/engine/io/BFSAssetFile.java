/*
 * Reads a whole asset of the main application into a byte array through a growing buffer,
 * returning null on any failure.
 */
package com.eltanix.android.engine.io;

import com.eltanix.android.debug.BFSDebug;
import com.eltanix.android.engine.app.BFSRuntimeStore;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Read-only files from the application's assets.
 */
public final class BFSAssetFile
{
  /**
   * Returns null, after logging, when the asset cannot be read.
   */
  public static byte[] readContentsOfFile(String path)
  {
    byte[] retVal = null;
    InputStream inputStream = null;
    try
    {
      // Any exception here, such as a missing asset, goes to the catch and leaves retVal null.
      inputStream = BFSRuntimeStore.getMainApplicationInstance().getAssets().open(path);
      ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
      byte[] buffer = new byte[8192];
      int size;
      // read returns -1 at end of stream and, with a non-empty buffer, never 0, so this loop ends
      // only at the end.
      while ((size = inputStream.read(buffer)) > 0)
      {
        outputStream.write(buffer, 0, size);
      }
      retVal = outputStream.toByteArray();
    }
    catch (Exception ex)
    {
      BFSDebug.e("bfsplatform", "BFSAssetFile.readContentsOfFile: Unable to read asset: " + path, ex);
    }
    finally
    {
      if (inputStream != null)
      {
        try
        {
          // Close failures are ignored so they cannot replace a result already read.
          inputStream.close();
        }
        catch (Exception ex)
        {
        }
      }
    }
    return retVal;
  }
}
