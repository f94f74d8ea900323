/*
 * Scripted end-to-end run against the fingerprint reader named by the first argument. It
 * initializes the reader, power-cycles it, reopens its serial port, checks that it responds,
 * deletes all templates, then enrolls badge 100 twice and verifies it. Next it enrolls badge 99
 * with a reader-sized template buffer and verifies against that buffer. Identify mode then runs
 * for 30 seconds, polling a message queue for match reports and interrupting itself at 10 and 20
 * seconds to count, enroll and pause. Finally it reads badge 100's templates back, deletes
 * everything, writes those templates back and verifies again. Apart from the responsiveness check,
 * failures are printed and the run carries on.
 */
package com.prisatro.test;

import com.prisatro.util.BiometricAPI;
import com.prisatro.util.BiometricAPI.BioDiagnostics_struct;
import com.prisatro.util.BiometricAPI.BioVerificationReport_struct;
import com.prisatro.util.BiometricAPI.BytePass;
import com.prisatro.util.BiometricAPI.IntPass;
import com.prisatro.util.BiometricAPIviaJNI;
import com.prisatro.util.Dbg;
import com.prisatro.util.MQ;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

// test java functions using calls to JNI which use calls to C API Library

public class TestJavaAPILumidigm
{
	private static BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));

	public static void main (String args[]) throws IOException, NumberFormatException
	{
		int rc = -2;
		// reader types: 0 = Cogent, 1 = Bioscrypt, 2 = Suprema, 3 = Lumidigm
		int readerType = -1;

		// Using >= 1 lets extra arguments follow the reader name.
		if ((args.length >= 1) && args[0].equalsIgnoreCase("Cogent"))
			readerType = BiometricAPI.BIOAPI_COGENT;

		else if ((args.length >= 1) && args[0].equalsIgnoreCase("Bioscrypt"))
			readerType = BiometricAPI.BIOAPI_BIOSCRYPT;

		else if ((args.length >= 1) && args[0].equalsIgnoreCase("Suprema"))
			readerType = BiometricAPI.BIOAPI_SUPREMA;

		else if ((args.length >= 1) && args[0].equalsIgnoreCase("Lumidigm"))
			readerType = BiometricAPI.BIOAPI_LUMIDIGM;

		// With exactly three arguments, the second must be "Flash" in any case or usage is
		// printed; with two or four arguments the second argument is not checked.
		if ((readerType == -1) ||
			((args.length == 3) && !args[1].equalsIgnoreCase("Flash")))
		{
			System.out.println("args length: " + args.length);
			System.out.println("Usage:\nsh test.sh TestJavaAPILumidigm Cogent|Suprema|Lumidigm");
			return;
		}

		// The native library must be loaded before the first call on bio.
		System.loadLibrary("ATSJavaAPI");
		BiometricAPIviaJNI bio = new BiometricAPIviaJNI();


		IntPass ip = new IntPass();

	    // The result is printed but not checked; the handle is taken from ip.i either way.
	    rc = bio.BioInitialization(ip, readerType, (byte)3);
		System.out.println(bio.errString(rc) + " = BioInitialization(ip, " + readerType + ", (byte)3)");

		int handle = ip.i;
		System.out.println("handle=" + handle);

		// Power is turned off, then on, then the serial port is reopened at 115200, with pauses
		// between the steps, all before the responsiveness check; judging by the "Waiting 5
		// seconds" message printed with wait(5), wait takes seconds.
		System.out.println(bio.errString(bio.BioPowerOff(handle)) + " = bio.BioPowerOff(handle)");
		bio.wait(1);
		System.out.println(bio.errString(bio.BioPowerOn(handle)) + " = bio.BioPowerOn(handle)");
		bio.wait(2);
		System.out.println(bio.errString(bio.BioInitComPort(handle, 115200)) + " = bio.BioInitComPort(handle, 115200)");

		// fingerprint reader required for this test
		// make sure it is talking
		rc = bio.BioDeviceResponsive(handle);
		System.out.println(bio.errString(rc) + " = bio.BioDeviceResponsive(handle)");
		if (rc != BiometricAPI.BIOAPI_OK)
		{
			System.out.println("Couldn't talk to fingerprint reader");
			return;
		}
		System.out.println("\n\nBiometric Reader Initialized and Is Responsive...");

		int numTemplate = ip.i;
		int [] badgeNumberList = new int[numTemplate];
		byte [] indexNumberList = new byte[numTemplate];
		// The diag struct is filled later, during the identify-mode pause.
		BioDiagnostics_struct diag = new BioDiagnostics_struct();

		// -----------------------------------------------------------------------------------
		// test 3
		// -----------------------------------------------------------------------------------

		System.out.println("\nTest 3: Deleting all templates");
		// Passing null for both lists is the call this test labels as deleting all templates, so
		// the enrolls below start from an empty reader.
		rc = bio.BioTemplateDelete(handle, null, null);
		System.out.println(bio.errString(rc) + "= bio.BioTemplateDelete(handle, null, null)");

		rc = bio.BioGetTemplateLimit(handle, ip);
		System.out.println(bio.errString(rc) + "= bio.BioGetTemplateLimit(handle, ip)");
		System.out.println("limit = " + ip.i);

		System.out.println("\nStaring Enroll / Verify Process...");
		System.out.println("We are going to enroll 1 users, 2 templates each...");
		System.out.println("Waiting 5 seconds");
		bio.wait(5);
		BytePass bp = new BytePass();
		System.out.println();
		// The loop runs once, for user 100 only; raising the bound to 101 would also enroll badge
		// 101 at indexes 0 and 1.
		for (int user = 100; user <= 100; user ++)
		{
			System.out.println("\nUser " + user);
			System.out.println("Present finger for enroll template 1");
			System.out.println();
			rc = bio.BioEnroll(handle, user, (byte)0, bp);
			System.out.println(bio.errString(rc) + " = bio.BioEnroll(handle, " + user + ", (byte)0, bp)");
			// bp is reused, so if the enroll failed the printed quality can be a leftover value.
			System.out.println("quality = " + bp.b);
			System.out.println("remove finger");

			System.out.println("Present finger for enroll template 2");
			System.out.println();
			rc = bio.BioEnroll(handle, user, (byte)1, bp);
			System.out.println(bio.errString(rc) + " = bio.BioEnroll(handle, " + user + ", (byte)1, bp)");
			System.out.println("quality = " + bp.b);
			System.out.println("remove finger");
			bio.wait(2);
		}
		System.out.println("Getting a list of all templates in the reader");
		// The count sizes the arrays that BioGetAllTemplateIds fills, and the print loop uses that
		// count.
		rc = bio.BioGetTemplateCount(handle, ip);
		System.out.println(bio.errString(rc) + "= bio.BioGetTemplateCount(handle, ip)");
		int enrolledCount = ip.i;
		int [] enrolledBadgeNumbers = new int[enrolledCount];
		byte [] enrolledIndexNumbers = new byte[enrolledCount];

		rc = bio.BioGetAllTemplateIds(handle, enrolledBadgeNumbers, enrolledIndexNumbers, ip);
		System.out.println(bio.errString(rc) + "= bio.BioGetAllTemplateIds(handle, badgeNumberList, templateIndexList, ip)");
		System.out.println(ip.i + " templates found");
		for (int i = 0; i < enrolledCount; i++)
			System.out.println("(" + enrolledBadgeNumbers[i] + ", " + enrolledIndexNumbers[i] + ")");

		rc = bio.BioGetTemplateLimit(handle, ip);
		System.out.println(bio.errString(rc) + "= bio.BioGetTemplateLimit(handle, ip)");
		// The same limit call is labeled here as the number of templates left, now measured after
		// the enrolls.
		System.out.println("Template limit (num left)= " + ip.i);

		System.out.println("present user 100 finger for verify");
		rc = bio.BioVerify(handle, 100);
		System.out.println(bio.errString(rc) + " = bio.BioVerify(handle, 100)");
		System.out.println();

		System.out.println("present user 100 other finger for verify");
		rc = bio.BioVerify(handle, 100);
		System.out.println(bio.errString(rc) + " = bio.BioVerify(handle, 100)");
		System.out.println();

		// start VerifyTemplates; template size depends on the reader type
		byte [] template = new byte[0];

		if (readerType == BiometricAPI.BIOAPI_COGENT)
			template = new byte[BiometricAPI.COGENT_TEMPLATE_SIZE];

		else if (readerType == BiometricAPI.BIOAPI_SUPREMA)
			template = new byte[BiometricAPI.SUPREMA_TEMPLATE_SIZE];

		else if (readerType == BiometricAPI.BIOAPI_LUMIDIGM)
			template = new byte[BiometricAPI.LUMIDIGM_TEMPLATE_SIZE];

		if ((readerType == BiometricAPI.BIOAPI_COGENT) ||
			(readerType == BiometricAPI.BIOAPI_SUPREMA) ||
			(readerType == BiometricAPI.BIOAPI_LUMIDIGM))
		{
			System.out.println("Present Different Finger for BioEnrollTemplate Test:");
			// Badge 99 at index 0 goes through the template-buffer call, and the same buffer is
			// handed to BioVerifyTemplate below.
			rc = bio.BioEnrollTemplate(handle, 99, (byte)0, bp, template);
			System.out.println(bio.errString(rc) + " = bio.BioEnrollTemplate(handle, 99, (byte)0, bp, template)");
		}

		System.out.println("Now Present same finger for VerifyTemplate Test:");
		bio.wait(2);
		System.out.println("present badge 99 finger for verify");
		rc = bio.BioVerifyTemplate(handle, 99, template);
		System.out.println(bio.errString(rc) + " = bio.BioVerifyTemplate(handle, 99, template)");
		System.out.println();
		// The score for badge 99 comes back in bp.b.
		rc = bio.BioGetVerifyScore(handle, 99, bp);
		System.out.println(bio.errString(rc) + " = bio.BioGetVerifyScore(handle, 99, bp)");
		System.out.println("score = " + bp.b);

		// Test Identification Mode
		String mqName = "/BiometricAPIviaJNI.mq";
		rc = bio.BioSetModeIdentify(handle, mqName);
		System.out.println(bio.errString(rc) + "= bio.BioSetModeIdentify(handle, " + mqName + ")");
		// Queue reading starts only if the reader accepted identify mode with this queue name.
		if (rc == BiometricAPI.BIOAPI_OK)
		{
			MQ mq = new MQ();
			// -1 marks the queue as not opened, so the finally block closes only a descriptor that
			// mq_open actually returned.
			int qdesc = -1;
			try
			{
				int flags;
				System.out.println("All identifications in the next 30 seconds will be reported");
				BioVerificationReport_struct report = new BioVerificationReport_struct();
				// now is updated at the end of each pass, so the 10-second and 20-second actions
				// fire on the first pass past each mark, and the loop ends once 30000 ms have
				// passed.
				long start = System.currentTimeMillis();
				long now = start;
				boolean gotCount = false, paused = false;
				byte[] data;
				int msgLen;

				// non-blocking read: EAGAIN means no message is waiting yet
				flags = mq.O_RDONLY | mq.O_NONBLOCK;
				qdesc = mq.mq_open(mqName, flags);
				if (qdesc == -1)
					throw new Exception("mq_open failure errno = " + mq.errno);

				// The queue attributes give mq_msgsize, which sizes the receive buffer below.
				MQ.mq_attr_struct attr = mq.new mq_attr_struct();
				rc = mq.mq_getattr(qdesc, attr);
				if (rc != 0)
					throw new Exception("mq_getattr failure errno = " + mq.errno);
				do
				{
					// test interrupting identification mode to get a count
					if (!gotCount && (now - start) > 10000)
					{
						System.out.println("Interrupting identify mode to get a count");
						rc = bio.BioGetTemplateCount(handle, ip);
						System.out.println(bio.errString(rc) + "= bio.BioGetTemplateCount(handle, ip)");
						System.out.println(ip.i + " templates left in the device");
						gotCount = true;
						System.out.println("\nUser 200");
						System.out.println("Present finger for enroll template 1");
						System.out.println();
						rc = bio.BioEnroll(handle, 200, (byte)0, bp);
						System.out.println(bio.errString(rc) + " = bio.BioEnroll(handle, 200, (byte)0, bp)");
						System.out.println("quality = " + bp.b);
						System.out.println("remove finger");

						System.out.println("Present finger for enroll template 2");
						System.out.println();
						rc = bio.BioEnroll(handle, 200, (byte)1, bp);
						System.out.println(bio.errString(rc) + " = bio.BioEnroll(handle, 200, (byte)1, bp)");
						System.out.println("quality = " + bp.b);
						System.out.println("remove finger");
						bio.wait(2);

					}
					// test pausing identification mode
					if (!paused && (now - start) > 20000)
					{
						System.out.println("Pausing identification mode for 5 seconds");
						rc = bio.BioSetModeVerify(handle);
						System.out.println(bio.errString(rc) + "= bio.BioSetVerifyMode(handle)");
						rc = bio.BioDiagnostics(handle, diag);
						System.out.println(bio.errString(rc) + "= bio.bio.BioDiagnostics(handle, diag)");
						System.out.println("diag.badEnrolls=" + diag.badEnrolls + " .validEnrolls=" + diag.validEnrolls);
						System.out.println("    .badReads=" + diag.badReads + " .validReads=" + diag.validReads);
						System.out.println("    .powerCycleCount=" + diag.powerCycleCount + " .powerCycleTime=" + diag.powerCycleTime);
						System.out.println("Getting a list of all templates in the reader");
						rc = bio.BioGetTemplateCount(handle, ip);
						System.out.println(bio.errString(rc) + "= bio.BioGetTemplateCount(handle, ip)");
						int pausedCount = ip.i;
						int [] pausedBadgeNumbers = new int[pausedCount];
						byte [] pausedIndexNumbers = new byte[pausedCount];

						rc = bio.BioGetAllTemplateIds(handle, pausedBadgeNumbers, pausedIndexNumbers, ip);
						System.out.println(bio.errString(rc) + "= bio.BioGetAllTemplateIds(handle, badgeNumberList, templateIndexList, ip)");
						System.out.println(ip.i + " templates found");
						for (int i = 0; i < pausedCount; i++)
							System.out.println("(" + pausedBadgeNumbers[i] + ", " + pausedIndexNumbers[i] + ")");
						bio.wait(5);
						System.out.println("Resuming identification mode");
						rc = bio.BioSetModeIdentify(handle, mqName);
						System.out.println(bio.errString(rc) + "= bio.BioSetModeIdentify(handle, " + mqName + ")");
						paused = true;
					}
					// allocate a message buffer
					data = new byte[(int)(attr.mq_msgsize)];
					// errno is cleared so that a value left by an earlier call is not taken as the
					// result of this receive.
					mq.errno = 0;
					msgLen = mq.mq_receive(qdesc, data);
					// Any error other than EAGAIN goes to the catch block; EAGAIN means no message
					// is waiting yet, and the loop sleeps 100 ms before polling again.
					if ((mq.errno != 0) && (mq.errno != mq.EAGAIN))
						throw new Exception("mq_receive failure errno = " + mq.errno);

					if (mq.errno != mq.EAGAIN)
					{
						// A message is a score byte, an index byte and a zero-terminated ASCII
						// badge, so three bytes is the minimum; for example score 80, index 1 and
						// badge "42" arrive as [80, 1, '4', '2', 0] with msgLen 5.
						if (msgLen < 3)
							throw new Exception("invalid message (len = " + msgLen + ")");

						if (data[msgLen - 1] != 0)
							throw new Exception("badge number string in message not terminated");

						report.score = data[0];
						report.index = data[1];
						int n = -1;
						// This copies the badge up to the first zero and records its offset in n;
						// because the last byte was checked to be zero, n is always set, and for
						// the example above n is 2.
						for (int i=0; i < (msgLen - 2); i++)
						{
							report.badge[i] = data[2 + i];
							if (data[2 + i] == 0)
							{
								n = i;
								break;
							}
						}
						System.out.println();
						String badgeNumberString = new String(report.badge, 0, n, "US-ASCII");
						System.out.println("badgeNumberString = " + badgeNumberString + " len = " + badgeNumberString.length());
						int badge = 0;
						// An empty badge, meaning a zero at data[2], is reported as a failed
						// identification, and the index byte is printed as its code.
						if (badgeNumberString.equals(""))
							System.out.print("Saw failed identification attempt (code " + report.index + ")");
						else
						{
							badge = Integer.parseInt(badgeNumberString);
							System.out.print("saw badge " + badge + " index " + report.index + " score " + report.score);
						}
						// Elapsed time is printed as seconds.milliseconds, for example 12345 ms
						// becomes "12.345"; now dates from the end of the previous pass.
						System.out.println(" after " + (((now - start) /1000)) + "." + String.format("%03d", (now - start) %1000) + " seconds");
					}
					else
						bio.waitMilli(100);

					now = System.currentTimeMillis();

				}  while (((now-start) < 30000));
			}
			catch (Exception e)
			{
				// Any exception, including a badge string that parseInt rejects, ends the identify
				// window early.
				System.out.println("Exception " + e + " encountered trying to use Identify mode");
				e.printStackTrace();
			}
			finally
			{
				// leave identify mode and release the queue, after the 30 seconds or an exception alike
				System.out.println("Exiting identification mode");
				// Passing null leaves identify mode; the queue is then closed if it was opened and
				// unlinked by name.
				rc = bio.BioSetModeIdentify(handle, null);
				System.out.println(bio.errString(rc) + "= bio.BioSetModeIdentify(handle, null)");
				if (qdesc != -1)
					mq.mq_close(qdesc);
				mq.mq_unlink(mqName);
			}
		}


		// reset to verify mode
		rc = bio.BioSetModeVerify(handle);
		System.out.println(bio.errString(rc) + "= bio.BioSetVerifyMode(handle)");
		System.out.println("present user 100 finger for verify");
		rc = bio.BioVerify(handle, 100);
		System.out.println(bio.errString(rc) + " = bio.BioVerify(handle, 100)");
		System.out.println();

		// attempt to get templates
		System.out.println("Getting templates (100,0) and (100, 1)");
		// The lists are rebuilt to ask for badge 100 at indexes 0 and 1.
		badgeNumberList = new int[] {100, 100};
		indexNumberList = new byte[] {0, 1};
		// Reader types not listed below keep a zero-length outer array.
		byte [][] templateList = new byte[0][];

		if (readerType == BiometricAPI.BIOAPI_COGENT)
			templateList = new byte[2][BiometricAPI.COGENT_TEMPLATE_SIZE];
		else if (readerType == BiometricAPI.BIOAPI_SUPREMA)
			templateList = new byte[2][BiometricAPI.SUPREMA_TEMPLATE_SIZE];
		else if (readerType == BiometricAPI.BIOAPI_LUMIDIGM)
			templateList = new byte[2][BiometricAPI.LUMIDIGM_TEMPLATE_SIZE];

		rc = bio.BioGetTemplates(handle, badgeNumberList, indexNumberList, templateList);
		System.out.println(bio.errString(rc) +  "= bio.BioGetTemplates(handle, badgeNumberList, templateIndexList, bioTemplateList)");

		if (rc == BiometricAPI.BIOAPI_OK)
		{
			// The first 32 bytes of each template are dumped as two 16-byte rows, offsets 0..15
			// and 16..31, so each template must hold at least 32 bytes.
			int len = 16;
			for (int i = 0; i < 2; i++)
			{
				// An entry found null is reported as not found instead of being dumped.
				if (templateList[i] == null)
					System.out.println("template (" + badgeNumberList[i] + ", " + indexNumberList[i] + ") not found");
				else
				{
					for (int j = 0; j < 2; j++)
					{
						System.out.print("template(" + badgeNumberList[i] + ", " + indexNumberList[i] + ")[" + Dbg.toHex((char)(j * 16)) + ".." + Dbg.toHex((char)(j * 16 + 15)) + "] = ");
						for (int k = 0; k < len; k++)
							System.out.print(Dbg.toHex((char)(templateList[i][j*16+k])) + " ");
						System.out.println();
					}
				}
			}
		}

		System.out.println("\nDeleting all templates");
		rc = bio.BioTemplateDelete(handle, null, null);
		System.out.println(bio.errString(rc) + "= bio.BioTemplateDelete(handle, null, null)");

		System.out.println("\nPutting Template on the device");
		// The templates read earlier are written back into the emptied reader, so the verify below
		// checks the restored templates; templateList is passed even when BioGetTemplates failed.
		rc = bio.BioPutTemplates(handle, templateList);
		System.out.println(bio.errString(rc) + "= bio.BioPutTemplates(handle, templateList)");

		System.out.println("\nDoing a verify Against template on device");
		rc = bio.BioSetModeVerify(handle);
		System.out.println(bio.errString(rc) + "= bio.BioSetVerifyMode(handle)");
		System.out.println("present user 100 finger for verify");
		rc = bio.BioVerify(handle, 100);
		System.out.println(bio.errString(rc) + " = bio.BioVerify(handle, 100)");
		System.out.println();
	}
};
