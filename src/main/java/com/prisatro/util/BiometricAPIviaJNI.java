package com.prisatro.util;

import java.io.IOException;

/***************************************************************************
 * BiometricAPIviaJNI - implementation of BiometricAPI using JNI.
 * 
 ***************************************************************************/
public class BiometricAPIviaJNI implements BiometricAPI 
{
    /* Native method prototypes - load native library support */

    static 
	{
	      // This runs once, when the class is first loaded. If the native library cannot be found,
	      // the class fails to initialize with UnsatisfiedLinkError. HardwareWatchdog loads the
	      // same library, and a second load in the same class loader has no further effect.
	      System.loadLibrary("ATSJavaAPI");
    }

   /***************************************************************************
   * Native methods...
   ***************************************************************************/

   /***************************************************************************
   * Open/Close methods....
   ***************************************************************************/
   public native int BioInitialization(IntPass hDevice, int deviceType, byte flags);

   public native int BioInitComPort(int hDevice, int port);

   public native int BioPowerOn(int hDevice);

   public native int BioPowerOff(int hDevice);

   /**
    * See BiometricAPI. Discussion here because of special processing for
    * time stamp.
    * 
    * JNI code will return 12-byte (array size) of date. Convert into 
    * AccuTime compliant timestamp.
    */
   native static int BioDiagnosticsJNI(int hDevice, BioDiagnostics_struct diagnostics, byte dateBytes[] );


   /**
    * The native call writes 12 ASCII digits into dateBytes as YYMMDDhhmmss, with the year taken as
    * 2000 plus YY. This method converts them into powerCycleTime. The conversion runs whatever the
    * status is, and the status is returned unchanged.
    */
   public int BioDiagnostics(int hDevice, BioDiagnostics_struct diagnostics_struct )
   {
      int status;
      byte dateBytes[] = new byte[12];

      status = BioDiagnosticsJNI(hDevice, diagnostics_struct, dateBytes);

      /* convert into AccuTime timestamp */

      if( dateBytes[0] == 0 )
      {
       // A zero first byte means the native side wrote no date, so the timestamp is set to 0.
       diagnostics_struct.powerCycleTime = 0;
      }
      else
      {
       // Each field is two digit characters. For example, '0','9' at [2..3] give month 10*0 + 9 =
       // 9. Characters other than digits produce meaningless values.
       int y = 2000 + 10 * (dateBytes[0] - '0') + (dateBytes[1] - '0');
       int mon = 10 * (dateBytes[2] - '0') + (dateBytes[3] - '0');
       int d = 10 * (dateBytes[4] - '0') + (dateBytes[5] - '0');
       int hr = 10 * (dateBytes[6] - '0') + (dateBytes[7] - '0');
       int min = 10 * (dateBytes[8] - '0') + (dateBytes[9] - '0');
       int s = 10 * (dateBytes[10] - '0') + (dateBytes[11] - '0');
       diagnostics_struct.powerCycleTime =
          (new TimeStampGregorian(y, mon, d, hr, min, s)). timeStampGregorian();
      }
      return(status);
   }
 
   /**
    * Perform a self-test on the biometric device.
    *
    * @param hDevice the biometric device handle
    * @param result the description of what tests were performed and their results
    *
    * @return        BIOAPI_OK for success; an error number for failure
    *
    */
   public native int BioSelfTest(int hDevice, StringPass result);


   public native int BioDeviceResponsive(int hDevice);

   public native int BioGetVersionString(int hDevice, StringPass version);

   public native int BioGetDeviceSubType(int hDevice, IntPass subType);

   public native int BioFlashLoad(int hDevice, byte[] flashImage,
                                  IntPass lastUploadRecNo, IntPass percentComplete);

   /***************************************************************************
    * Biometric functions...
    ***************************************************************************/

   /**
    * See BiometricAPI.
    */
   public native int BioEnroll(int hDevice, int badgeNumber, byte finger,
                               BioscryptQuality_struct qReported);
   public native int BioEnroll(int hDevice, int badgeNumber, byte finger, BytePass quality);
   public native int BioGetEnrollQuality(int hDevice, IntPass badgeNumber,
                                         BioscryptQuality_struct qReported);
   public native int BioGetEnrollQuality(int hDevice, IntPass badgeNumber,
                                         BytePass quality);
   public native int BioEnrollTemplate(int hDevice, int badgeNumber, byte finger,
                                       BioscryptQuality_struct qReported, byte[] template);
   public native int BioEnrollTemplate(int hDevice, int badgeNumber, byte finger,
                                       BytePass quality, byte[] template);

   public native int BioVerify(int hDevice, int badgeNumber);

   public native int BioVerifyTemplate(int hDevice, int badgeNumber, byte[] template);

   public native int BioVerifyAgainstTemplates(int hDevice, byte [] [] templates);

   public native int BioGetVerifyScore(int hDevice, int index, BytePass score);

   public native int BioGetTemplates(int hDevice, int [] indexes, byte [] classes,
                                     byte [] [] templates);

   public native int BioPutTemplates(int hDevice, byte [] [] templates);

   public native int BioGetTemplateCount(int hDevice, IntPass templateCount);

   public native int BioGetTemplateLimit(int hDevice, IntPass templateLimit);

   public native int BioGetAllTemplateIds(int hDevice,
                                          int[] templateIds,
                                          byte[] templateClass,
                                          IntPass listCount);

   public native int BioAreTemplateIdsPresent(int hDevice,
                                              int[] templateIds,
                                              byte[] templateClass,
                                              IntPass listCount);

   public native int BioTemplateDelete(int hDevice,
                                       int[] templateIds,
                                       byte[] templateClass);

   public native int BioSetTemplateSecurity(int hDevice,
                                            int[] templateIds,
                                            byte[] templateClass,
                                            byte securityLevel);

   public native int BioSetModeIdentify(int hDevice, String mode);

   public native int BioSetModeVerify(int hDevice);

   public native int BioCalibrate(int hDevice);

   public native int BioThreshold(int hDevice, int threshold);

   public native int BioGetThreshold(int hDevice, IntPass threshold);

   /***************************************************************************
    * Utility methods...
    ***************************************************************************/

   public void wait(int seconds)
   {
      // This overloads Object.wait(long) rather than overriding it. An int argument selects this
      // method and a long argument selects Object.wait. seconds * 1000 is int arithmetic and
      // overflows above 2147483 seconds.
      waitMilli(seconds * 1000);
   }

   /**
    * This waits on a private object that no other thread can reach, so only the timeout, an
    * interrupt or a spurious wakeup ends the wait. An interrupt ends it with the thread's
    * interrupt status set again; other exceptions are swallowed.
    */
   public void waitMilli(int milliseconds)
   {
      Object o;

      o = new Object();
      try
      {
         // Object.wait() requires holding the monitor. Without it, IllegalMonitorStateException is
         // thrown.
         synchronized(o)
         {
            // wait(0) would have no timeout, so zero returns at once. A negative value throws
            // IllegalArgumentException, which is caught, so the call returns at once.
            if (milliseconds != 0)
               o.wait(milliseconds);
         }
      }
      catch (InterruptedException e)
      {
         Thread.currentThread().interrupt();
      }
      catch (Exception e){}
   }

   public String errString(int e)
   {
      // This is valid only for codes 0 to -22. Any other value, including a positive one, throws
      // ArrayIndexOutOfBoundsException.
      return(BioAPI_errMsgs[-e]);
   }

   public static void main(String data[]) throws IOException,
            NumberFormatException {
         // This prints usage text only.
         System.out.println("To test these API functions use:\nsh test.sh "
               + "TestJavaAPI Cogent|Bioscrypt|Suprema [flash flashFileName]\n"
               + "sh test.sh TestJavaAPILumidigm Cogent|Suprema|Lumidigm");
   }
}
