package com.prisatro.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** Both watchdogs write to FIFOs at their fixed paths, which the test makes (as root) and reads.
 *  A real /dev/watchdog is never opened. */
public class WatchdogTest
{
  final BlockingQueue<Integer> bytes = new LinkedBlockingQueue<>();

  /** Makes a FIFO where no file is, and reads it; false where that cannot be done. */
  boolean readFifo(Path fifo) throws Exception
  {
    if (Files.exists(fifo, LinkOption.NOFOLLOW_LINKS))
      return false;
    Files.createDirectories(fifo.getParent());
    if (new ProcessBuilder("mkfifo", fifo.toString()).start().waitFor() != 0)
      return false;
    fifo.toFile().deleteOnExit();
    Thread reader = new Thread(() -> {
      try (InputStream in = new FileInputStream(fifo.toFile()))
      {
        for (int b; (b = in.read()) != -1; )
          bytes.add(b);
      }
      catch (Exception e) {}
    });
    reader.setDaemon(true);
    reader.start();
    return true;
  }

  byte[] take(int n) throws InterruptedException
  {
    byte[] taken = new byte[n];
    for (int i = 0; i < n; i++)
    {
      Integer b = bytes.poll(10, TimeUnit.SECONDS);
      assertEquals(true, b != null, "only " + i + " of " + n + " bytes arrived");
      taken[i] = (byte)(int)b;
    }
    return taken;
  }

  @Test
  public void hardwareWatchdogHitWritesAKeepAlive() throws Exception
  {
    assumeTrue(readFifo(Path.of("/dev/watchdog")), "no FIFO could be made at /dev/watchdog");
    HardwareWatchdog watchdog = new HardwareWatchdog();
    assertEquals(0, watchdog.hit());
    assertEquals(1, take(1).length);
    Files.delete(Path.of("/dev/watchdog"));
  }

  @Test
  public void softwareWatchdogRegistersChecksInAndUnregisters() throws Exception
  {
    // out of 1 to 255: nothing is registered, and hit() and close() write nothing
    for (int timeout : new int[] {0, 256})
    {
      SoftwareWatchdog refused = new SoftwareWatchdog(timeout);
      refused.hit();
      refused.close();
    }
    assumeTrue(readFifo(Path.of("/var/wdtd/.wdtdfifo")), "no FIFO could be made at /var/wdtd/.wdtdfifo");

    SoftwareWatchdog watchdog = new SoftwareWatchdog(30);
    byte[] register = take(1036);
    assertArrayEquals(new byte[] {1, '0', '0', '0', '0', '0', '0', 30, 17}, Arrays.copyOf(register, 9));
    assertArrayEquals(new byte[1036 - 9], Arrays.copyOfRange(register, 9, 1036));
    watchdog.hit();
    assertArrayEquals(new byte[] {2, '0', '0', '0', '0', '0', '0', 0}, take(8));
    watchdog.close();
    assertArrayEquals(new byte[] {8, '0', '0', '0', '0', '0', '0', 0}, take(8));
    watchdog.hit();

    // the next watchdog's tag counts on, least significant digit first
    SoftwareWatchdog next = new SoftwareWatchdog(255);
    assertArrayEquals(new byte[] {1, '1', '0', '0', '0', '0', '0', (byte)255, 17}, Arrays.copyOf(take(1036), 9));

    // collecting one watchdog leaves the shared pipe open for the others
    watchdog.finalize();
    next.hit();
    assertArrayEquals(new byte[] {2, '1', '0', '0', '0', '0', '0', 0}, take(8));
    Files.delete(Path.of("/var/wdtd/.wdtdfifo"));
  }
}
