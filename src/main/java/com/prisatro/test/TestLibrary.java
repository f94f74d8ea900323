/*
 * Runs each utility once by hand. It shows a ticking clock label in a window, writes and reads
 * back pairs in the device file named by the only argument, and registers with and hits the
 * software watchdog. It then hits the hardware watchdog three times. Closing the window ends the
 * program, and the final exit ends it even while the window stays open.
 */
package com.prisatro.test;

import com.prisatro.util.ClockLabel;
import com.prisatro.util.Dbg;
import com.prisatro.util.HardwareWatchdog;
import com.prisatro.util.SoftwareWatchdog;
import com.prisatro.util.TextFileDeviceIO;

import javax.swing.JFrame;

/**
 * One short example of the library: a clock in a window, a key = value device file, the wdtd
 * daemon and the kernel watchdog.
 */
public class TestLibrary
{
	public static void main(String args[])
	{
		// Exactly one argument, the device file path, is needed; anything else prints the usage
		// and returns before any window opens.
		if (args.length != 1)
		{
			System.out.println("Usage:\nsh test.sh TestLibrary deviceFileName");
			return;
		}

		JFrame frame = new JFrame("ClockLabel");
		frame.add(new ClockLabel());
		frame.setSize(320, 80);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setVisible(true);

		TextFileDeviceIO device = new TextFileDeviceIO(args[0]);
		// putValue only caches the pair, so the writeValue call below sends both pairs and its
		// printed result covers the cached rate as well.
		device.putValue("rate", "5");
		System.out.println("write = " + device.writeValue("mode", "auto"));
		System.out.println("read back: rate = " + device.readValue("rate") + ", mode = " + device.readValue("mode"));
		device.shutdown();

		// A timeout of 10 lies in the 1 to 255 range that registers with the daemon; outside that
		// range hit and close write nothing.
		SoftwareWatchdog software = new SoftwareWatchdog(10);
		for (int i = 0; i < 3; i++)
		{
			Dbg.wait(1);
			software.hit();
		}
		software.close();
		System.out.println();

		HardwareWatchdog hardware = new HardwareWatchdog();
		for (int i = 0; i < 3; i++)
		{
			Dbg.wait(1);
			System.out.println("hardware watchdog hit = " + hardware.hit());
		}
		// The explicit exit is needed because the open Swing window would otherwise keep the JVM
		// running after main returns.
		Dbg.wait(2);
		System.exit(0);
	}
}
