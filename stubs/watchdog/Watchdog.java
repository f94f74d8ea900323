/*
 * Watchdog.java - STAND-IN for the kernel watchdog device, /dev/watchdog, which these machines
 * lack. Start it as root before the programs that use HardwareWatchdog:
 *     java stubs/watchdog/Watchdog.java [SECONDS]
 *
 * Where no /dev/watchdog exists it makes a FIFO there (and removes it when stopped), prints each
 * keep-alive written to it, and reports when none came within SECONDS (60 when not given), where
 * the real watchdog would reset the machine. Like the real one, it starts timing when first opened.
 */
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;

public class Watchdog
{
  static long timeout;
  static long deadline = Long.MAX_VALUE;

  public static void main(String[] args) throws Exception
  {
    Path device = Path.of("/dev/watchdog");
    timeout = (args.length > 0 ? Integer.parseInt(args[0]) : 60) * 1000L;
    if (Files.exists(device, LinkOption.NOFOLLOW_LINKS))
    {
      System.out.println("watchdog: " + device + " exists already; nothing made");
      return;
    }
    if (new ProcessBuilder("mkfifo", device.toString()).inheritIO().start().waitFor() != 0)
      throw new IllegalStateException("cannot make " + device);
    Runtime.getRuntime().addShutdownHook(new Thread(() -> device.toFile().delete()));
    Thread checker = new Thread(Watchdog::check);
    checker.setDaemon(true);
    checker.start();
    System.out.println("watchdog: reading " + device + ", timeout " + timeout / 1000 + " s");
    for (;;)
    {
      try (InputStream in = new FileInputStream(device.toFile()))
      {
        System.out.println("watchdog: opened");
        keepAlive();
        for (int b; (b = in.read()) != -1; )
        {
          System.out.println("watchdog: keep-alive");
          keepAlive();
        }
        System.out.println("watchdog: closed, still running");
      }
    }
  }

  static synchronized void keepAlive()
  {
    deadline = System.currentTimeMillis() + timeout;
  }

  static void check()
  {
    for (;;)
    {
      synchronized (Watchdog.class)
      {
        if (deadline < System.currentTimeMillis())
        {
          System.out.println("watchdog: no keep-alive for " + timeout / 1000 + " s: the real watchdog would reset the machine now");
          deadline = Long.MAX_VALUE;
        }
      }
      try { Thread.sleep(200); } catch (InterruptedException e) { return; }
    }
  }
}
