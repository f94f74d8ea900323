/*
 * Follows the demo program for the second reader type through its whole script. It enrolls two
 * fingers for badge 100 and verifies a matching and a foreign finger. It verifies a finger against
 * an enrolled template that is returned instead of stored, then enters identify mode, which two
 * enrolls for badge 200 interrupt. Finally it reads templates out and puts them back with
 * BioPutTemplates. Each finger is appended to the sensor file just after its prompt appears, so
 * the fingers must follow the order of the program's prompts.
 */
package com.prisatro.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

public class TestJavaAPILumidigmTest
{
  @Test
  public void enrollsVerifiesIdentifiesAndPutsTemplatesBack() throws Exception
  {
    ProgramRun run = new ProgramRun("TestJavaAPILumidigm", "Lumidigm");
    run.present("Present finger for enroll template 1", "lucy-right-thumb");
    run.present("Present finger for enroll template 2", "lucy-right-index");
    assertEquals("2 templates found", run.expect("templates found"));
    run.present("present user 100 finger for verify", "lucy-right-thumb");
    assertEquals("OK = bio.BioVerify(handle, 100)", run.expect("BioVerify("));
    // A different person's finger against badge 100 gives VERIFY_FAILED rather than an error code.
    run.present("present user 100 other finger for verify", "somebody-else");
    assertEquals("VERIFY_FAILED = bio.BioVerify(handle, 100)", run.expect("BioVerify("));
    run.present("Present Different Finger for BioEnrollTemplate Test:", "lucy-left-thumb");
    run.present("present badge 99 finger for verify", "lucy-left-thumb");
    assertEquals("OK = bio.BioVerifyTemplate(handle, 99, template)", run.expect("BioVerifyTemplate"));
    assertEquals("score = 100", run.expect("score"));

    run.present("All identifications in the next 30 seconds will be reported", "lucy-right-index");
    // Index 1 is badge 100's second enroll, whose finger is the one presented here.
    assertTrue(run.expect("saw badge").startsWith("saw badge 100 index 1 score 100"));
    // identify mode leaves the fingers to the enrolls it is interrupted for
    run.present("Present finger for enroll template 1", "mark-right-thumb");
    assertEquals("OK = bio.BioEnroll(handle, 200, (byte)0, bp)", run.expect("BioEnroll("));
    run.present("Present finger for enroll template 2", "mark-right-index");
    assertEquals("OK = bio.BioEnroll(handle, 200, (byte)1, bp)", run.expect("BioEnroll("));
    assertEquals("    .badReads=1 .validReads=3", run.expect(".badReads"));
    run.present("Resuming identification mode", "mark-right-index");
    assertTrue(run.expect("saw badge").startsWith("saw badge 200 index 1 score 100"));

    run.present("present user 100 finger for verify", "lucy-right-thumb");
    assertEquals("OK = bio.BioVerify(handle, 100)", run.expect("BioVerify("));
    // Only the line's presence is checked, but since expect reads lines in order, the template
    // dump must be printed before the BioPutTemplates result below.
    run.expect("template(100, 1)[00..0f] = 01 00 00 00 64 01 6c 75 63 79");
    assertEquals("OK= bio.BioPutTemplates(handle, templateList)", run.expect("BioPutTemplates"));
    // Verifying the index 1 finger after BioPutTemplates shows that the templates put back include
    // badge 100's second finger.
    run.present("present user 100 finger for verify", "lucy-right-index");
    assertEquals("OK = bio.BioVerify(handle, 100)", run.expect("BioVerify("));
    run.finish();
  }
}
