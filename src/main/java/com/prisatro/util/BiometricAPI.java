package com.prisatro.util;

/**
 * Methods common to all biometric devices supported.
 * 
 * Note: Some devices may not support certain features.
 */
public interface BiometricAPI 
{
   /***************************************************************************
   * Constants and class definitions
   ***************************************************************************/

   /* Error return codes */

   static final int      BIOAPI_OK = 0;             /* success! */
   /**
    * Every error code is the negative of its index in BioAPI_errMsgs, so the codes run from 0 down
    * to -22 with no gaps. A new code must take the next negative value and add its name at the
    * matching position.
    */
   static final int      BIOAPI_BUSY=-1;            /* scanner is busy */
   static final int      BIOAPI_INVALID=-2;         /* bad scanner handle */
   static final int      BIOAPI_OUT_OF_HANDLES=-3;  /* no more scanner handles */
   static final int      BIOAPI_IN_USE=-4;          /* device currently in use */
   static final int      BIOAPI_NOT_SUPPORTED=-5;   /* feature not supported */
   static final int      BIOAPI_NO_COMMUNICATIONS=-6; /* no communications */
   static final int      BIOAPI_SELF_TEST_FAILED=-7;  /* self test failed */
   static final int      BIOAPI_NOT_PRESENTED=-8;  /* scanner not presented */
   static final int      BIOAPI_ENROLL_FAILED=-9;  /* failed to enroll user */
   static final int      BIOAPI_VERIFY_FAILED=-10; /* failed to verify user */
   static final int      BIOAPI_NO_PREVIOUS_ENROLL=-11; /* no enrolled user */
   static final int      BIOAPI_NO_PREVIOUS_VERIFY=-12; /* no verified user */
   static final int      BIOAPI_FLASH_ERROR_VERSION=-13; /* Wrong vers of file */
   static final int      BIOAPI_FLASH_ERROR_TIMEOUT=-14; /* Timeout reading file */
   static final int      BIOAPI_FLASH_ERROR_BAD_REC=-15; /* Corrupt or missing record */
   static final int      BIOAPI_FLASH_LOAD_REP_REC=-16; /* Duplicate rec ignored */
   static final int      BIOAPI_FLASH_LOAD_FAILED=-17; /* Flash
load failed */
   static final int      BIOAPI_FLASH_LOAD_BAD_SEQ=-18; /* Corrupt sequence */
   static final int      BIOAPI_FLASH_ERROR_RDR_BAD_COMM =-19; /* Scanner not responding */
   static final int      BIOAPI_MESSAGE_QUEUE_PROBLEM=-20; /* API msg queue
problem */
   static final int      BIOAPI_OUT_OF_MEMORY=-21; /* Out of memory */
   /**
    * This is the lowest code. BioAPI_errMsgs holds 23 entries, one for each code from 0 to -22,
    * and errString() indexes it with the negated code.
    */
   static final int      BIOAPI_TEMPLATE_STORAGE_PROBLEM=-22; /* Out of template space */

   /**
    * Position n holds the name of code -n. For example, BIOAPI_NOT_PRESENTED (-8) sits at index 8
    * as "NOT_PRESENTED". The order must follow the constants above exactly. As an interface field
    * the array is public, static and final, but any caller can still replace its elements.
    */
   static final String[] BioAPI_errMsgs = {
         "OK",                        
         "BUSY",                      
         "INVALID",                   
         "OUT_OF_HANDLES",            
         "IN_USE",                    
         "NOT_SUPPORTED",             
         "NO_COMMUNICATIONS",         
         "SELF_TEST_FAILED",          
         "NOT_PRESENTED",           
         "ENROLL_FAILED",           
         "VERIFY_FAILED",           
         "NO_PREVIOUS_ENROLL",    
         "NO_PREVIOUS_VERIFY",    
         "FLASH_ERROR_VERSION",   
         "FLASH_ERROR_TIMEOUT",   
         "FLASH_ERROR_BAD_REC",   
         "FLASH_LOAD_REP_REC",    
         "FLASH_LOAD_FAILED",        
         "FLASH_LOAD_BAD_SEQ",       
         "FLASH_ERROR_RDR_BAD_COMM ",
         "MESSAGE_QUEUE_PROBLEM",    
         "OUT_OF_MEMORY",            
         "TEMPLATE_STORAGE_PROBLEM " 
   };

   /* Biometric device Types */

   static final int      BIOAPI_COGENT = 0;
   static final int      BIOAPI_BIOSCRYPT = 1;
   static final int      BIOAPI_SUPREMA = 2;
   static final int      BIOAPI_LUMIDIGM = 3;

   /* Verification templates used (bioapi handles this) */

   static final int      BIOAPI_ONE_TO_ONE = 0;
   /**
    * In matching mode 0 a scan is compared against one template. In mode 1 it is compared against
    * the stored set.
    */
   static final int      BIOAPI_ONE_TO_MANY = 1;

   /* Template sizes */

   static final int      COGENT_TEMPLATE_SIZE = 0x310;
   static final int      BIOSCRYPT_NUM_THRESHOLDS = 3;
   static final int      BIOSCRYPT_TEMPLATE_HEADER_SIZE = 52;
   /**
    * 0x15c is 348 bytes and 0x930 is 2352 bytes, so an identify template is much larger than a
    * verify template.
    */
   static final int      BIOSCRYPT_VERIFY_TEMPLATE_SIZE = 0x15c;
   static final int      BIOSCRYPT_IDENTIFY_TEMPLATE_SIZE = 0x930;
   /**
    * 0x188 is 392 bytes. The Cogent size above, 0x310, is 784 bytes.
    */
   static final int      SUPREMA_TEMPLATE_SIZE = 0x188;
   /**
    * 0x800 is 2048 bytes.
    */
   static final int      LUMIDIGM_TEMPLATE_SIZE = 0x800;

   /**
    * BioDiagnostics() fills this in place. A class nested in an interface is implicitly public and
    * static, so it is created with new BiometricAPI.BioDiagnostics_struct() and needs no outer
    * instance.
    */
   class BioDiagnostics_struct
   {
      public int validReads;
      public int validEnrolls;
      public int badReads;
      public int badEnrolls;

      public int powerCycleCount; 
      /**
       * This is 0 when the device reports no power-cycle date. Otherwise it holds the value
       * BiometricAPIviaJNI.BioDiagnostics() builds from the device's date digits.
       */
      public long powerCycleTime; /* timestamp */
   };

   /**
    * The two threshold arrays start as null, and nothing in this class allocates them.
    */
   class BioscryptQuality_struct
   {
      public byte quality;
      public byte content;
      public byte qualityThresholds[], contentThresholds[];
   };

   /**
    * The constructor always leaves score and index at 0 and allocates a 1000-byte badge buffer of
    * zeros.
    */
   class BioVerificationReport_struct
   {
      public byte score, index, badge[];

      public BioVerificationReport_struct()
      {
         this.score = 0;
         this.index = 0;
         this.badge = new byte[1000];
         for (int i=0; i< 1000; i++)
            this.badge[i] = 0;
      }
   };

   /**
    * These are out-parameter holders. Java passes arguments by value, so a method that returns a
    * status code can only hand back a second value by setting a field of an object the caller
    * passed in. Read s, i or b after the call returns. The default constructors give null, 0 and
    * 0.
    */
   public class StringPass {
      public StringPass() { s = null; }

      public StringPass(String s) { this.s = s; }

      public String s;
   };

   public class IntPass {
      public IntPass() { i = 0; }

      public IntPass(int i) { this.i = i; }

      public int i;
   };

   /**
    * b is a signed byte, so a device value above 127 reads as negative. For example, 200 reads as
    * -56. Mask with 0xFF to get 0 to 255.
    */
   public class BytePass {
      public BytePass() { b = 0; }

      public BytePass(byte b) { this.b = b; }

      public byte b;
   };
  
   /***************************************************************************
   * Utility methods...
   ***************************************************************************/

   /**
    * High resolution sleep for the number of seconds specified.
    *
    * @param seconds  sleep for this duration
    */
   void wait(int seconds);

   /**
    * High resolution sleep for the number of milliseconds specified.
    *
    * @param milliseconds  sleep for this duration
    */
   void waitMilli(int milliseconds);

   /* Methods... */
   
   /***************************************************************************
   * Open/Close methods....
   ***************************************************************************/

   /**
    * Open a connection to an instance of a biometric device.
    *
    * @param hDevice     the biometric device handle
    * @param deviceType  one of: BIOAPI_COGENT, BIOAPI_BIOSCRYPT, BIOAPI_SUPREMA,
    *                    or BIOAPI_LUMIDIGM
    * @param flags       the device initialization flags
    *
    * @return            BIOAPI_OK for success; an error number for failure
    */
   int BioInitialization(IntPass hDevice, int deviceType, byte flags);

   /**
    * Initialize the com port number for the
    * biometric device. This command makes sure that the scanner we
    * open has this device file name and ensures that any
    * applications that open this scanner use the device falid as well.
    *
    * @param hDevice     the biometric device handle
    * @param port        the device port number
    *
    * @return            BIOAPI_OK for success; an error number for failure
    */
   int BioInitComPort(int hDevice, int port);

   /**
    * Power on the biometric device.
    *
    * @param hDevice  the biometric device handle
    *
    * @return         BIOAPI_OK for success; an error number for failure
    */
   int BioPowerOn(int hDevice);

   /**
    * Power off the biometric device.
    *
    * @param hDevice  the biometric device handle
    *
    * @return         BIOAPI_OK for success; an error number for failure
    */
   int BioPowerOff(int hDevice);

   /**
    * Read the biometric device diagnostic counts.
    *
    * @param hDevice      the biometric device handle
    * @param diagnostics  the diagnostic statistics struct
    *
    * @return             BIOAPI_OK for success; an error number for failure
    */
   int BioDiagnostics(int hDevice, BioDiagnostics_struct diagnostics);


   /**
    * Perform a self-test on the biometric device.
    *
    * @param hDevice the biometric device handle
    * @param result the description of what tests were performed and their results
    *
    * @return        BIOAPI_OK for success; an error number for failure
    *
    */
   int BioSelfTest(int hDevice, StringPass result);


   /**
    * Check to see if the biometric device is responding.
    *
    * @param hDevice  the biometric device handle
    *
    * @return         BIOAPI_OK for success; an error number for failure
    */
   int BioDeviceResponsive(int hDevice);

   /**
    * Get the version string of the biometric device.
    *
    * @param hDevice  the biometric device handle
    * @param version  the version string
    *
    * @return         BIOAPI_OK for success; an error number for failure
    */
   int BioGetVersionString(int hDevice, StringPass version);

   /**
    * Get the device type of the biometric device.
    * 
    * This value will vary for different versions of the same device.
    *
    * @param hDevice  the biometric device handle
    * @param subtype  the device type number
    *
    * @return         BIOAPI_OK for success; an error number for failure
    */
   int BioGetDeviceSubType(int hDevice, IntPass subtype);

   /**
    * Update the flash file on the biometric device.
    *
    * @param hDevice  the biometric device handle
    * @param flashImage the S19 flash image
    * @param lastUploadRecNo S-record number that should be written next
    * @param percentComplete approximate percentage of file uploaded
    *
    * @return        BIOAPI_OK for success; an error number for failure
    */
   public int BioFlashLoad(int hDevice, byte[] flashImage,
                           IntPass lastUploadRecNo, IntPass percentComplete);

   /***************************************************************************
   * Biometric functions...
   ***************************************************************************/

   /**
    * Interactive enroll the user.
    *
    * @param hDevice    the biometric device handle
    * @param badgeNumber the user's badge number
    * @param finger     the finger number (optional)
    * @param qReported  the quality struct returned from enroll attempt
    *
    * @return           BIOAPI_OK (or 1 more enrolls needed) for success;
    *                   an error number for failure
    */
   public int BioEnroll(int hDevice, int badgeNumber, byte finger,
                        BioscryptQuality_struct qReported);
   /**
    * This form reports a single quality byte instead of the quality and content pair of
    * BioscryptQuality_struct. It is otherwise the same call as the one above.
    */
   public int BioEnroll(int hDevice, int badgeNumber, byte finger,
                        BytePass quality);

   /**
    * Obtain the quality from the last enroll attempt.
    *
    * @param hDevice      the biometric device handle
    * @param badgeNumber  the badge number of the last enroll attempt
    * @param qReported    the quality struct returned from enroll attempt
    *
    * @return           BIOAPI_OK (or 1 more enrolls needed) for success;
    *                   an error number for failure
    */
   public int BioGetEnrollQuality(int hDevice, IntPass badgeNumber,
                                  BioscryptQuality_struct qReported);

   /**
    * This follows the same pairing as BioEnroll: this form returns only the quality byte.
    */
   public int BioGetEnrollQuality(int hDevice, IntPass badgeNumber,
                                  BytePass quality);

   /**
    * Interactive enroll the user, returning a template.
    *
    * @param hDevice    the biometric device handle
    * @param badgeNumber the user's badge number
    * @param finger     the finger number (optional)
    * @param qReported  the quality struct returned from enroll attempt
    * @param template   the returned user biometric template
    * 
    * @return           BIOAPI_OK (or 1 more enrolls needed) for success;
    *                   an error number for failure
    */
   public int BioEnrollTemplate(int hDevice, int badgeNumber, byte finger,
                                BioscryptQuality_struct qReported, byte[] template);

   /**
    * The template array must be allocated by the caller before the call, because the callee can
    * fill an array argument but cannot replace it. The size constants above give the byte counts
    * per device.
    */
   public int BioEnrollTemplate(int hDevice, int badgeNumber, byte finger,
                                BytePass quality, byte[] template);

   /**
    * Interactive verify the user.
    *
    * @param hDevice          the biometric device handle
    * @param badgeNumber      the user's badge number
    *
    * @return         BIOAPI_OK for success; an error number for failure
    */
   public int BioVerify(int hDevice, int badgeNumber);

   /**
    * Interactive verify the user against one template.
    *
    * @param hDevice   the biometric device handle
    * @param badgeNumber the user's badge number
    * @param template  the user biometric template to check against
    *
    * @return     BIOAPI_OK for success; an error number for failure
    */
   public int BioVerifyTemplate(int hDevice, int badgeNumber, byte[] template);


   /**
    * Interactive verify the user against an array of templates.
    *
    * @param hDevice   the biometric device handle
    * @param templates the user biometric templates to check against
    *
    * @return     BIOAPI_OK for success; an error number for failure
    */
   public int BioVerifyAgainstTemplates(int hDevice, byte [][] templates);


   /**
    * Interactive verify scores of users against an array of templates.
    *
    * @param hDevice   the biometric device handle
    * @param index     -1 for report or int to check
    * @param score     score of matched user found
    *
    * @return     BIOAPI_OK for success; an error number for failure
    */
   public int BioGetVerifyScore(int hDevice, int index, BytePass score);

   /**
    * Get template bytes from biometric device
    *
    * @param indexes  the user array of indexes to get; NULL default == all (BioDirectoryIndex order)
    * @param classes  the user array of return template classes (owner/manager/duress, etc.)
    * @param templates  read into user's array of return templates (each template version major format at [0])
    *
    * @return         BIOAPI_OK for success; an error number for failure
    */
   public int BioGetTemplates(int hDevice, int indexes [], byte classes [],
                              byte [] [] templates);

   /**
    * Write template bytes to biometric device
    *
    * @param templates  user's array of templates to write (each template version major format at [0])
    *
    * @return         BIOAPI_OK for success; an error number for failure
    */
   public int BioPutTemplates(int hDevice, byte [] [] templates);

   /**
    * Get the count of templates on the biometric device.
    *
    * @param  hDevice      the biometric device handle
    * @param  templateCount get the template count on the biometric device
    * @return         BIOAPI_OK for success; an error number for failure
    */
   public int BioGetTemplateCount(int hDevice, IntPass templateCount);

   /**
    * Get the maximum number of templates the biometric device can hold.
    *
    * @param   hDevice      the biometric device handle
    * @param  templateLimit get the template limit on the biometric device
    * @return             BIOAPI_OK for success; an error number for failure
    */
   public int BioGetTemplateLimit(int hDevice, IntPass templateLimit);

   /**
    * Return all template ids from directory.
    *
    * @param hDevice      the biometric device handle
    * @param templateIds  the list of template IDs (this parameter can be null.)
    *                     Index order corresponds to BioPutTemplates array format.
    * @param templateClass the list of template classes (this parameter can be null.)
    *                     Index order corresponds to BioPutTemplates array format.
    * @param listCount    get count of templates specified (optional)
    * @return         BIOAPI_OK for success; an error number for failure
    */
   public int BioGetAllTemplateIds(int hDevice,
                                   int[] templateIds,
                                   byte[] templateClass,
                                   IntPass listCount);

   /**
    * Return availability of Template IDs in directory.
    *
    * @param hDevice      the biometric device handle
    * @param templateIds  the list of template IDs to check (this parameter can be null.)
    * @param templateClass the list of template classes (this parameter can be null.)
    *                     Index order corresponds to input templateIDs array.
    * @param listCount    how many template IDs to check
    * @return         BIOAPI_OK for success; an error number for failure
    */
   public int BioAreTemplateIdsPresent(int hDevice,
                                       int[] templateIds,
                                       byte[] templateClass,
                                       IntPass listCount);

   /**
    * Delete template combination indexes from template directory.
    *
    * @param templateIds list of template IDs to delete
    *                    Passing zero length list deletes entire directory.
    * @param templateClass the array of template class(es) to delete (this parameter can be null.)
    *                    Index order corresponds to input indexes array.
    *                    BioTemplateDelete() will clear indicated template class(es).
    *                    If indicated templateClasses field is 0x0 then delete
    *                    entire element from directory.
    *                    If indicated templateClasses field is available and
    *                    valid then delete entire element from directory.
    * @return         BIOAPI_OK for success; an error number for failure
    */
   public int BioTemplateDelete(int hDevice,
                                int[] templateIds,
                                byte[] templateClass);

   /**
    * Set security level for indicated directory elements.
    * (STANDARD_LEVEL, HIGH_LEVEL, HIGHEST_LEVEL)
    *
    * @param hDevice         the biometric device handle
    * @param securityLevel   security to set on directory elements
    * @param templateIds     array of indexes to put; NULL default == all (BioDirectoryIndex order)
    * @param templateClass   array of template classes to set
    *                        Index order corresponds to input indexes array.
    * @return         BIOAPI_OK for success; an error number for failure
    */
   public int BioSetTemplateSecurity(int hDevice,
                                     int[] templateIds,
                                     byte[] templateClass,
                                     byte securityLevel);

   /**
    * Set the device to identify mode.
    *
    * @param   hDevice  the biometric device handle
    * @param   mode     null string (BIOAPI_COGENT, BIOAPI_SUPREMA)
    *                   Or a string formatted like: "FREQtype=2", where:
    *
    *                   Bit  If 1, then:
    *                   bit 0: 20 bits of user ID
    *                   bit 1: 3 ASCII characters (not supported)
    *                   bit 2: identifier type, 0=numeric, 1=username
    *                   bit 3: the Bioscrypt device handles buttons
    *                   bit 4: the Bioscrypt device displays the identifier on an LCD
    *
    *                   I.e., if you want numeric (0, not username) and no LCD
    *                   display in the device, then the mode would equal "FREQtype=8"
    *
    * @return         BIOAPI_OK for success; an error number for failure
    */
   public int BioSetModeIdentify(int hDevice, String mode);

   /**
    * Set the device back to verification mode.
    *
    * @param   hDevice  the biometric device handle
    *
    * @return   BIOAPI_OK for success; an error number for failure
    */
   public int BioSetModeVerify(int hDevice);

   /**
    * Calibrate the scanning device.
    *
    * @param   hDevice  the biometric device handle
    * @return             BIOAPI_OK for success; an error number for failure
    */
   public int BioCalibrate(int hDevice);

   /**
    * Set the device matching threshold.
    *
    * @param   hDevice  the biometric device handle
    * @param   threshold the new threshold setting (1=loose, 3=moderate, 5=strict)
    * @return             BIOAPI_OK for success; an error number for failure
    */
   public int BioThreshold(int hDevice, int threshold);

   /**
    * Get the device threshold.
    *
    * @param   hDevice  the biometric device handle
    * @param   threshold the current threshold (1=loose, 3=moderate, 5=strict)
    * @return             BIOAPI_OK for success; an error number for failure
    */
   public int BioGetThreshold(int hDevice, IntPass threshold);
}
