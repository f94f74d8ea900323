/*
 * Drives a fingerprint reader from the command line through the BiometricAPIviaJNI calls, printing
 * each call's result text next to the call. It either loads a flash image into the reader or runs
 * a long interactive test sequence. The chosen device type decides which overloads, template sizes
 * and power-cycle or port-speed steps apply. Results come back through holder objects such as
 * IntPass, BytePass and StringPass, whose fields are read after each call. The same holders are
 * reused, so each read reflects only the latest call that filled them.
 */
package com.prisatro.test;

import com.prisatro.util.BiometricAPI;
import com.prisatro.util.BiometricAPIviaJNI;
import com.prisatro.util.Dbg;
import com.prisatro.util.MQ;

/**
 * Holds only static members. main parses the arguments and then either hands off to
 * loadFlashFromFile or runs the test steps in order, and later steps work on the templates that
 * earlier steps stored.
 */
public class TestJavaAPI {
    /**
     * Shared by the two badge-number prompts in main. A line that isn't a whole decimal integer,
     * or end of input, makes Integer.parseInt throw NumberFormatException; main declares that
     * exception, so it ends the run.
     */
    static private java.io.BufferedReader stdin =
        new java.io.BufferedReader(new java.io.InputStreamReader(System.in));
    
    /**
     * Opens its own reader handle, checks that the reader answers, then streams a text flash file
     * to it record by record through BioFlashLoad until the device sets done. Each accepted line
     * reads FPFL, a 0x1e separator, a decimal record number, another separator and the payload,
     * and records must arrive numbered 0, 1, 2 and so on. Malformed lines are reported and
     * skipped. A numbering gap, a failed load or a silent device ends the method without an
     * exception.
     */
    static void loadFlashFromFile(int deviceType, String filename) {
        char record_separator = (char)0x1e;
        // The prefix is five characters long, so the record number starts at index 5 of each line.
        String fpfl_string = "FPFL"+record_separator;
        java.io.BufferedReader fr = null;
        // Both holders are reused for every record. done is reset to 0 before each load, so only
        // the call for the last record can leave it at 1.
        BiometricAPI.IntPass recordNumber = new BiometricAPI.IntPass(0);
        BiometricAPI.IntPass done = new BiometricAPI.IntPass(0);

        BiometricAPIviaJNI bio = new BiometricAPIviaJNI();
        BiometricAPI.IntPass ip = new BiometricAPI.IntPass();
        int handle, result;
        
        result = bio.BioInitialization(ip, deviceType, (byte)3);
        System.out.println(bio.errString(result) +
                " = BioInitialization(ip, " + deviceType +
                ", (byte)3)");
        // BioInitialization returns the new handle in ip.i, and every later call passes it back.
        handle = ip.i;
        System.out.println("handle = "+handle);

        // If the device doesn't respond, turn the power off before going on.
        result = bio.BioDeviceResponsive(handle);
        System.out.println(bio.errString(result) +
                " = bio.BioDeviceResponsive(handle)");
        // On a non-OK answer the reader is powered off and the method waits 2 seconds. The version
        // read that follows is the check that decides whether to go on.
        if (result != BiometricAPI.BIOAPI_OK){
            result = bio.BioPowerOff(handle);
            System.out.println(bio.errString(result) +
                    " = bio.BioPowerOff(handle)");
            bio.wait(2);
        }
    
        
        BiometricAPI.StringPass versionString = new BiometricAPI.StringPass();

        result = bio.BioGetVersionString(handle, versionString);
        System.out.println(bio.errString(result) +
                " = bio.BioGetVersionString(handle, versionString)");
        // A failed version read ends the method before the flash file is opened, so no record is
        // sent to a reader that doesn't answer.
        if (result!=BiometricAPI.BIOAPI_OK){
            System.out.println("Fingerprint device not responding");
            return;
        }
        System.out.println();
        System.out.println("Version String before Flashing = "+
                    versionString.s);
        System.out.println();
        
        System.out.println("loading flash image");
        // Counts the records accepted so far. A skipped line doesn't advance it, so the next line
        // must carry the same number.
        int expectedLineNumber = 0;

        try {
            fr = new java.io.BufferedReader(new java.io.FileReader(filename));
            // Reads ahead: each pass handles the current line and reads the next one at the
            // bottom. The loop therefore ends at end of file unless a return comes first.
            String line = fr.readLine();
            while(line != null) {
                try {
                    if(!line.startsWith(fpfl_string))
                        throw new Exception("Ignoring line with unrecognized prefix");
                    // Searching from index 5 finds the separator after the number. For "FPFL", RS,
                    // "12", RS, payload, i is 7 and the substring from 5 to 7 is "12".
                    int i = line.indexOf(record_separator,fpfl_string.length());
                    if(i==-1)
                        throw new Exception("Ignoring line with only one record separator");
                    // A non-numeric field throws NumberFormatException here, and the inner catch
                    // turns it into a skipped line.
                    int lineNumber = Integer.parseInt(line.substring(fpfl_string.length(),i));
                    // Any number other than the expected one stops loading for good, so records
                    // after a gap are never sent.
                    if(lineNumber!=expectedLineNumber){
                        System.out.println("Unexpected line number: got " + lineNumber+
                                " while expecting "+expectedLineNumber);
                        return;
                    }
                    
                    // The bytes sent start right after the prefix and keep the number and the
                    // second separator. For the line above they are "12", RS and the payload,
                    // encoded as ASCII.
                    byte[] bytes = line.substring(fpfl_string.length()).getBytes("US-ASCII");
                    recordNumber.i = lineNumber;
                    done.i = 0;
                    // Progress shows a labelled line for record 0 and for every tenth record, and
                    // a dot for the rest. With 23 records, headers appear at 0, 10 and 20 with
                    // dots between them.
                    if(recordNumber.i==0 || (recordNumber.i%10)==0)
                        System.out.print("Flashing record "+recordNumber.i+" ");
                    result = bio.BioFlashLoad(handle, bytes, recordNumber, done);
                    if(result!=BiometricAPI.BIOAPI_OK){
                        System.out.println("\nERROR "+bio.errString(result)+
                                " at record "+lineNumber);
                        return;
                    }
                    // Repeats the test above so each labelled record gets its result on the same
                    // line.
                    if(lineNumber==0 || (lineNumber%10)==0)
                        System.out.println(" result = "+bio.errString(result));
                    else
                        System.out.print(".");

                    // done set to 1 marks the last record. The reader is checked again and its new
                    // version printed. The count is lineNumber plus one because numbering starts
                    // at 0.
                    if(done.i==1){
                        System.out.println(" done result = "+bio.errString(result));
                        result = bio.BioDeviceResponsive(handle);
                        System.out.println(bio.errString(result) +
                                " = bio.BioDeviceResponsive(handle)");
                        if (result != BiometricAPI.BIOAPI_OK){
                            result = bio.BioPowerOff(handle);
                            System.out.println(bio.errString(result) +
                                    " = bio.BioPowerOff(handle)");
                            bio.wait(2);
                        }

                        result = bio.BioGetVersionString(handle, versionString);
                        System.out.println(bio.errString(result) +
                                " = bio.BioGetVersionString(handle, versionString)");
                        if (result!=BiometricAPI.BIOAPI_OK){
                            System.out.println("Fingerprint device not responding");
                            return;
                        }
                        System.out.println();
                        System.out.println("Version String after Flashing = "+
                                    versionString.s);
                        System.out.println("Successfully flashed "+(lineNumber+1)+" records");
                        return;
                    }
                    // Advances only after a load succeeded and wasn't the last record.
                    expectedLineNumber++;
                } catch(Exception e) {
                    // Catches the thrown prefix and separator messages, bad numbers and encoding
                    // errors; the loop then moves on to the next line.
                    System.out.println("Non fatal exception "+e+": skipping line:\n"+line);
                }
                line = fr.readLine();
            }
        } catch(Exception e) {
            // Reached when the file can't be opened or readLine throws, since reading the next
            // line sits outside the per-line try.
            System.out.println("Exception "+e+" encountered");
            return;
        } finally {
            // Every return above, as well as the end of the file, closes the flash file here.
            try {
                if(fr!=null) fr.close();
            } catch(Exception e) {}
        }
    }
    
    /**
     * Exercises the biometric API against a fingerprint reader.
     * @param args possibilities are
     *    {Cogent, Bioscrypt, Suprema}
     *    {Cogent, Bioscrypt, Suprema} Flash <filename>  -- loads flash from file
     */
    public static void main(String[] args) throws java.io.IOException, java.lang.NumberFormatException {
        // device types: 0 = Cogent, 1 = Bioscrypt, 2 = Suprema
        int result, handle, deviceType = -1;
        
        // Matching is case-insensitive, and only the first argument selects the device. deviceType
        // stays -1 when the first argument matches none of the three names.
        if(args.length>=1 && args[0].equalsIgnoreCase("Cogent")) deviceType = BiometricAPI.BIOAPI_COGENT;
        else if(args.length>=1 && args[0].equalsIgnoreCase("Bioscrypt")) deviceType = BiometricAPI.BIOAPI_BIOSCRYPT;
        else if(args.length>=1 && args[0].equalsIgnoreCase("Suprema")) deviceType = BiometricAPI.BIOAPI_SUPREMA;
        // Rejects an unknown device, and a three-argument call whose second word isn't Flash. Only
        // exactly three arguments with Flash lead to the flash path below.
        if(deviceType==-1 || (args.length==3 && !args[1].equalsIgnoreCase("Flash"))) {
            System.out.println("args length: "+args.length);
            System.out.println("Usage:\n"+
                "sh test.sh TestJavaAPI Cogent|Bioscrypt|Suprema [flash flashFileName]");
            return;
        }

        BiometricAPI.IntPass ip = new BiometricAPI.IntPass();
        BiometricAPI.BytePass bp;
        // Bioscrypt gets a fresh instance with thresholds before enrolling, and only the Bioscrypt
        // branches read this struct.
        BiometricAPI.BioscryptQuality_struct bioscryptQuality =
                new BiometricAPI.BioscryptQuality_struct();


        // Loaded before either path constructs BiometricAPIviaJNI; the flash path builds its own
        // instance.
        System.loadLibrary("ATSJavaAPI");
        
        // Flash mode needs no other setup, so main returns as soon as loadFlashFromFile ends,
        // whatever its outcome.
        if(args.length==3 && args[1].equalsIgnoreCase("Flash")){
            loadFlashFromFile(deviceType, args[2]);
            return;
        }
        
        BiometricAPIviaJNI bio = new BiometricAPIviaJNI();
        
        result = bio.BioInitialization(ip, deviceType, (byte)3);
        System.out.println(bio.errString(result) +
                " = BioInitialization(ip, " + deviceType +
                ", (byte)3)");
        handle = ip.i;
        System.out.println("handle = "+handle);

        // Power cycle the reader before setting up the port
        result = bio.BioPowerOff(handle);
        System.out.println(bio.errString(result) + " = bio.BioPowerOff(handle)");
        bio.wait(2);
        // The port speed is set after the power-off and the wait, and before the first
        // responsiveness check. Further on, the run repeatedly pairs a power-off, a new rate and a
        // 2-second wait.
        result = bio.BioInitComPort(handle, 57600);
        System.out.println(bio.errString(result) +
                " = bio.BioInitComPort(handle, 57600)");
    
        result = bio.BioDeviceResponsive(handle);
        System.out.println(bio.errString(result) +
                " = bio.BioDeviceResponsive(handle)");

        // Any non-OK answer here ends the run, since every later step talks to the reader.
        if(result != BiometricAPI.BIOAPI_OK) {
            System.out.println("Couldn't talk to fingerprint reader");
            return;
        }

        if (deviceType == BiometricAPI.BIOAPI_COGENT){
            // check Threshold setting of device
            System.out.println("Checking Threshold Setting");
            System.out.println("Reading Threshold");

            BiometricAPI.IntPass ip2 = new BiometricAPI.IntPass();

            // Writes 0 as the threshold and reads it back into ip2.i, so the printed value shows
            // what the device kept after the write.
            result = bio.BioThreshold(handle, 0);
            System.out.println(bio.errString(result) +" = bio.Threshold(handle, 0)");
            result = bio.BioGetThreshold(handle, ip2);
            System.out.println(bio.errString(result) +" = bio.Threshold(handle, ip2)");

            System.out.println("TestJavaAPI.Java - After Call Value = " +ip2.i);
        }

        System.out.println("Waiting 5 seconds");
        // wait takes seconds, as the message just above states.
        bio.wait(5);
        bp = new BiometricAPI.BytePass();

        System.out.println();    
    
        if (deviceType == BiometricAPI.BIOAPI_BIOSCRYPT){
            // Bioscrypt reports both content and quality, so it gets a struct with three
            // thresholds for each. The content thresholds fall 80, 60, 40 while the quality
            // thresholds rise 40, 60, 80.
            bioscryptQuality = new BiometricAPI.BioscryptQuality_struct();
            bioscryptQuality.content = 0;
            bioscryptQuality.quality = 0;
            bioscryptQuality.contentThresholds = new byte[] {80,60,40}; 
            bioscryptQuality.qualityThresholds = new byte[] {40,60,80}; 
            System.out.println("Using content thresholds {"+
                    bioscryptQuality.contentThresholds[0]+", "+
                    bioscryptQuality.contentThresholds[1]+", "+
                    bioscryptQuality.contentThresholds[2]+"}");
            System.out.println("Using quality thresholds {"+
                    bioscryptQuality.qualityThresholds[0]+", "+
                    bioscryptQuality.qualityThresholds[1]+", "+
                    bioscryptQuality.qualityThresholds[2]+"}");
        }
        
        System.out.println("Present finger for enroll");
        System.out.println();

        // Cogent and Suprema return one quality byte in bp.b, while Bioscrypt fills the struct
        // instead. Badge 12345 with index 0 is the first template; index 1 is added for the same
        // badge later.
        if (deviceType == BiometricAPI.BIOAPI_COGENT || deviceType == BiometricAPI.BIOAPI_SUPREMA){
            result = bio.BioEnroll(handle, 12345, (byte)0, bp);
            System.out.println(bio.errString(result) +
                    " = bio.BioEnroll(handle, 12345, (byte)0, bp)");
            System.out.println("quality = "+bp.b);
        }
        else if (deviceType == BiometricAPI.BIOAPI_BIOSCRYPT){
            result = bio.BioEnroll(handle, 12345, (byte)0, bioscryptQuality);
            System.out.println(bio.errString(result) +
                    " = bio.BioEnroll(handle, 12345, (byte)0, bioscryptQuality)");
            System.out.println("content = "+bioscryptQuality.content);
            System.out.println("quality = "+bioscryptQuality.quality);
        }

        System.out.println();
        System.out.println("remove finger");
        bio.wait(2);
        System.out.println("present finger for verify");
        // Verifies badge 12345 against the finger just enrolled.
        result = bio.BioVerify(handle, 12345);
        System.out.println(bio.errString(result) +
                " = bio.BioVerify(handle, 12345)");
        System.out.println();


        // Only Cogent and Suprema are powered off, set to 9600 and powered back on before the
        // self-test.
        if (deviceType == BiometricAPI.BIOAPI_COGENT || deviceType == BiometricAPI.BIOAPI_SUPREMA){
            result = bio.BioPowerOff(handle);
            System.out.println(bio.errString(result) +
                    " = bio.BioPowerOff(handle)");
            result = bio.BioInitComPort(handle, 9600);
            System.out.println(bio.errString(result) +
                    " = bio.BioInitComPort(handle, 9600)");
            
            bio.wait(2);
            result = bio.BioPowerOn(handle);
            System.out.println(bio.errString(result) +
                    " = bio.BioPowerOn(handle)");
        }

        BiometricAPI.StringPass selfTestResult = new BiometricAPI.StringPass();
        // The self-test text comes back in selfTestResult.s.
        result = bio.BioSelfTest(handle, selfTestResult);
        System.out.println(bio.errString(result)+" = bio.BioSelfTest(handle, selfTestResult)");
        System.out.println("selfTestResult.s = "+selfTestResult.s);

        // Cogent alone moves to 19200 and is powered off before the version read.
        if (deviceType == BiometricAPI.BIOAPI_COGENT){
            result = bio.BioInitComPort(handle, 19200);
            System.out.println(bio.errString(result) +
                    " = bio.BioInitComPort(handle, 19200)");
            result = bio.BioPowerOff(handle);
            System.out.println(bio.errString(result) +
                    " = bio.BioPowerOff(handle)");
            bio.wait(2);
        }
        
        BiometricAPI.StringPass versionString = new BiometricAPI.StringPass();
        // The version text comes back in versionString.s.
        result = bio.BioGetVersionString(handle, versionString);
        System.out.println(bio.errString(result) +
                " = bio.BioGetVersionString(handle, versionString)");
        System.out.println("versionString.s = "+versionString.s);


        // Cogent alone moves to 38400 before the responsiveness check.
        if (deviceType == BiometricAPI.BIOAPI_COGENT){
            result = bio.BioPowerOff(handle);
            System.out.println(bio.errString(result) +
                    " = bio.BioPowerOff(handle)");
            result = bio.BioInitComPort(handle, 38400);
            System.out.println(bio.errString(result) +
                    " = bio.BioInitComPort(handle, 38400)");
            bio.wait(2);
        }

        result = bio.BioDeviceResponsive(handle);
        System.out.println(bio.errString(result) +
                " = bio.BioDeviceResponsive(handle)");
                
                
        // Cogent and Suprema move to 115200 before the sub-type query, which both are expected to
        // refuse with NOT_SUPPORTED.
        if (deviceType == BiometricAPI.BIOAPI_COGENT || deviceType == BiometricAPI.BIOAPI_SUPREMA){
                result = bio.BioPowerOff(handle);
                System.out.println(bio.errString(result) +
                        " = bio.BioPowerOff(handle)");
                result = bio.BioInitComPort(handle, 115200);
                System.out.println(bio.errString(result) +
                        " = bio.BioInitComPort(handle, 115200)");
                bio.wait(2);
        }
        
        // Starts at -1 so that a device which leaves it unset isn't taken for sub type 0. The
        // Bioscrypt template sizes below test only for 0.
        BiometricAPI.IntPass subType = new BiometricAPI.IntPass(-1);
        if (deviceType == BiometricAPI.BIOAPI_COGENT || deviceType == BiometricAPI.BIOAPI_SUPREMA)
                System.out.println("expect NOT_SUPPORTED");
        // The sub type lands in subType.i, which later picks the Bioscrypt buffer sizes.
        result = bio.BioGetDeviceSubType(handle, subType);
        System.out.println(bio.errString(result) +
                " = bio.BioGetDeviceSubType(handle, subType)");
        System.out.println("subType.i = "+subType.i);
        
        // Every device returns to 57600, the speed the run started with, before the secondary
        // enroll.
        result = bio.BioPowerOff(handle);
        System.out.println(bio.errString(result) +
                " = bio.BioPowerOff(handle)");
        result = bio.BioInitComPort(handle, 57600);
        System.out.println(bio.errString(result) +
                " = bio.BioInitComPort(handle, 57600)");
        bio.wait(2);

        System.out.println();
        System.out.println("Enroll a secondary finger for badge 12345");
        System.out.println();

        if (deviceType == BiometricAPI.BIOAPI_COGENT || deviceType == BiometricAPI.BIOAPI_SUPREMA){
            // Index 1 adds a second template to badge 12345, alongside index 0.
            result = bio.BioEnroll(handle, 12345, (byte)1, bp);
            System.out.println(bio.errString(result) +
                    " = bio.BioEnroll(handle, 12345, (byte)1, bp)");
            System.out.println("quality = "+bp.b);
        }
        if (deviceType == BiometricAPI.BIOAPI_BIOSCRYPT){
            result = bio.BioEnroll(handle, 12345, (byte)1, bioscryptQuality);
            System.out.println(bio.errString(result) +
                    " = bio.BioEnroll(handle, 12345, (byte)1, bioscryptQuality)");
            System.out.println("content = "+bioscryptQuality.content);
            System.out.println("quality = "+bioscryptQuality.quality);
        }

        System.out.println();
        System.out.println("Choose another badge number:");

        String enteredText = stdin.readLine();
        int badgeNumber = Integer.parseInt(enteredText);
        System.out.println("Enroll a finger for badge number " + badgeNumber);
        // Kept because badgeNumber is overwritten by the next prompt. The security step, the
        // template read and the calibration check all use this first value.
        int firstBadgeNumber = badgeNumber;

        System.out.println();
        // An unknown device type would leave a zero-length buffer, but main has already returned
        // for those.
        byte[] template = new byte[0];
        switch (deviceType) {
        case BiometricAPI.BIOAPI_COGENT:
            template = new byte[BiometricAPI.COGENT_TEMPLATE_SIZE];
            break;
        case BiometricAPI.BIOAPI_SUPREMA:
            template = new byte[BiometricAPI.SUPREMA_TEMPLATE_SIZE];
            break;
        case BiometricAPI.BIOAPI_BIOSCRYPT: // sub type 0 has the smaller template
            // Any sub type other than 0, including the -1 left when the query didn't set it, picks
            // the identify size.
            if(subType.i == 0)
                template = new byte[BiometricAPI.BIOSCRYPT_VERIFY_TEMPLATE_SIZE];
            else
                template = new byte[BiometricAPI.BIOSCRYPT_IDENTIFY_TEMPLATE_SIZE];
            break;
        default:
            break;
        }

        switch (deviceType) {
        case BiometricAPI.BIOAPI_COGENT:
        case BiometricAPI.BIOAPI_SUPREMA:
            // The new template is written into the caller's buffer, so the buffer must already
            // have the device's template size.
            result = bio.BioEnrollTemplate(handle, badgeNumber, (byte)0, bp, template);
            System.out.println(bio.errString(result) +
                    " = bio.BioEnrollTemplate(handle, " + badgeNumber + ", (byte)0, bp, template)");
            break;
        case BiometricAPI.BIOAPI_BIOSCRYPT:
            result = bio.BioEnrollTemplate(handle, badgeNumber, (byte)0, bioscryptQuality, template);
            System.out.println(bio.errString(result) +
                    " = bio.BioEnrollTemplate(handle, " + badgeNumber+", (byte)0, bioscryptQuality, template)");
            break;
        }
        // Saved because result is overwritten by the calls below, while the dump, the verify and
        // the upload all depend on this enroll.
        int enrollResult = result;
        
        if(enrollResult==BiometricAPI.BIOAPI_OK){
        
            // Dumps the first 32 bytes in two rows of 16, so it assumes the template is at least
            // 32 bytes long. Row 1 covers offsets 0x10 to 0x1f.
            for(int i = 0;i<2;i++){
                System.out.print("template["+Dbg.toHex((char)(i*16))+".."+Dbg.toHex((char)(i*16+15))+"] = ");
                for(int j = 0;j<16;j++)
                    System.out.print(Dbg.toHex((char)template[i*16+j])+" ");
                System.out.println();
            }
            
            switch (deviceType) {
            case BiometricAPI.BIOAPI_COGENT:
            case BiometricAPI.BIOAPI_SUPREMA:
                // Fills ip.i with a badge number and returns a quality. That returned badge, not
                // the typed number, is the one verified next.
                result = bio.BioGetEnrollQuality(handle, ip, bp);
                System.out.println(bio.errString(result) + " = bio.BioGetEnrollQuality(handle, ip, bp)");
                System.out.println("badge " + ip.i + " quality = " + bp.b);
                break;
            case BiometricAPI.BIOAPI_BIOSCRYPT:
                result = bio.BioGetEnrollQuality(handle, ip, bioscryptQuality);
                System.out.println(bio.errString(result) +
                        " = bio.BioGetEnrollQuality(handle, ip, bioscryptQuality)");
                System.out.println("badge " + ip.i + " content = " + bioscryptQuality.content + " quality = " + bioscryptQuality.quality);
                break;
            }
    
            System.out.println();
            System.out.println("remove finger");
            bio.wait(2);
            System.out.println("present badge " + ip.i + " finger for verify");
            // Matches the presented finger against the template bytes held in the buffer.
            result = bio.BioVerifyTemplate(handle, ip.i, template);
            System.out.println(bio.errString(result)+" = bio.BioVerifyTemplate(handle, "+ip.i+", template)");
            System.out.println();
        }

        // Runs whether or not the enroll worked, for the typed badge number, and returns the score
        // in bp.b.
        result = bio.BioGetVerifyScore(handle, badgeNumber, bp);
        System.out.println(bio.errString(result)+" = bio.BioGetVerifyScore(handle, "+badgeNumber+", bp)");
        System.out.println("score = "+bp.b);

        if(enrollResult==BiometricAPI.BIOAPI_OK){
            byte[][] templateList;
            // Wraps the single template as a one-row list, the shape BioPutTemplates takes.
            templateList = new byte[1][];
            templateList[0] = template;
            // Runs only if the enroll succeeded, so the list never carries a buffer the enroll
            // didn't fill.
            result = bio.BioPutTemplates(handle, templateList);
            System.out.println(bio.errString(result)+"= bio.BioPutTemplates(handle, templateList)");
        }

        // ip is reused for the count and then the limit; each value is printed right after its
        // call.
        result = bio.BioGetTemplateCount(handle, ip);
        System.out.println(bio.errString(result)+"= bio.BioGetTemplateCount(handle, ip)");
        System.out.println("count = "+ip.i);

        result = bio.BioGetTemplateLimit(handle, ip);
        System.out.println(bio.errString(result)+"= bio.BioGetTemplateLimit(handle, ip)");
        System.out.println("limit = "+ip.i);
        
        System.out.println();
        System.out.println("Select a badge number for a secondary enroll:");
        enteredText = stdin.readLine();
        badgeNumber = Integer.parseInt(enteredText);
        System.out.println("Enroll a secondary finger for badge number " + badgeNumber);

        System.out.println();
        switch (deviceType) {
        case BiometricAPI.BIOAPI_COGENT:
        case BiometricAPI.BIOAPI_SUPREMA:
            result = bio.BioEnroll(handle, badgeNumber, (byte)1, bp);
            System.out.println(bio.errString(result) +
                    " = bio.BioEnroll(handle, "+badgeNumber+", (byte)1, bp)");
            break;
        case BiometricAPI.BIOAPI_BIOSCRYPT:
            result = bio.BioEnroll(handle, badgeNumber, (byte)1, bioscryptQuality);
            System.out.println(bio.errString(result) +
                    " = bio.BioEnroll(handle, "+badgeNumber+", (byte)1, bioscryptQuality)");
            break;
        }

        System.out.println();
        System.out.println("remove finger");
        bio.wait(2);
        System.out.println("present badge " + badgeNumber + " secondary finger for verify");
        System.out.println("(Make this fail if you don't want to delete all templates at the end)");
        // A successful verify arms the delete-all at the end of main, so failing it on purpose
        // keeps the stored templates.
        result = bio.BioVerify(handle, badgeNumber);
        System.out.println(bio.errString(result) +" = bio.BioVerify(handle, "+badgeNumber+")");
        
        boolean deleteAll = (result==BiometricAPI.BIOAPI_OK);
        System.out.println();

        bio.wait(2);
        System.out.println("Getting a list of all templates in the reader");
        result = bio.BioGetTemplateCount(handle, ip);
        System.out.println(bio.errString(result)+"= bio.BioGetTemplateCount(handle, ip)");
        // The lists are sized to the count just read. BioGetAllTemplateIds fills the matching
        // badge and index arrays and reports how many it found in ip.i.
        int sizeOfLists = ip.i;
        int[] badgeNumberList = new int[sizeOfLists];
        byte[] templateIndexList = new byte[sizeOfLists];
        result = bio.BioGetAllTemplateIds(handle, badgeNumberList, templateIndexList, ip);
        System.out.println(bio.errString(result)+
                "= bio.BioGetAllTemplateIds(handle, badgeNumberList, templateIndexList, ip)");
        System.out.println(ip.i+" templates found");
        for(int i = 0;i<sizeOfLists;i++)
            System.out.println("("+badgeNumberList[i]+", "+templateIndexList[i]+")");
        
        System.out.println("Getting a list of all badge numbers with at least one template stored");
        // With null for the index list, the call fills badge numbers only, one per badge that has
        // a template, and ip.i gives how many are valid. The loop prints ip.i entries separated by
        // commas with none after the last, so three badges print as "a, b, c".
        result = bio.BioGetAllTemplateIds(handle, badgeNumberList, null, ip);
        System.out.println(bio.errString(result)+
                "= bio.BioGetAllTemplateIds(handle, badgeNumberList, templateIndexList, ip)");
        System.out.println(ip.i+" distinct badges found");
        for(int i = 0;i<ip.i;i++){
            System.out.print(badgeNumberList[i]);
            if(i!=ip.i-1) System.out.print(", ");
        }
        System.out.println();
        

        System.out.println("Checking if badges (12345, 0), ("+badgeNumber+", 1) are in the reader");
        // Badges and indices pair up by position: (12345, 0) and (badgeNumber, 1).
        int[] checkBadgeNumbers = new int[]{12345,badgeNumber};
        byte[] checkTemplateIndices = new byte[]{0, 1};
        
        result = bio.BioAreTemplateIdsPresent(handle, checkBadgeNumbers, checkTemplateIndices, ip);
        System.out.println(bio.errString(result)+"= bio.BioAreTemplateIdsPresent(handle, badgeNumberList, templateIndexList, ip)");
        System.out.println("present = "+ip.i);
        
        System.out.println("Checking if templates for both badges 12345 and "+ badgeNumber + " are in the reader");
        // Null indices ask about the badge numbers alone.
        result = bio.BioAreTemplateIdsPresent(handle, checkBadgeNumbers, null, ip);
        System.out.println(bio.errString(result)+"= bio.BioAreTemplateIdsPresent(handle, badgeNumberList, templateIndexList, ip)");
        System.out.println("present = "+ip.i);
        
        System.out.println();
        
        System.out.println("Getting templates (12345,0) and ("+badgeNumber+", 1)");
        int[] getTemplateBadgeNumbers = new int[]{12345,badgeNumber};
        byte[] getTemplateIndices = new byte[]{0, 1};
        // One row per requested pair, sized like the enroll buffer for the device and sub type.
        byte[][] bioTemplateList = new byte[0][];
        switch (deviceType) {
        case BiometricAPI.BIOAPI_COGENT:
            bioTemplateList = new byte[2][BiometricAPI.COGENT_TEMPLATE_SIZE];
            break;
        case BiometricAPI.BIOAPI_SUPREMA:
            bioTemplateList = new byte[2][BiometricAPI.SUPREMA_TEMPLATE_SIZE];
            break;
        case BiometricAPI.BIOAPI_BIOSCRYPT:
            if(subType.i == 0)
                bioTemplateList = new byte[2][BiometricAPI.BIOSCRYPT_VERIFY_TEMPLATE_SIZE];
            else
                bioTemplateList = new byte[2][BiometricAPI.BIOSCRYPT_IDENTIFY_TEMPLATE_SIZE];
            break;
        default:
            break;
        }
        
        result = bio.BioGetTemplates(handle, getTemplateBadgeNumbers, getTemplateIndices, bioTemplateList);
        System.out.println(bio.errString(result)+"= bio.BioGetTemplates(handle, badgeNumberList, templateIndexList, bioTemplateList)");
        // A null row marks a pair the device didn't return. Every other row is dumped as 32 bytes,
        // like the enrolled template.
        if(result == BiometricAPI.BIOAPI_OK)
            for(int i = 0;i<2;i++){
                if(bioTemplateList[i]==null){
                    System.out.println("template ("+getTemplateBadgeNumbers[i]+", "+getTemplateIndices[i]+") not found");
                    continue;
                }
                for(int j = 0;j<2;j++){
                    System.out.print("template("+getTemplateBadgeNumbers[i]+", "+getTemplateIndices[i]+")["+Dbg.toHex((char)(j*16))+".."+Dbg.toHex((char)(j*16+15))+"] = ");
                    for(int k = 0;k<16;k++)
                        System.out.print(Dbg.toHex((char)bioTemplateList[i][j*16+k])+" ");
                    System.out.println();
                }
            }

        System.out.println("Deleting template (12345, 0) and "+badgeNumber+", 1)");
        // Deletes the same two pairs just read, matched by position.
        result = bio.BioTemplateDelete(handle, getTemplateBadgeNumbers, getTemplateIndices);
        System.out.println(bio.errString(result)+"= bio.BioTemplateDelete(handle, badgeNumberList, templateIndexList)");

        // One-element lists naming template (firstBadgeNumber, 0).
        int[] setSecurityBadgeNumbers = new int[]{firstBadgeNumber};
        byte[] setSecurityIndices = new byte[]{0};
        // Each device takes a different form. Cogent is expected to refuse, Bioscrypt sets level 5
        // on the one template, and Suprema passes null lists for a setting across the whole
        // device.
        if(deviceType==BiometricAPI.BIOAPI_COGENT){
            System.out.println("Attempting to set security for template ("+firstBadgeNumber+", 0) to 50 (expect NOT_SUPPORTED)");
            result = bio.BioSetTemplateSecurity(handle, setSecurityBadgeNumbers, setSecurityIndices, (byte)50);
            System.out.println(bio.errString(result)+
                    "= bio.BioSetTemplateSecurity(handle, badgeNumberList, templateIndexList, (byte)50)");
        }
                
        if(deviceType==BiometricAPI.BIOAPI_BIOSCRYPT){
            System.out.println("Attempting to set security for template ("+firstBadgeNumber+", 0) to 5");
            result = bio.BioSetTemplateSecurity(handle, setSecurityBadgeNumbers, setSecurityIndices, (byte)5);
            System.out.println(bio.errString(result)+
                    "= bio.BioSetTemplateSecurity(handle, badgeNumberList, templateIndexList, (byte)5)");
        }
                
        if(deviceType==BiometricAPI.BIOAPI_SUPREMA){
            System.out.println("Attempting to set system wide security 0x51");
            result = bio.BioSetTemplateSecurity(handle, null, null, (byte)0x51);
            System.out.println(bio.errString(result)+
                    "= bio.BioSetTemplateSecurity(handle, null, null, (byte)0x51)");
        }
                
        System.out.println("Getting all templates for "+firstBadgeNumber);
        // Null indices request every template of the badge. The loop treats row i as index i and
        // skips null rows, so it reports at most indices 0 and 1.
        result = bio.BioGetTemplates(handle, setSecurityBadgeNumbers, null, bioTemplateList);
        System.out.println(bio.errString(result)+
                "= bio.BioGetTemplates(handle, badgeNumberList, null, bioTemplateList)");
        if(result == BiometricAPI.BIOAPI_OK)
            for(int i = 0;i<2;i++){
                if(bioTemplateList[i]==null) continue;
                System.out.println("found template ("+firstBadgeNumber+", "+i+")");
            }

        int[] deleteBadgeNumbers = new int[]{3};

        System.out.println("Deleting all templates for "+deleteBadgeNumbers[0]);

        // Null for the index list removes every template of badge 3.
        result = bio.BioTemplateDelete(handle, deleteBadgeNumbers, null);
        System.out.println(bio.errString(result)+"= bio.BioTemplateDelete(handle, badgeNumberList, null)");
        
        // The call gets only two slots, and the loop prints as many entries as ip.i reports.
        int listSize = 2;
        badgeNumberList = new int[listSize];
        templateIndexList = new byte[listSize];
        System.out.println("Getting a list of up to "+listSize+" templates left in the device");
        result = bio.BioGetAllTemplateIds(handle, badgeNumberList, templateIndexList, ip);
        System.out.println(bio.errString(result)+
                "= bio.BioGetAllTemplateIds(handle, badgeNumberList, templateIndexList, ip)");
        System.out.println(ip.i+" templates found");
        for(int i = 0;i<ip.i;i++)
            System.out.println("("+badgeNumberList[i]+", "+templateIndexList[i]+")");

        System.out.println("Calibration attempted only if first entered badge number was 0xCA");

        // 0xCA is 202, so calibration runs only when 202 was typed at the first badge prompt.
        if (firstBadgeNumber == 0xCA){
            if(deviceType==BiometricAPI.BIOAPI_BIOSCRYPT)
                System.out.println("expected NOT_SUPPORTED");
            result = bio.BioCalibrate(handle);
            System.out.println(bio.errString(result)+"= bio.BioCalibrate(handle)");
        } else {
            System.out.println("Calibration not attempted");
        }

        // Identify mode is pointed at this queue name, and the identify reports are then read from
        // the queue of the same name through the MQ calls below.
        String queueName = "/BiometricAPIviaJNI.mq";

        // Bioscrypt sub type 0 is expected to refuse. Only an OK result starts the 30-second
        // listen below.
        result = bio.BioSetModeIdentify(handle, queueName);
        if(deviceType==BiometricAPI.BIOAPI_BIOSCRYPT && subType.i==0)
            System.out.println("expect NOT_SUPPORTED");
        System.out.println(bio.errString(result)+"= bio.BioSetModeIdentify(handle, "+queueName+")");
        
        
        // wait for 30 sec for identification requests
        if(result==BiometricAPI.BIOAPI_OK){
            int msgLen = 0;
            MQ mq = new MQ();
            // Stays -1 until mq_open succeeds, so the finally block closes only a queue that was
            // actually opened.
            int msgqueue = -1;
            try {
                byte[] receiveBuffer;
                System.out.println("All identifications in the next 30 seconds will be reported");

                // One struct is reused for every report; its score, index and badge fields are
                // overwritten by each message.
                BiometricAPI.BioVerificationReport_struct bioVerificationReport_struct = new BiometricAPI.BioVerificationReport_struct();
                long start = java.lang.System.currentTimeMillis();
                long now = start;
                boolean gotCount = false;
                boolean paused = false;
                
                // Opened read-only and non-blocking. attr then supplies the size for each receive
                // buffer.
                msgqueue = mq.mq_open(queueName, mq.O_RDONLY | mq.O_NONBLOCK);
                if(msgqueue==-1) throw new Exception("mq_open failure errno = "+mq.errno);
                MQ.mq_attr_struct attr = mq.new mq_attr_struct();
                result = mq.mq_getattr(msgqueue, attr);
                if(result!=0) throw new Exception("mq_getattr failure errno = "+mq.errno);
                do {
                    // Once, after 10 seconds, the device is asked for its template count while
                    // identify mode stays set.
                    if(!gotCount && (now-start) > 10000){
                        //interrupting mode to get a count
                        System.out.println("Interrupting identify mode to get a count");
                        result = bio.BioGetTemplateCount(handle, ip);
                        System.out.println(bio.errString(result)+"= bio.BioGetTemplateCount(handle, ip)");
                        System.out.println(ip.i+" templates left in the device");
                        gotCount = true;
                    }
                    // Once, after 20 seconds, the reader is switched to verify mode for
                    // diagnostics and a full template list, waits 5 seconds and is put back in
                    // identify mode. Those 5 seconds count toward the 30-second limit.
                    if(!paused && (now-start) > 20000){
                        //interrupting mode to get diagnostics and a list
                        System.out.println("Pausing identification mode for 5 seconds");
                        result = bio.BioSetModeVerify(handle);
                        System.out.println(bio.errString(result)+"= bio.BioSetVerifyMode(handle)");
                        BiometricAPI.BioDiagnostics_struct diag = new BiometricAPI.BioDiagnostics_struct();
                        result = bio.BioDiagnostics(handle, diag);
                        System.out.println(bio.errString(result) + "= bio.bio.BioDiagnostics(handle, diag)");
                        System.out.println("diag.badEnrolls="+diag.badEnrolls +" .validEnrolls="+diag.validEnrolls);
                        System.out.println("    .badReads="+diag.badReads +" .validReads="+diag.validReads);
                        System.out.println("    .powerCycleCount="+diag.powerCycleCount +" .powerCycleTime="+diag.powerCycleTime);

                        System.out.println("Getting a list of all templates in the reader");
                        result = bio.BioGetTemplateCount(handle, ip);
                        System.out.println(bio.errString(result)+"= bio.BioGetTemplateCount(handle, ip)");
                        // Reuses the list variables from earlier, reallocated to the current
                        // count.
                        sizeOfLists = ip.i;
                        badgeNumberList = new int[sizeOfLists];
                        templateIndexList = new byte[sizeOfLists];
                        result = bio.BioGetAllTemplateIds(handle, badgeNumberList, templateIndexList, ip);
                        System.out.println(bio.errString(result)+
                                "= bio.BioGetAllTemplateIds(handle, badgeNumberList, templateIndexList, ip)");
                        System.out.println(ip.i+" templates found");
                        for(int j = 0;j<sizeOfLists;j++)
                            System.out.println("("+badgeNumberList[j]+", "+templateIndexList[j]+")");
                        
                        bio.wait(5);
                        System.out.println("Resuming identification mode");
                        result = bio.BioSetModeIdentify(handle, queueName);
                        System.out.println(bio.errString(result)+"= bio.BioSetModeIdentify(handle, "+queueName+")");
                        paused = true;
                    }
                    
                    // Sized to the queue's message size, read once from mq_getattr.
                    receiveBuffer = new byte[(int)attr.mq_msgsize];
                    
                    // Cleared first so that an errno left by an earlier call isn't read as the
                    // outcome of this receive.
                    mq.errno = 0;
                    msgLen = mq.mq_receive(msgqueue, receiveBuffer);
                    int j;
                    
                    // Any error other than EAGAIN aborts the listen. EAGAIN counts as an empty
                    // queue, and the else branch pauses before polling again.
                    if(mq.errno!=0 && mq.errno!=mq.EAGAIN) throw new Exception("mq_receive failure errno = "+mq.errno);
                    
                    if(mq.errno!=mq.EAGAIN){
                        // A report holds the score in byte 0, an index in byte 1 and a
                        // NUL-terminated ASCII badge number from byte 2 on. So at least 3 bytes
                        // are needed, and the last byte must be 0.
                        if(msgLen<3) throw new Exception("invalid message (len = "+msgLen+")");
                        if(receiveBuffer[msgLen-1]!=0) throw new Exception("badge number string in message not terminated");
                        bioVerificationReport_struct.score = receiveBuffer[0];
                        bioVerificationReport_struct.index = receiveBuffer[1];
                        // Copies badge bytes up to the NUL, leaving j as the badge length. For a
                        // 6-byte message whose badge bytes are "123" then 0, j stops at 3 and the
                        // string is "123".
                        for(j = 0;j<msgLen-2;j++){
                            bioVerificationReport_struct.badge[j] = receiveBuffer[2+j];
                            if(receiveBuffer[2+j]==0) break;
                        }
                        System.out.println();
                        String badgeNumberString = new String(bioVerificationReport_struct.badge, 0, j, "US-ASCII");
                        System.out.println("badgeNumberString = "+badgeNumberString+" len = "+badgeNumberString.length());
                        // An empty badge string marks a failed identification, and byte 1 is then
                        // printed as its code.
                        if(badgeNumberString.equals("")){
                            System.out.print("Saw failed identification attempt (code "+bioVerificationReport_struct.index+")");
                        } else {
                            // A badge that isn't a decimal number throws here, which ends the
                            // listen through the catch below.
                            int badgeNumberReceived = Integer.parseInt(badgeNumberString);
                            System.out.print("saw badge "+badgeNumberReceived+" index "+bioVerificationReport_struct.index+" score "+bioVerificationReport_struct.score);
                        }
                        // Uses now as last measured before this receive, so 12345 ms prints as
                        // "12.345".
                        System.out.println(" after "+(now-start)/1000+"."+String.format("%03d", (now-start)%1000)+" seconds");
                    } else {
                        bio.waitMilli(100);
                    }
                    // now is refreshed at the end of each pass, and the 10- and 20-second checks
                    // and the 30-second test all use this reading.
                    now = java.lang.System.currentTimeMillis();
                } while((now-start) < 30000);
            } catch(Exception e){
                System.out.println("Exception "+e+" encountered trying to use Identify mode");
                e.printStackTrace();
            } finally {
                System.out.println("Exiting identification mode");
                // A null queue name takes the reader out of identify mode before the queue is
                // closed and unlinked, after the 30 seconds or an exception alike.
                result = bio.BioSetModeIdentify(handle, null);
                System.out.println(bio.errString(result)+"= bio.BioSetModeIdentify(handle, null)");
                // The queue name is unlinked even when mq_open never succeeded.
                if(msgqueue!=-1) mq.mq_close(msgqueue);
                mq.mq_unlink(queueName);
            }
        }

        // Set by the secondary-finger verify earlier. Null lists delete every template.
        if(deleteAll){
            System.out.println("Deleting all templates");
            result = bio.BioTemplateDelete(handle, null, null);
            System.out.println(bio.errString(result)+"= bio.BioTemplateDelete(handle, null, null)");
        }
            
        // The final count shows what the delete-all, or the earlier deletes, left in the reader.
        result = bio.BioGetTemplateCount(handle, ip);
        System.out.println(bio.errString(result)+"= bio.BioGetTemplateCount(handle, ip)");
        System.out.println(ip.i+" templates left in the device");
    }
}
