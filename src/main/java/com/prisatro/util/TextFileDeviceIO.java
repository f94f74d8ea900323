package com.prisatro.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.StringReader;

/** Allows for simple read / update / write operations to text device files
 *  (such as /dev/atsconfig) made up of "key = value" lines. Values read are
 *  kept in inputPairs; updates made with putValue() are cached separately
 *  in outputPairs and sent out together by write().
 */

public class TextFileDeviceIO 
{
    /* Default read size; some known device files need a larger one */
    int tryToReadAtLeast = 16; //chars

    class KnownDevice
    {
        String devicePath;
        int tryToReadAtLeast;
        KnownDevice(String devicePath, int tryToReadAtLeast)
        {
            this.devicePath = devicePath;
            this.tryToReadAtLeast = tryToReadAtLeast;
        }
    }
    KnownDevice [] knownDevices =
    {
        new KnownDevice("/dev/atsconfig", 640),
        new KnownDevice("/dev/atsleds", 512)
    };

    BufferedReader inputStream = null;
    BufferedWriter outputStream = null;

    final String splitter = " = ";

    /* Once we begin reading, this is to be read-only. It mirrors what's
     * in the device's file */
    String [][] inputPairs;

    /* These are created & updated by putValue(), written out by write().
     * These replace the values read from inputPairs[][]. We cache output
     * because they may be partial updates, and we need to send full updates
     * into the device's file by the single write() call, rather than a series
     * of (possibly indeterminate) partial writes.
     */

    String [][] outputPairs;

    StringBuffer textOfDevFile = new StringBuffer();
    char [] buff = null;
    int maxObservedDevFileSize = 0;
    String deviceFileName = null;

    /**
     * Only an exact path match with a known device raises the read size. Any other path starts at
     * 16 chars.
     */
    public TextFileDeviceIO(String deviceFileName)
    {
        this.deviceFileName = deviceFileName;
        try {
            // FileWriter opens without append, so a regular file at this path is truncated when
            // the object is built. If opening fails, outputStream stays null and write() returns
            // false whenever updates are cached.
            outputStream =
                new BufferedWriter(new FileWriter(deviceFileName));
        } catch (Exception e) {
            Dbg.out("Exception (" + e + ") attempting to open " + deviceFileName);
            Dbg.pst(e);
        }
        /* Check if we know of any device files that have to
         * be dealt with using a larger-than-default buffer
         */
        for (int i=0; i<knownDevices.length; i++)
            if (knownDevices[i].devicePath.equals(deviceFileName))
                tryToReadAtLeast = knownDevices[i].tryToReadAtLeast;
    }

    public void shutdown()
    {
        // Fields are nulled so a second shutdown() does nothing. Afterwards write() returns false
        // for cached updates, while read() opens a new reader.
        if (inputStream != null)
        {
            try {
                inputStream.close();
            } catch (Exception e) {
                Dbg.out("Exception " + e + " closing " + inputStream);
                Dbg.pst(e);
            }
            inputStream = null;
        }
        if (outputStream != null)
        {
            try {
                outputStream.close();
            } catch (Exception e) {
                Dbg.out("Exception " + e + " closing " + outputStream);
                Dbg.pst(e);
            }
            outputStream = null;
        }
    }

    //------------------------------------------------------------------------

    /** Return an array holding the key and its value.
     *  Recognized delimiter is the string " = ", as in testtest = 1234
     *
     *  @param line The line to split up into key and value pieces
     *  @return [2] strings holding the key & value
     */
    private String [] lineToPair(String line)
    {
        if (line == null)
            return null;
        if (line.endsWith("\n"))
            line = line.substring(0, line.length() - "\n".length());
        if (line.endsWith("\r"))
            line = line.substring(0, line.length() - "\r".length());

        // lastIndexOf splits at the last " = ", so "a = b = c" gives key "a = b" and value "c". An
        // index below 1 means there is no delimiter or the key is empty, and both give null.
        int iSplit = line.lastIndexOf(splitter);
        if (iSplit < 1)
            return null;
        return new String[] {
                              line.substring(0,iSplit),
                              line.substring(iSplit + splitter.length())
        };
    }

    String pairToLine(String key, String value)
    {
        if (key == null || value == null || key.length() == 0)
            return null;
        // Every line gets a trailing space, so ("rate", "5") becomes "rate = 5 ". lineToPair does
        // not trim, so that line read back would give the value "5 ".
        return key + splitter + value + " ";
    }

    String pairToLine(String [] pair)
    {
        if (pair == null || pair.length != 2 || pair[0] == null ||
            pair[1] == null || pair[0].length() == 0)
        {
            return null;
        }
        return pair[0] + splitter + pair[1] + " ";
    }

    //------------------------------------------------------------------------

    /** Public method to access the value from inputPairs []
     */
    public String getValue(String key)
    {
        if (inputPairs == null)
            return null;

        // Keys are compared exactly. When a key appears on several lines, the first one wins.
        for (int i=0; i<inputPairs.length; i++)
            if (inputPairs[i] != null && inputPairs[i][0].equals(key))
                return inputPairs[i][1];
        return null;
    }

    //------------------------------------------------------------------------

    /** Accessor for use by clients who've been reading the file to be
     *  updated and wish to manually update the client-side image and
     *  invoke a final write.
     */
    public boolean putValue(String key, String newValue)
    {
        if (key == null)
            return false;
        if (newValue == null)
            newValue = "";

        if (outputPairs == null) 
        {
            outputPairs = new String [][] { { key, newValue } };
            return true;
        }
        // tempArray is filled while searching. If the key already exists, tempArray is dropped and
        // the value is replaced in place, keeping that key's position in the write order.
        String [][] tempArray = new String [outputPairs.length + 1][];

        for (int i=0; i<outputPairs.length; i++)
            if (outputPairs[i][0].equals(key))
            {
                outputPairs[i][1] = newValue;
                return true;
            }
            else
            {
                tempArray[i] = outputPairs[i];
            }

        /* New key; append it to the cached pairs */
        tempArray[outputPairs.length] = new String [] { key, newValue };
        outputPairs = tempArray;

        return true;        // true == putValue succeeded
    }

    public boolean putValue(String [] pair)
    {
        if (pair != null && pair.length == 2)
            return putValue(pair[0], pair[1]);
        return false;
    }

    //------------------------------------------------------------------------

    /** Method to access the file of interest. The file is presumed to hold
     *  one pair per line, of the form:
     *
     *  key1 = value1
     *  key2 = value2
     *  ...
     *
     *  Parse it into the cached inputPairs []. Lines without a " = "
     *  delimiter give null entries.
     */
    public boolean read()
    {
        /* Over-allocate the temp buffer that's for read() I/O */
        if (buff == null || buff.length < tryToReadAtLeast)
            buff = new char [tryToReadAtLeast];

        try {
            inputStream = new BufferedReader(new FileReader(deviceFileName));
        } catch (Exception e) {
            Dbg.out("Exception (" + e + ") attempting to open for read " + deviceFileName);
            Dbg.pst(e);
            inputStream = null;
        }

        if (inputStream == null)
            return false;

        /* For some device files, we have to try & find an end of data. Read
         * whatever we can, appending it to the string to be parsed.
         */
        boolean lastRead = false;
        // tryToReadAtLeast only grows. After a 700-char read with the default of 16, the next
        // read() allocates 700 chars and asks for that much at once.
        textOfDevFile.ensureCapacity(tryToReadAtLeast);
        textOfDevFile.setLength(0);
        try {
            while (!lastRead)
            {
                // Reads come in chunks of tryToReadAtLeast chars. A chunk shorter than the buffer
                // is taken as the end of the device's data even without EOF, so any content after
                // a short chunk is not collected in this call.
                int n = inputStream.read(buff, 0, tryToReadAtLeast);
                if (n == -1)  // EOF
                {
                    lastRead = true;
                    break;
                }
                else if (n < buff.length)
                {
                    lastRead = true;
                }
                textOfDevFile.append(buff, 0, n);
            }
            inputStream.close();
        } catch (Exception e) {
            // A failure partway through reading is logged, the reader is closed, and read()
            // returns false, leaving the previous inputPairs in place.
            Dbg.out("Exception (" + e + ") attempting to read from " + deviceFileName);
            Dbg.pst(e);
            try {
                inputStream.close();
            } catch (Exception e2) {
            }
            return false;
        }

        /* Tune the buffer size for next invocation */
        if (textOfDevFile.length() > tryToReadAtLeast)
            tryToReadAtLeast = textOfDevFile.length();

        try {
            /* Convert the content of the stream into an array of Strings */
            BufferedReader scanner =
                new BufferedReader(new StringReader(textOfDevFile.toString()));

            // An empty file makes read() return false here, leaving the previous inputPairs in
            // place.
            int nLines = 0;
            // Lines are counted in a first pass so inputPairs can be sized exactly. The second
            // pass re-parses the same text.
            for (; scanner.readLine() != null ; nLines++);

            /* Nothing read: no pairs to report */
            if (nLines == 0)
                return false;

            // Each successful read replaces inputPairs entirely. Lines without a delimiter leave
            // null entries, which getValue() skips.
            inputPairs = new String [nLines][2];

            scanner = new BufferedReader(new StringReader(textOfDevFile.toString()));

            /* Split each line into { key, value } pairs */
            for (int i=0; i<nLines; i++)
                inputPairs[i] = lineToPair(scanner.readLine());

        } catch (Exception e) {
            Dbg.out("Exception " + e);
            Dbg.pst(e);
            return false;
        }
        return true;
    }

    //------------------------------------------------------------------------

    /** This lets callers cache updates, to avoid partial writes to the
     *  text instrument file.
     *
     *
     *  @return  If no updates were cached, returns true. If updates were
     *           available and we had an open outputStream, all updates
     *           were successfully write()'ed to the file and this returns
     *           true. Else (we had data to write, but no outputStream open,
     *           or the write failed) return false.
     */
    public boolean write()
    {
        /* No cached updates? Nothing to do --> rapid return */
        if (outputPairs == null)
            return true;

        if (outputStream == null)
            return false;

        try {
            // outputPairs is never cleared, so each later write() resends every pair cached so
            // far. Pairs go out in the order their keys were first put, all in the one flush
            // below.
            for (int i=0; i<outputPairs.length; i++)
            {
                outputStream.write(pairToLine(outputPairs[i]));
                outputStream.newLine();
            }
            outputStream.flush();
        } catch (Exception e) {
            Dbg.out("Exception (" + e + ") attempting to write to " + deviceFileName);
            Dbg.pst(e);
            return false;
        }
        return true;
    }

    //------------------------------------------------------------------------

    /** Read the file to locate the key=value pair we want, return value */
    public String readValue(String k)
    {
        // Each call re-reads and re-parses the whole file.
        return !read() ? null : getValue(k);
    }

    //------------------------------------------------------------------------

    /** Cache value of k, then do a single update of all cached items */
    public boolean writeValue(String k, String v)
    {
        // write() sends every cached pair, not only k.
        return !putValue(k, v) ? false : write();
    }

    public boolean writeValue(String [] kv)
    {
        return kv != null && kv.length == 2
               ? writeValue(kv[0], kv[1]) : false;
    }

    //------------------------------------------------------------------------

    /** Return the key-value pairs from the last read() */
    public String [][] getAllPairs()
    {
        // This is the array held by the object, so changes made to it alter what getValue()
        // returns.
        return inputPairs;
    }

    //------------------------------------------------------------------------

    /** Read all the key-value pairs of the device file */
    public String [][] readAllPairs()
    {
        if (!read())
            return null;
        return getAllPairs();
    }

    //------------------------------------------------------------------------

}
