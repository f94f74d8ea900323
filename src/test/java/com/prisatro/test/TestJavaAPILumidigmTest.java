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
    run.expect("Present finger for enroll template 1");
    run.present("lucy-right-thumb");
    run.expect("Present finger for enroll template 2");
    run.present("lucy-right-index");
    assertEquals("2 templates found", run.expect("templates found"));
    run.expect("present user 100 finger for verify");
    run.present("lucy-right-thumb");
    assertEquals("OK = bio.BioVerify(handle, 100)", run.expect("BioVerify("));
    run.expect("present user 100 other finger for verify");
    run.present("somebody-else");
    assertEquals("VERIFY_FAILED = bio.BioVerify(handle, 100)", run.expect("BioVerify("));
    run.expect("Present Different Finger for BioEnrollTemplate Test:");
    run.present("lucy-left-thumb");
    run.expect("present badge 99 finger for verify");
    run.present("lucy-left-thumb");
    assertEquals("OK = bio.BioVerifyTemplate(handle, 99, template)", run.expect("BioVerifyTemplate"));
    assertEquals("score = 100", run.expect("score"));

    run.expect("All identifications in the next 30 seconds will be reported");
    run.present("lucy-right-index");
    assertTrue(run.expect("saw badge").startsWith("saw badge 100 index 1 score 100"));
    // identify mode leaves the fingers to the enrolls it is interrupted for
    run.expect("Present finger for enroll template 1");
    run.present("mark-right-thumb");
    assertEquals("OK = bio.BioEnroll(handle, 200, (byte)0, bp)", run.expect("BioEnroll("));
    run.expect("Present finger for enroll template 2");
    run.present("mark-right-index");
    assertEquals("OK = bio.BioEnroll(handle, 200, (byte)1, bp)", run.expect("BioEnroll("));
    assertEquals("    .badReads=1 .validReads=3", run.expect(".badReads"));
    run.expect("Resuming identification mode");
    run.present("mark-right-index");
    assertTrue(run.expect("saw badge").startsWith("saw badge 200 index 1 score 100"));

    run.expect("present user 100 finger for verify");
    run.present("lucy-right-thumb");
    assertEquals("OK = bio.BioVerify(handle, 100)", run.expect("BioVerify("));
    run.expect("template(100, 1)[00..0f] = 01 00 00 00 64 01 6c 75 63 79");
    assertEquals("OK= bio.BioPutTemplates(handle, templateList)", run.expect("BioPutTemplates"));
    run.expect("present user 100 finger for verify");
    run.present("lucy-right-index");
    assertEquals("OK = bio.BioVerify(handle, 100)", run.expect("BioVerify("));
    run.finish();
  }
}
