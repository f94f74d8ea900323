package com.prisatro.util;

import java.io.FileOutputStream;
import java.io.PrintStream;

/**
 * Printing for debug purposes.
 *
*/
public class Dbg
{
  public static boolean outputDebugInfo = true;

  /* Private constructor to make sure that you can't make one of these... */
  private Dbg()
  {
  }

  /* Main debug print function */
  public static void w(String msg)
  {
    // w() and both forms of pst() print nothing when outputDebugInfo is false, but out() always
    // prints.
    if (! Dbg.outputDebugInfo)
      return;

    System.out.println(msg);
  }

  /**
   * Writes string to stdout.
   * Does NOT check static Dbg.outputDebugInfo to see if tracing in effect. */
  public static void out(String msg)
  {
    System.out.println(msg);
  }

  public static void pst()
  {
    if (! Dbg.outputDebugInfo)
      return;

    Thread.dumpStack();
  }

  public static void pst(Exception e)
  {
    if (! Dbg.outputDebugInfo)
      return;

    e.printStackTrace();
  }

  /**
   * This sends both stdout and stderr to one file, truncating it if it exists. If the file cannot
   * be opened, the process exits with status -1.
   */
  public static void sysToFile(String filename)
  {
    FileOutputStream fos = null;
    PrintStream ps = null;
    try
    {
      fos = new FileOutputStream(filename);
      ps = new PrintStream(fos);
    }
    catch (Exception e)
    {
      System.out.println("Dbg.sysToFile error: " + e);
      System.exit(-1);
    }

    System.setOut(ps);
    System.setErr(ps);
  }

  public static void wait(int seconds)
  {
    Object o;

    o = new Object();
    try
    {
      synchronized(o)
      {
        // seconds * 1000 is computed in int before widening to long, so it overflows above 2147483
        // seconds. wait(0) would have no timeout, so 0 returns at once.
        if (seconds != 0)
          o.wait(seconds * 1000);
      }
    }
    catch (InterruptedException e)
    {
      Thread.currentThread().interrupt();
    }
    catch (Exception e){}
  }

  /**
    * Converts the low byte of a char to a hex string (2 digits).
    *
    * @param b The char whose low byte is converted.
    * @return The hex string.
    */

  public static String toHex( char b )
  {
    byte first;
    byte second;

    char firstHex;
    char secondHex;

    // Only the low byte counts. For example, char 0x1AF gives 0xAF, so first is 10 and second is
    // 15, and the result is "af" in lower case.
    first = (byte)((b & 0xFF) / 16);
    second = (byte)((b & 0xFF) % 16);

    if( first < 10 )
      firstHex = (char)( 0x30 + first );
    else
      firstHex = (char)( 0x61 + first - 10 );

    if( second < 10 )
      secondHex = (char)( 0x30 + second );
    else
      secondHex = (char)( 0x61 + second - 10 );

    return(String.valueOf(firstHex)+String.valueOf(secondHex));

  }
}
