/*
 * Drives the interactive fingerprint menu end to end through ProgramRun. Two badges are enrolled,
 * a non-numeric badge is rejected, and verify is checked with a matching and a non-matching
 * finger. Templates are then listed, one badge is deleted and the list is checked again before
 * exiting. Each step waits for the menu's prompt before typing, and expect discards lines up to
 * its match, so every check also requires its line to come after the previous one.
 */
package com.prisatro.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

public class TestFingerprintsTest
{
  @Test
  public void enrollsVerifiesListsAndDeletesFromTheMenu() throws Exception
  {
    ProgramRun run = new ProgramRun("TestFingerprints", "Suprema");
    assertEquals("finger print reader version = Suprema stand-in 1.0", run.expect("version"));
    enroll(run, "100", "alice-right-thumb");
    enroll(run, "200", "bob-left-index");

    run.expect("Action:");
    run.type("1");
    run.expect("badge number?");
    run.type("abc");
    // The bad entry only prints the exception and goes back to the menu, so the next verify starts
    // at a fresh Action: prompt.
    run.expect("bad badge number exception=java.lang.NumberFormatException");

    verify(run, "alice-right-thumb", "Verified Badge 100 result = OK");
    // Both verifies claim badge 100; this finger was enrolled for badge 200, so the match fails.
    verify(run, "bob-left-index", "Verified Badge 100 result = VERIFY_FAILED");

    run.expect("Action:");
    run.type("3");
    run.expect("2 templates found:");
    // Listing prints one (badge, finger index) line per template, here 100 before 200; both
    // enrolls used index 0.
    assertEquals("(100, 0)", run.expect("("));
    assertEquals("(200, 0)", run.expect("("));

    run.expect("Action:");
    run.type("4");
    run.expect("Enter badge number to delete:");
    run.type("100");
    run.expect("Action:");
    run.type("3");
    run.expect("1 templates found:");
    assertEquals("(200, 0)", run.expect("("));
    run.expect("Action:");
    run.type("0");
    run.expect("exiting");
    assertTrue(run.finish().endsWith("exiting\n"));
  }

  static void enroll(ProgramRun run, String badge, String finger) throws Exception
  {
    run.expect("Action:");
    run.type("1");
    run.expect("badge number?");
    run.type(badge);
    run.expect("Enroll a finger for badge number " + badge + " (primary)");
    // Waits for the prompt, then appends the finger to the sensor file, where the reader's scan
    // picks it up.
    run.present("Present finger to enroll", finger);
    assertEquals("quality = 100", run.expect("quality"));
  }

  static void verify(ProgramRun run, String finger, String result) throws Exception
  {
    run.expect("Action:");
    run.type("2");
    run.expect("badge number?");
    run.type("100");
    run.present("Present finger to verify", finger);
    assertEquals(result, run.expect("Verified Badge"));
  }
}
