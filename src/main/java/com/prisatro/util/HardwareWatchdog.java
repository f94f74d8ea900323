package com.prisatro.util;

/**
 * HardwareWatchdog with kernel hosted hardware watchdog firmware
 * and kernel driver.
 *
*/
public class HardwareWatchdog 
{
  /* Load native library support. */
  static {System.loadLibrary("ATSJavaAPI");}

  public native int watchdogOpen();

  public native int hit();

  /**
   * Makes access to hardware watchdog, initializes it but does not enable.
   * Needs to be explicitly enabled (and fed) by hit().
   */
  public HardwareWatchdog()
  {
    // A non-zero status is only printed and is not kept. The object is still constructed either
    // way.
    int iStatus = watchdogOpen();

    if (iStatus == 0)
      return;
    else
    {
      System.out.println("watchdogOpen() failure errno=" + iStatus);
    }
  }
}
