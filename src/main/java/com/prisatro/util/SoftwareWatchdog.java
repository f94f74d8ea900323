/*
 * Registers a watchdog with a daemon by writing binary commands to a named pipe. The pipe stream
 * is static and shared by every instance, while each instance gets its own six-byte tag from the
 * creation count. Callers construct one, call hit within the timeout, and call close when done;
 * finalize calls close as well.
 */
package com.prisatro.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * SoftwareWatchdog using the acetimed wdtd package.
 *
*/
public class SoftwareWatchdog 
{
  static int	watchdogsCreated = 0;
  static File	wdtd_pipe	 = null;
  static FileOutputStream wdtd	 = null;
  int		timeout;

  boolean closed = true;
  byte [] tag;

  static final int WD_REGISTER = 1;		// same as daemon's
  static final int WD_CHECKIN = 2;
  static final int WD_NEW_TIMEOUT = 4;
  static final int WD_UNREGISTER = 8;
  static final int WD_CMDBUFSIZE = 8;		// bytes (sizeof(WdtdCommand))
  static final int WD_TAGSIZE = 6;		// bytes (6 chars)
  static final int POWERD_REBOOT = 17;
  static final int POWERD_HALT = 18;
  static final int POWERD_EXECMD = 19;
  static final int POWERD_CMDSIZE = 4;
  static final int POWERD_CMDSTRSIZE = 1024;

  /* sit on top of acetimed's wdtd service using name pipes */

  public SoftwareWatchdog(int timeoutSeconds)
  {
    timeout = timeoutSeconds;
    // The timeout must be 1 to 255 because it travels in one byte. A rejected value leaves closed
    // true, so hit and close do nothing.
    if ((timeout <= 0) || (timeout >= 256) || (watchdogsCreated > 100000))
    {
      closed = true;
      return;
    }
    if (wdtd_pipe == null)
    {
      try
      {
        wdtd_pipe = new File("/var/wdtd/.wdtdfifo");
        wdtd = new FileOutputStream(wdtd_pipe);
      }
      catch (Exception e){System.out.println(
              "Couldn't connect to the wdtd daemon exception="+e);}
    }
    // If the pipe could not be opened, closed stays true.
    if (wdtd == null)
      return;

    try
    {
      // The register command is 8 + 4 + 1024 = 1036 bytes. Check-in and unregister commands use
      // only the first 8.
      byte buffer [] = new byte[WD_CMDBUFSIZE+POWERD_CMDSIZE+POWERD_CMDSTRSIZE];
      tag = new byte[WD_TAGSIZE];
      // The digits are stored least significant first, so a count of 42 gives the tag "240000".
      int val = watchdogsCreated; // distinct tags for watchdogs)
      for (int j=0; j< WD_TAGSIZE; j++)
      {
        tag[j] = (byte) ('0' + val%10);
        val = val / 10;
      }
      // Byte 0 holds the command, bytes 1 to 6 the tag and byte 7 the timeout. Byte 8 starts the
      // reboot request section.
      buffer[0] = WD_REGISTER;
      for (int j=0; j< WD_TAGSIZE; j++)
        buffer[j+1] = tag[j];
      buffer[WD_TAGSIZE+1] = (byte) (timeout%256);

      buffer[WD_TAGSIZE+2] = POWERD_REBOOT;
      for (int j= WD_TAGSIZE+3; j< buffer.length; j++)
        buffer[j] = 0;

      wdtd.write(buffer);
      wdtd.flush();
    }
    catch (Exception e){System.out.println(
            "Couldn't connect to the wdtd daemon exception="+e);return;}
    // The count rises only after a successful write, so a failed registration leaves its tag
    // number free for the next one.
    watchdogsCreated++;
    closed = false;
  }

  /* hit the watchdog */

  public void hit()
  {
    if (closed)
      return;
    try
    {
      //checkin, reboot on hung
      byte buffer [] = new byte[WD_CMDBUFSIZE];
      buffer[0] = WD_CHECKIN;
      for (int j=0; j< WD_TAGSIZE; j++)
        buffer[j+1] = tag[j];
      buffer[WD_TAGSIZE+1] = 0;
      wdtd.write(buffer);
      wdtd.flush();
      System.out.print("!");
    }
    catch (Exception e){System.out.println(
            "Couldn't write to the wdtd pipe "+wdtd+" exception="+e);}
  }

  /* close the watchdog */

  public void close()
  {
    if (closed)
      return;
    try
    {
      byte buffer [] = new byte[WD_CMDBUFSIZE];
      buffer[0] = WD_UNREGISTER;
      for (int j=0; j< WD_TAGSIZE; j++)
        buffer[j+1] = tag[j];
      buffer[WD_TAGSIZE+1] = 0;

      wdtd.write(buffer);
      wdtd.flush();
    }
    catch (Exception e){System.out.println(
            "Couldn't write to the wdtd pipe "+wdtd+" exception="+e);}
    // closed is set even when the write failed, so later hit and close calls do nothing.
    closed = true;
  }

  /* unregister this watchdog; the pipe is shared by all instances and stays open */

  protected void finalize() throws java.io.IOException
  {
    close();
  }
}
