/*
 * Runs the main API demo program in two modes. With no extra arguments it enrolls and verifies two
 * badges with primary and secondary fingers, reports identifications, and deletes all templates at
 * exit. With flash and a file name it loads S-records from that file. flashFile builds such a file
 * from sRecord lines, each prefixed with a record number, so the two flash tests differ only in
 * that numbering.
 */
package com.prisatro.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

public class TestJavaAPITest
{
  @Test
  public void readerRunReportsIdentificationsFromTheQueue() throws Exception
  {
    ProgramRun run = new ProgramRun("TestJavaAPI", "Suprema");
    run.present("Present finger for enroll", "alice-right-thumb");
    run.present("present finger for verify", "alice-right-thumb");
    assertEquals("OK = bio.BioVerify(handle, 12345)", run.expect("BioVerify("));
    run.present("Enroll a secondary finger for badge 12345", "alice-left-thumb");
    run.expect("Choose another badge number:");
    run.type("77");
    run.present("Enroll a finger for badge number 77", "bob-left-index");
    run.present("present badge 77 finger for verify", "bob-left-index");
    assertEquals("OK = bio.BioVerifyTemplate(handle, 77, template)", run.expect("BioVerifyTemplate"));
    run.expect("Select a badge number for a secondary enroll:");
    run.type("77");
    run.present("Enroll a secondary finger for badge number 77", "bob-right-index");
    run.present("present badge 77 secondary finger for verify", "bob-right-index");
    assertEquals("4 templates found", run.expect("templates found"));
    assertEquals("2 distinct badges found", run.expect("distinct badges"));

    run.present("All identifications in the next 30 seconds will be reported", "alice-left-thumb");
    // The identified finger is badge 12345's secondary enroll, hence index 1.
    assertTrue(run.expect("saw badge").startsWith("saw badge 12345 index 1 score 100 after"));
    // A finger that matches no template gives a failed identification with code -10 instead of a
    // badge.
    run.present("nobody-i-know");
    assertTrue(run.expect("Saw failed").startsWith("Saw failed identification attempt (code -10) after"));
    run.present("Resuming identification mode", "bob-left-index");
    assertTrue(run.expect("saw badge").startsWith("saw badge 77 index 0 score 100 after"));
    // Identify mode is switched off with a null argument before the final deletion, which the next
    // expect requires to come after it.
    assertEquals("OK= bio.BioSetModeIdentify(handle, null)", run.expect("BioSetModeIdentify(handle, null)"));
    run.expect("Deleting all templates");
    assertTrue(run.finish().endsWith("0 templates left in the device\n"));
  }

  /** An S-record of the given type and bytes (address included), with its checksum. */
  static String sRecord(int type, int... bytes)
  {
    // The count field is the number of address and data bytes plus one checksum byte; sRecord(9,
    // 0x10, 0x00) therefore starts S903, and the sum starts at 3.
    StringBuilder text = new StringBuilder(String.format("S%d%02X", type, bytes.length + 1));
    int sum = bytes.length + 1;
    for (int b : bytes)
    {
      text.append(String.format("%02X", b));
      sum += b;
    }
    // The checksum is the ones' complement of the low byte of count plus all bytes: for S9 with
    // 0x10, 0x00 the sum is 3 + 0x10 = 0x13, giving EC and the record S9031000EC.
    return text.append(String.format("%02X", ~sum & 0xFF)).toString();
  }

  static Path flashFile(int... numbers) throws Exception
  {
    // Two address bytes followed by the version text as ASCII, which the after-flashing check
    // expects the program to report.
    int[] header = {0, 0, 'S', 'u', 'p', 'r', 'e', 'm', 'a', ' ', '2', '.', '0'};
    String[] records = {sRecord(0, header), sRecord(1, 0x10, 0x00, 1, 2, 3, 4), sRecord(9, 0x10, 0x00)};
    StringBuilder text = new StringBuilder();
    for (int i = 0; i < numbers.length; i++)
      text.append("FPFL\u001e").append(numbers[i]).append('\u001e').append(records[i]).append('\n');
    Path file = Files.createTempFile("flash", ".s19");
    Files.writeString(file, text);
    return file;
  }

  @Test
  public void flashLoadReportsTheImagesVersion() throws Exception
  {
    ProgramRun run = new ProgramRun("TestJavaAPI", "Suprema", "flash", flashFile(0, 1, 2).toString());
    assertEquals("Version String before Flashing = Suprema stand-in 1.0", run.expect("before Flashing"));
    assertEquals("Version String after Flashing = Suprema 2.0", run.expect("after Flashing"));
    assertTrue(run.finish().endsWith("Successfully flashed 3 records\n"));
  }

  @Test
  public void flashLoadStopsAtARecordOutOfSequence() throws Exception
  {
    // Numbering 0, 2, 3 skips 1, so loading stops at the second record and the program reports the
    // mismatch as its last line.
    ProgramRun run = new ProgramRun("TestJavaAPI", "Suprema", "flash", flashFile(0, 2, 3).toString());
    assertTrue(run.finish().endsWith("Unexpected line number: got 2 while expecting 1\n"));
  }
}
