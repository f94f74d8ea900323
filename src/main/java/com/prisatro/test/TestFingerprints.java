/*
 * Interactive console tester for a fingerprint reader: the one argument picks the reader type,
 * then the program initializes the reader, checks that it responds and prints its version, and it
 * stops at the first failure. A menu loop then reads commands from standard input to enroll,
 * verify, list or delete templates by badge number. Every call uses the handle returned by
 * initialization. The IntPass and BytePass holders are reused for outputs, so each output must be
 * read right after the call that fills it.
 */
package com.prisatro.test;

import com.prisatro.util.BiometricAPI;
import com.prisatro.util.BiometricAPI.BioscryptQuality_struct;
import com.prisatro.util.BiometricAPI.BytePass;
import com.prisatro.util.BiometricAPI.IntPass;
import com.prisatro.util.BiometricAPI.StringPass;
import com.prisatro.util.BiometricAPIviaJNI;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class TestFingerprints
{
	/**
	 * One shared buffered reader serves every prompt; wrapping System.in again for each read could
	 * lose lines already buffered by an earlier reader.
	 */
	private static BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));

	public static void main (String args[]) throws IOException, NumberFormatException
	{
		int rc = -2;
		// reader types: 0 = Cogent, 1 = Bioscrypt, 2 = Suprema
		int readerType = -1;

		// Only exactly one argument is accepted, matched case-insensitively; no argument, two
		// arguments or an unknown name leaves readerType at -1 and prints usage.
		if ((args.length == 1) && args[0].equalsIgnoreCase("Cogent"))
			readerType = BiometricAPI.BIOAPI_COGENT;

		else if ((args.length == 1) && args[0].equalsIgnoreCase("Bioscrypt"))
			readerType = BiometricAPI.BIOAPI_BIOSCRYPT;

		else if ((args.length == 1) && args[0].equalsIgnoreCase("Suprema"))
			readerType = BiometricAPI.BIOAPI_SUPREMA;

		if (readerType == -1)
		{
			System.out.println("Usage:\nsh test.sh TestFingerprints Cogent|Bioscrypt|Suprema");
			return;
		}

		BioscryptQuality_struct bioscryptQuality = new BioscryptQuality_struct();
		// The native library is loaded before any call on bio so that its native methods can link.
		System.loadLibrary("ATSJavaAPI");
		BiometricAPIviaJNI bio = new BiometricAPIviaJNI();

		IntPass ip = new IntPass();
		// The new handle comes back in ip.i, and the result code alone decides whether to go on.
		rc = bio.BioInitialization(ip, readerType, (byte)3);
		if (rc != BiometricAPI.BIOAPI_OK)
		{
			System.out.println("Couldn't initialize fingerprint reader err= " + bio.errString(rc));
			return;
		}

		// The handle is copied out at once because ip is reused below as the output of other
		// calls, which overwrite ip.i.
		int handle = ip.i;

		// fingerprint reader required for this test
		// make sure it is talking
		rc = bio.BioDeviceResponsive(handle);
		if (rc != BiometricAPI.BIOAPI_OK)
		{
			System.out.println("Couldn't talk to fingerprint reader");
			return;
		}

		// get version string
		StringPass sp = new StringPass();
		rc = bio.BioGetVersionString(handle, sp);
		if (rc != BiometricAPI.BIOAPI_OK)
		{
			System.out.println("Couldn't talk correctly to fingerprint reader");
			return;
		}
		else
			System.out.println("finger print reader version = " + sp.s);

		BytePass bp = new BytePass();

		// Content and quality start at zero, so the values printed after a successful enroll are
		// the ones the call leaves in the struct; content thresholds run downward (80, 60, 40) and
		// quality thresholds upward.
		if (readerType == BiometricAPI.BIOAPI_BIOSCRYPT)
		{
			bioscryptQuality = new BioscryptQuality_struct();
			bioscryptQuality.content = 0;
			bioscryptQuality.quality = 0;
			bioscryptQuality.contentThresholds = new byte[] {80, 60, 40};
			bioscryptQuality.qualityThresholds = new byte[] {40, 60, 80};
			System.out.println("Using content thresholds {" + bioscryptQuality.contentThresholds[0] + ", " + bioscryptQuality.contentThresholds[1] + ", " + bioscryptQuality.contentThresholds[2] + "}"); 
			System.out.println("Using quality thresholds {" + bioscryptQuality.qualityThresholds[0] + ", " + bioscryptQuality.qualityThresholds[1] + ", " + bioscryptQuality.qualityThresholds[2] + "}"); 
		}

		for(;;)
		{
			System.out.println("Action: 0=quit, 1=enroll, 2=verify, 3=list, 4=delete");
			String command;
			command = stdin.readLine();
			// readLine returns null at end of input; treating it as quit keeps the command.equals
			// calls below from being made on null.
			if (command == null || command.equals("0"))
			{
				System.out.println("exiting");
				break;
			}
			else if (command.equals("1"))
			{
				System.out.println("badge number?");
				command = stdin.readLine();
				int badgeNumber=0;
				int templateIndex=0;
				try
				{
					// Non-numeric text such as "12a", an empty line, or null at end of input all
					// throw NumberFormatException, and the loop goes back to the menu.
					badgeNumber = Integer.parseInt(command);
				}
				catch (Exception e)
				{
					System.out.println("bad badge number exception=" + e);
					continue;
				}

				int [] badgeNumberList = new int[1];
				badgeNumberList[0] = badgeNumber;
				byte [] indexNumberList = null;
				// The presence result for this single badge comes back in ip.i; no index list is
				// passed.
				rc = bio.BioAreTemplateIdsPresent(handle, badgeNumberList, indexNumberList, ip);
				if (rc != BiometricAPI.BIOAPI_OK)
				{
					System.out.println("error: " + bio.errString(rc) + " = BioAreTemplateIdsPresent(handle, badgeNumberList, indexNumberList, ip)");
					continue;
				}

				// When ip.i is zero, enrollment goes straight to index 0; otherwise the user picks
				// 0 or 1, and any other reply, including end of input, returns to the menu.
				if (ip.i == 0)
					System.out.println("Enroll a finger for badge number " + badgeNumber + " (primary)");
				else
				{
					System.out.println("Enroll primary=0 or secondary=1?");
					command = stdin.readLine();
					if ("0".equals(command))
						templateIndex = 0;
					else if ("1".equals(command))
						templateIndex = 1;
					else
					{
						System.out.println("Unknown index");
						continue;
					}
				}

				System.out.println("Present finger to enroll");

				// These two reader types use the BytePass overload and report a single quality
				// byte in bp.b.
				if ((readerType == BiometricAPI.BIOAPI_COGENT) ||
					(readerType == BiometricAPI.BIOAPI_SUPREMA))
				{
					rc = bio.BioEnroll(handle, badgeNumber, (byte)templateIndex, bp);
					if (rc != BiometricAPI.BIOAPI_OK)
					{
						System.out.println("error: " + bio.errString(rc) + " = bio.BioEnroll(handle, badgeNumber, (byte)index, bp)");
					}
					else
					{
						System.out.println("quality = " + bp.b);
					}
				}
				else if (readerType == BiometricAPI.BIOAPI_BIOSCRYPT)
				{
					// The remaining type enrolls through the quality struct, which holds its
					// thresholds and receives the content and quality results.
					rc = bio.BioEnroll(handle, badgeNumber, (byte)templateIndex, bioscryptQuality);
					if (rc != BiometricAPI.BIOAPI_OK)
					{
						System.out.println("error: " + bio.errString(rc) + " = bio.BioEnroll(handle, badgeNumber, (byte)index, bioscryptQuality)");
					}
					else
					{
						System.out.println("content = " + bioscryptQuality.content);
						System.out.println("quality = " + bioscryptQuality.quality);
					}
				}
			}
			else if (command.equals("2"))
			{
				System.out.println("badge number?");
				command = stdin.readLine();
				int badgeNumber=0;
				try
				{
					badgeNumber = Integer.parseInt(command);
				}
				catch (Exception e)
				{
					System.out.println("bad badge number exception=" + e);
					continue;
				}
				System.out.println("Present finger to verify");
				// The match result is carried only by rc, so it is printed through errString
				// whether or not the finger matched.
				rc = bio.BioVerify(handle, badgeNumber);
				System.out.println("Verified Badge " + badgeNumber + " result = " + bio.errString(rc));
			}

			else if (command.equals("3"))
			{
				// list all Enrolled ids
				System.out.println("Getting a list of all templates in the reader");
				// The count is fetched first to size both arrays for BioGetAllTemplateIds; a count
				// of zero skips that call.
				rc = bio.BioGetTemplateCount(handle, ip);
				if (rc != BiometricAPI.BIOAPI_OK)
					System.out.println("error: " + bio.errString(rc) + " = bio.BioGetTemplateCount(handle, ip)");
				else if (ip.i == 0)
					System.out.println("no templates found");
				else
				{
					int templateCount = ip.i;
					int [] badgeNumberList = new int [templateCount];
					byte [] indexNumberList = new byte [templateCount];

					rc = bio.BioGetAllTemplateIds(handle, badgeNumberList, indexNumberList, ip);
					if (rc != BiometricAPI.BIOAPI_OK)
					{
						System.out.println("error: " + bio.errString(rc) + " = bio.BioGetAllTemplateIds(handle, badgeNumberList, templateIndexList, ip)");
						continue;
					}
					else
						System.out.println(ip.i + " templates found:");
					// The printed rows follow templateCount from the first call, while the heading
					// shows ip.i as reported by the second call.
					for (int i = 0; i < templateCount; i++)
						System.out.println("(" + badgeNumberList[i] + ", " + indexNumberList[i] + ")");
				}
			}

			else if (command.equals("4"))
			{
				// delete the templates of one badge
				System.out.println("Enter badge number to delete:");
				command = stdin.readLine();
				int badgeNumber=0;
				try
				{
					badgeNumber = Integer.parseInt(command);
				}
				catch (Exception e)
				{
					System.out.println("bad badge number exception=" + e);
					continue;
				}

				int [] badgeNumberList = new int [1];
				badgeNumberList[0] = badgeNumber;

				// Only a badge list is passed, with no index list.
				rc = bio.BioTemplateDelete(handle, badgeNumberList, null);
				if (rc != BiometricAPI.BIOAPI_OK)
					System.out.println("error: " + bio.errString(rc) + " = bio.BioTemplateDelete(handle, ip, badgeNumberList, indexNumberList)");
			}
		}
	}
};
