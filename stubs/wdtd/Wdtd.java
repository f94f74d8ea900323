/*
 * Wdtd.java - STAND-IN for the wdtd software watchdog daemon, which these machines lack.
 * Start it as root before the programs that use SoftwareWatchdog:  java stubs/wdtd/Wdtd.java
 *
 * It makes the FIFO /var/wdtd/.wdtdfifo (and removes it when stopped), reads the commands SoftwareWatchdog writes there
 * (register: 1036 bytes; check-in, new timeout and unregister: 8 bytes; byte 0 the command,
 * bytes 1-6 the tag, byte 7 the timeout in seconds, byte 8 of a register the action) and prints
 * each. Where the real daemon would reboot, because a registered tag's timeout passed without a
 * check-in, it prints that instead.
 */
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class Wdtd
{
  static final int WD_REGISTER = 1;
  static final int WD_CHECKIN = 2;
  static final int WD_NEW_TIMEOUT = 4;
  static final int WD_UNREGISTER = 8;
  static final int WD_CMDBUFSIZE = 8;
  static final int WD_REGISTERSIZE = 8 + 4 + 1024;

  /* tag: { timeout in ms, deadline } */
  static final Map<String, long[]> watched = new HashMap<>();

  public static void main(String[] args) throws Exception
  {
    Path fifo = Path.of("/var/wdtd/.wdtdfifo");
    Files.createDirectories(fifo.getParent());
    if (!Files.exists(fifo))
    {
      if (new ProcessBuilder("mkfifo", fifo.toString()).inheritIO().start().waitFor() != 0)
        throw new IllegalStateException("cannot make " + fifo);
      Runtime.getRuntime().addShutdownHook(new Thread(() -> fifo.toFile().delete()));
    }
    Thread checker = new Thread(Wdtd::check);
    checker.setDaemon(true);
    checker.start();
    System.out.println("wdtd: reading " + fifo);
    for (;;)
    {
      try (DataInputStream in = new DataInputStream(new FileInputStream(fifo.toFile())))
      {
        byte[] command = new byte[WD_CMDBUFSIZE];
        byte[] rest = new byte[WD_REGISTERSIZE - WD_CMDBUFSIZE];
        for (;;)
        {
          in.readFully(command);
          if (command[0] == WD_REGISTER)
            in.readFully(rest);
          handle(command, rest[0]);
        }
      }
      catch (EOFException e)
      {
        System.out.println("wdtd: the writer closed the FIFO");
      }
    }
  }

  static synchronized void handle(byte[] command, int action)
  {
    String tag = new String(command, 1, 6, StandardCharsets.US_ASCII);
    int timeout = command[7] & 0xFF;
    long now = System.currentTimeMillis();
    long[] entry = watched.get(tag);

    switch (command[0])
    {
    case WD_REGISTER:
      watched.put(tag, new long[] { timeout * 1000L, now + timeout * 1000L });
      System.out.println("wdtd: register tag " + tag + " timeout " + timeout + " s action " + action);
      break;
    case WD_CHECKIN:
      if (entry != null)
        entry[1] = now + entry[0];
      System.out.println("wdtd: check-in tag " + tag + (entry == null ? " (not registered)" : ""));
      break;
    case WD_NEW_TIMEOUT:
      if (entry != null)
        watched.put(tag, new long[] { timeout * 1000L, now + timeout * 1000L });
      System.out.println("wdtd: new timeout tag " + tag + " timeout " + timeout + " s");
      break;
    case WD_UNREGISTER:
      watched.remove(tag);
      System.out.println("wdtd: unregister tag " + tag);
      break;
    default:
      System.out.println("wdtd: unknown command " + command[0] + " tag " + tag);
    }
  }

  static void check()
  {
    for (;;)
    {
      synchronized (Wdtd.class)
      {
        long now = System.currentTimeMillis();
        for (Iterator<Map.Entry<String, long[]>> i = watched.entrySet().iterator(); i.hasNext(); )
        {
          Map.Entry<String, long[]> e = i.next();
          if (e.getValue()[1] < now)
          {
            System.out.println("wdtd: tag " + e.getKey() + " missed its " + e.getValue()[0] / 1000
                               + " s timeout: the real daemon would reboot now");
            i.remove();
          }
        }
      }
      try { Thread.sleep(200); } catch (InterruptedException e) { return; }
    }
  }
}
