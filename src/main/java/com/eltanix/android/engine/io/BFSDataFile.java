/*
 * Reads, writes and lists files under the app's private files directory, with every path argument
 * appended to that directory's absolute path by getAbsolutePathInDataDirectory. The static helpers
 * work on whole files or directories. An instance wraps one RandomAccessFile: open must run first
 * to set m_rFile, then seek, read, getData, setData, appendData, truncate and getSize act on it,
 * and close releases it, as readContentsOfFile does in that order. Failures are logged through
 * BFSDebug and come back as false, null or 0 instead of exceptions.
 */
package com.eltanix.android.engine.io;

import android.content.Context;

import com.eltanix.android.debug.BFSDebug;
import com.eltanix.android.engine.app.BFSRuntimeStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

public final class BFSDataFile
{
  //--------------------------------------------------------------------------------------------------------------------
  //Static

  private static final int READ_BUFFER_SIZE = 16 * 1024;
  /**
   * Cached absolute path of the files directory, filled on the first path lookup.
   */
  private static String m_dataLocation      = null;

  /**
   * Returns null when the file could not be opened or read, because getData catches and logs the
   * failure; close runs either way.
   */
  public static byte[] readContentsOfFile(String path)
  {
    BFSDataFile file = new BFSDataFile();
    file.open(path, "r");
    byte[] data = file.getData();
    file.close();

    return data;
  }

  public static boolean directoryExistsAtPath(String path)
  {
    File file = null;
    boolean retVal = false;

    file = new File(getAbsolutePathInDataDirectory(path));
    if(file != null)
    {
      if(file.exists()==true)
      {
        if(file.isDirectory()==true)
        {
          retVal = true;
        }
      }
    }
    return retVal;
  }

  /**
   * Succeeds when the directory already exists or mkdirs creates it with any missing parents; a
   * regular file of the same name gives a warning and false.
   */
  public static boolean createDirectoryAtPath(String path)
  {
    boolean retVal = false;
    File file = new File(getAbsolutePathInDataDirectory(path));
    
    if(file != null)
    {
      if(file.exists()==true)
      {
        //it exists, is it a dir?
        if(file.isDirectory()==true)
        {
          //Nothing to do the dir already exists.
          retVal = true;
        }
        else
        {
          BFSDebug.w("bfsplatform", "BFSDataFile.createDirectoryAtPath: Unable to create directory, a file already exists with the same name: " + path);
          retVal = false;
        }
      }
      else
      {
        //It doesn't exist so create it.
        retVal = file.mkdirs();
      }
    }

    return retVal;
  }
  
  /**
   * Recurses through subdirectories and returns full paths of regular files only, not paths
   * relative to the data directory; a missing or file-less directory gives null rather than an
   * empty array.
   */
  public static String[] getFilesInDirectoryAtPath(String path)
  {
    ArrayList<String> filelist = new ArrayList<String>();
    String[] retVal    = null;
    int numEntries     = 0;
    File   file        = null;
    
    file = new File(getAbsolutePathInDataDirectory(path));
    
    if(file.exists()==true)
    {
      listAllFiles(file, filelist);
    }
    
    numEntries = filelist.size();
    if(numEntries > 0)
    {
      retVal = new String[numEntries];
      filelist.toArray(retVal);
    }
    
    return retVal;
  }
  

  /**
   * A missing file counts as success since the goal is its absence; a directory at the path is
   * refused with false.
   */
  public static boolean deletFileAtPath(String path)
  {
    boolean retVal = false;
    File file      = null;

    file = new File(getAbsolutePathInDataDirectory(path));
    if(file != null)
    {
      if(file.exists()==false)
      {
        //Doesn't exist, but thats okay because file not existing is our final goal ;)
        retVal = true;
      }
      else if(file.exists()==true && file.isDirectory()==true)
      {
        //Thats an error because only files are deleted here, not directories.
        BFSDebug.w("bfsplatform", "BFSFiles.deletFileAtPath: Unable to delete file, the provided path is a directory: " + path);
      }
      else
      {
        retVal = file.delete();
      }
    }

    return retVal;
  }
 
  private static void listAllFiles(File dir, ArrayList<String> filelist)
  {
    File[] files = dir.listFiles();
    if (files == null)
    {
      //Not a directory or not readable.
      return;
    }
    int numFiles = files.length;
    
    for (int i = 0; i < numFiles; ++i) 
    {
      if (files[i].isDirectory()) 
      {
        listAllFiles(files[i], filelist);
      } 
      else 
      {
        filelist.add(files[i].getPath());
      }
    }
  }
  
  /**
   * Reads from the current pointer until the file's total length has been consumed or read hits
   * end of file, so getData seeks to 0 first. A 40000-byte file is read as 16384, 16384 and 7232
   * bytes. An empty file skips the body, leaves bytesRead at 0 and yields an empty array.
   */
  private static byte[] readAllOfFile(RandomAccessFile file) throws IOException
  {
    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
    byte[] buffer                      = new byte[READ_BUFFER_SIZE];
    int bytesRead = 0;
    long totalLength;
    byte[] retval = null;
    
    totalLength = file.length();
    do
    {
      if(totalLength > 0)
      {
        bytesRead = file.read(buffer);
        if(bytesRead > 0)
        {
          outputStream.write(buffer, 0, bytesRead);
          totalLength -= bytesRead;
        }
      }
    }
    while(totalLength > 0 && bytesRead != -1);
    
    retval = outputStream.toByteArray();
    
    try
    {
      outputStream.close();
    }
    catch(Exception ex)
    {
      
    }
    
    return retval;
  }
  
  //End Static
  //--------------------------------------------------------------------------------------------------------------------

  //--------------------------------------------------------------------------------------------------------------------
  //Private member data  
  private String           m_path     = null;
  /**
   * Null until open succeeds and again after close; while null, the other methods hit an exception
   * that their catch blocks log.
   */
  private RandomAccessFile m_rFile    = null;
  private String           m_mode     = "r";

  /**
   * The mode goes straight to RandomAccessFile, so it must be one it accepts, such as "r" or "rw".
   * A mode containing w creates a missing file first; otherwise the missing file is logged and the
   * RandomAccessFile constructor fails inside the try, leaving m_rFile unset.
   */
  public void open(String path, String mode)
  {
    File file = null;
    
    m_path = path;
    m_mode = mode;

    try
    {      
      file = new File(getAbsolutePathInDataDirectory(m_path));
      if(file.exists() == false)
      {
        if(m_mode.contains("w")==true)
        {
          file.createNewFile();
        }
        else
        {
          BFSDebug.w("bfsplatform", "BFSDataFile.open: Unable to open file, file not found."); 
        }
      }

      m_rFile = new RandomAccessFile(file, m_mode);
    }
    catch(Exception ex)
    {
      BFSDebug.e("bfsplatform", "BFSDataFile.open", ex);
    }
  }
  
  /**
   * After the first call m_rFile is null, so repeated calls do nothing; errors from closing are
   * ignored.
   */
  public void close()
  {
    if(m_rFile != null)
    {
      try
      {
        m_rFile.close();
      }
      catch(Exception ex)
      {
        
      }
      
      m_rFile = null;
    }
  }
  
  public boolean seek(int pos) 
  {
    boolean retVal = false;

    try
    {
      m_rFile.seek(pos);
      retVal = true;
    }
    catch(Exception ex)
    {
      BFSDebug.e("bfsplatform", "BFSDataFile.seek", ex);
    }

    return retVal;
  }
  
  /**
   * Clamps the request to the bytes left after the pointer: length 100, pointer 90 and a request
   * of 32 give a 10-byte array. At end of file the array is empty; on failure null is returned.
   */
  public byte[] read(int maxNumBytesToRead) 
  {
    byte[] retVal = null;
    long totalLength = 0;
    long currentPos = 0;
    
    try
    {
      totalLength = m_rFile.length();
      currentPos = m_rFile.getFilePointer();
      
      int max = (int)(totalLength - currentPos);
      max = Math.min(maxNumBytesToRead, max);

      retVal = new byte[max];
      m_rFile.read(retVal, 0, max);
    }
    catch(Exception ex)
    {
      BFSDebug.e("bfsplatform", "BFSDataFile.read", ex);
    }
    
    return retVal;
  }
  
  /**
   * Always returns the whole file from offset 0, whatever the pointer was, and leaves the pointer
   * after the data read.
   */
  public byte[] getData()
  {
    byte[] buffer = null;
   
    try
    {
      m_rFile.seek(0);
      buffer = readAllOfFile(m_rFile);
    }
    catch(Exception ex)
    {
      BFSDebug.e("bfsplatform", "BFSDataFile.getData", ex);
    }
    
    return buffer;         
  }
  
  public int getSize() 
  {
    int ret = 0;

    try
    {
      if(m_rFile != null)
      {
        ret = (int)m_rFile.length();
      }
    }
    catch(Exception ex)
    {
      BFSDebug.e("bfsplatform", "BFSDataFile.getSize", ex);
    }
    
    return ret;
  }
  
  /**
   * Cutting the length to zero first makes the file end exactly at data.length bytes even when the
   * old content was longer.
   */
  public void setData(byte[] data)
  {
    try
    {
      m_rFile.setLength(0);
      m_rFile.seek(0);
      m_rFile.write(data, 0, data.length);     
    }
    catch(Exception ex)
    {
      BFSDebug.e("bfsplatform", "BFSDataFile.setData", ex);
    }
  }
  
  /**
   * Seeking to the current end first places the bytes after existing content whatever the pointer
   * was.
   */
  public void appendData(byte[] data, int dataOffset, int dataLength)
  {
    try
    {
      m_rFile.seek(m_rFile.length());
      m_rFile.write(data, dataOffset, dataLength);
    }
    catch(Exception ex)
    {
      BFSDebug.e("bfsplatform", "BFSDataFile.appendData", ex);
    }
  }
  
  public void appendData(byte[] data)
  {
    appendData(data, 0, data.length);
  }
  
  public void flush()
  {
    
  }
  
  /**
   * RandomAccessFile.setLength also moves the pointer back to the new length of 0 when it lay
   * beyond it.
   */
  public void truncate()
  {
    try
    {
      m_rFile.setLength(0);
    }
    catch (Exception ex)
    {
      BFSDebug.e("bfsplatform", "BFSDataFile", ex);
    }    
  }

  /**
   * No separator is inserted, so the path must start with a slash: "/saves/a.dat" lands directly
   * under the files directory. The first call needs the Context from
   * BFSRuntimeStore.getMainApplicationInstance().
   */
  public static String getAbsolutePathInDataDirectory(final String path)
  {
    if(m_dataLocation == null)
    {
      Context context = BFSRuntimeStore.getMainApplicationInstance();
      m_dataLocation = context.getFilesDir().getAbsolutePath();
    }
    
    // add the path
    return m_dataLocation.concat(path);
  }

}
