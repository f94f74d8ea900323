/*
 * Checks three small utilities. ClockLabel's text is the current time and changes within two
 * seconds. Dbg.toHex keeps only the low byte as two lowercase digits, and Dbg.sysToFile sends both
 * standard streams into one file. The redirect test restores System.out and System.err itself, so
 * later tests still print to the console.
 */
package com.prisatro.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class ClockLabelDbgTest
{
  @Test
  public void clockLabelShowsTheTimeAndTicksEachSecond() throws Exception
  {
    System.setProperty("java.awt.headless", "true");
    ClockLabel clock = new ClockLabel();
    String first = clock.getText();
    // The label writes am and pm in lowercase followed by a space; they are raised to upper case
    // so that SimpleDateFormat's a pattern can parse them.
    Date shown = new SimpleDateFormat("MMM d, yyyy h:mm:ss a ").parse(first.replace("am ", "AM ").replace("pm ", "PM "));
    assertTrue(Math.abs(System.currentTimeMillis() - shown.getTime()) < 2000, first);
    assertTrue(first.endsWith("am ") || first.endsWith("pm "), first);
    Thread.sleep(2100);
    assertNotEquals(first, clock.getText());
  }

  @Test
  public void toHexGivesTheLowByteInTwoDigits()
  {
    // 0x1AF keeps only af, and (byte)-10 widened to char is 0xFFF6, of which only f6 remains.
    assertEquals("af", Dbg.toHex((char)0x1AF));
    assertEquals("0a", Dbg.toHex((char)10));
    assertEquals("f6", Dbg.toHex((char)(byte)-10));
  }

  @Test
  public void sysToFileSendsStdoutAndStderrToTheFile(@TempDir Path dir) throws Exception
  {
    PrintStream out = System.out, err = System.err;
    Path file = dir.resolve("log");
    try
    {
      Dbg.sysToFile(file.toString());
      Dbg.out("to out");
      System.err.println("to err");
      // Flushing before the streams are restored makes sure the text written to out has reached
      // the file.
      System.out.flush();
    }
    finally
    {
      System.setOut(out);
      System.setErr(err);
    }
    assertEquals("to out\nto err\n", Files.readString(file));
  }
}
