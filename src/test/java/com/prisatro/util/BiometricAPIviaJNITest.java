/*
 * Checks the reader rules in-process through BiometricAPIviaJNI. Each test opens a reader with all
 * templates deleted, queues finger strings in the sensor file named by BIOAPI_SENSOR, then calls
 * the API and checks result codes and out-parameters. The shared IntPass and BytePass carry
 * results out of calls, and enroll and count wrap the usual calls on the reader opened before each
 * test. Fingers are used in file order, one per scanning call, so each present must come before
 * the call that scans.
 */
package com.prisatro.util;

import static com.prisatro.util.BiometricAPI.*;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The readers' rules, through BiometricAPIviaJNI and the stand-in readers; fingers are queued in
 *  the sensor file that the build names in BIOAPI_SENSOR before each call that scans. */
public class BiometricAPIviaJNITest
{
  BiometricAPIviaJNI bio = new BiometricAPIviaJNI();
  IntPass ip = new IntPass();
  BytePass bp = new BytePass();
  int suprema;

  /**
   * Initializes a reader of the given type and deletes every template, since null id and class
   * lists mean all; each test so starts from an empty store and gets the handle back.
   */
  static int open(BiometricAPIviaJNI bio, int type)
  {
    IntPass handle = new IntPass();
    assertEquals(BIOAPI_OK, bio.BioInitialization(handle, type, (byte)3));
    assertEquals(BIOAPI_OK, bio.BioTemplateDelete(handle.i, null, null));
    return handle.i;
  }

  /**
   * The path comes from the environment the build sets; without the variable Path.of gets null and
   * class setup fails.
   */
  static final Path sensor = Path.of(System.getenv("BIOAPI_SENSOR"));

  static
  {
    // this process has taken no line yet: the file starts empty
    try { Files.writeString(sensor, ""); } catch (java.io.IOException e) { throw new RuntimeException(e); }
  }

  static void present(String... fingers) throws Exception
  {
    // Appends one line per finger and removes nothing, so fingers not yet scanned stay queued
    // ahead of these.
    Files.writeString(sensor, String.join("\n", fingers) + "\n", StandardOpenOption.APPEND);
  }

  void enroll(int badge, int index, String finger) throws Exception
  {
    present(finger);
    assertEquals(BIOAPI_OK, bio.BioEnroll(suprema, badge, (byte)index, bp));
  }

  int count()
  {
    assertEquals(BIOAPI_OK, bio.BioGetTemplateCount(suprema, ip));
    return ip.i;
  }

  @BeforeEach
  void openSuprema()
  {
    suprema = open(bio, BIOAPI_SUPREMA);
  }

  @Test
  public void templatesGotDeletedAndPutBackVerifyAgain() throws Exception
  {
    enroll(5, 0, "carol-right-thumb");
    enroll(5, 1, "carol-left-index");
    byte[][] rows = new byte[3][SUPREMA_TEMPLATE_SIZE];
    // Rows follow the requested (badge, class) order: byte 5 of each row matches the finger index
    // asked for, and badge 6, which has no template, leaves its row null.
    assertEquals(BIOAPI_OK, bio.BioGetTemplates(suprema, new int[]{5, 5, 6}, new byte[]{1, 0, 0}, rows));
    assertEquals(1, rows[0][0]);
    assertEquals(1, rows[0][5]);
    assertEquals(0, rows[1][5]);
    assertNull(rows[2]);

    assertEquals(BIOAPI_OK, bio.BioTemplateDelete(suprema, null, null));
    assertEquals(0, count());
    present("carol-left-index");
    // With the store emptied, the enrolled finger no longer verifies; this is the baseline for
    // putting the rows back.
    assertEquals(BIOAPI_VERIFY_FAILED, bio.BioVerify(suprema, 5));

    // rows still holds the null third row, yet only the two templates are stored, as the count of
    // 2 shows.
    assertEquals(BIOAPI_OK, bio.BioPutTemplates(suprema, rows));
    assertEquals(2, count());
    present("carol-left-index");
    assertEquals(BIOAPI_OK, bio.BioVerify(suprema, 5));
    assertEquals(BIOAPI_OK, bio.BioGetVerifyScore(suprema, 5, bp));
    assertEquals(100, bp.b);
    // Asking for badge 6, which was not the verified badge, gives NO_PREVIOUS_VERIFY instead of a
    // score.
    assertEquals(BIOAPI_NO_PREVIOUS_VERIFY, bio.BioGetVerifyScore(suprema, 6, bp));

    // without classes, the rows take the badge's templates by finger index
    byte[][] byBadge = new byte[2][SUPREMA_TEMPLATE_SIZE];
    assertEquals(BIOAPI_OK, bio.BioGetTemplates(suprema, new int[]{5}, null, byBadge));
    assertEquals(0, byBadge[0][5]);
    assertEquals(1, byBadge[1][5]);
  }

  @Test
  public void enrolledTemplatesAreReturnedNotStoredAndVerifyOnlyTheirFinger() throws Exception
  {
    byte[] template = new byte[SUPREMA_TEMPLATE_SIZE];
    present("dave-right-thumb");
    // Enrolling into a template fills the array and leaves the store empty, but the enroll quality
    // query still reports badge 7.
    assertEquals(BIOAPI_OK, bio.BioEnrollTemplate(suprema, 7, (byte)0, bp, template));
    assertEquals(0, count());
    assertEquals(BIOAPI_OK, bio.BioGetEnrollQuality(suprema, ip, bp));
    assertEquals(7, ip.i);
    present("dave-right-thumb", "erin-right-thumb");
    // Two fingers are queued for the two verifies: the first matches the template, and the second
    // belongs to someone else and fails.
    assertEquals(BIOAPI_OK, bio.BioVerifyTemplate(suprema, 7, template));
    assertEquals(BIOAPI_VERIFY_FAILED, bio.BioVerifyTemplate(suprema, 7, template));
    // A 10-byte array, shorter than the template size, is refused with INVALID, so no finger is
    // queued for this call.
    assertEquals(BIOAPI_INVALID, bio.BioEnrollTemplate(suprema, 7, (byte)0, bp, new byte[10]));

    present("dave-right-thumb");
    // The template list may hold a null entry; the match against the second entry gives OK, and
    // the score is then read with badge -1.
    assertEquals(BIOAPI_OK, bio.BioVerifyAgainstTemplates(suprema, new byte[][]{null, template}));
    assertEquals(BIOAPI_OK, bio.BioGetVerifyScore(suprema, -1, bp));
  }

  @Test
  public void idsAndPresenceWithAndWithoutClassLists() throws Exception
  {
    enroll(1, 0, "frank-right-thumb");
    enroll(1, 1, "frank-left-thumb");
    enroll(2, 0, "gina-right-thumb");

    int[] ids = new int[3];
    byte[] classes = new byte[3];
    // With a class list each template counts separately, so the three slots fill as (1,0), (1,1),
    // (2,0).
    assertEquals(BIOAPI_OK, bio.BioGetAllTemplateIds(suprema, ids, classes, ip));
    assertEquals(3, ip.i);
    assertArrayEquals(new int[]{1, 1, 2}, ids);
    assertArrayEquals(new byte[]{0, 1, 0}, classes);
    // Without classes the ids are distinct badges, 2 of them, which puts 2 into ids[1].
    assertEquals(BIOAPI_OK, bio.BioGetAllTemplateIds(suprema, ids, null, ip));
    assertEquals(2, ip.i);
    assertEquals(2, ids[1]);
    int[] two = new int[2];
    // Arrays of two take only two of the three templates, and ip reports the number written, 2.
    assertEquals(BIOAPI_OK, bio.BioGetAllTemplateIds(suprema, two, new byte[2], ip));
    assertEquals(2, ip.i);

    // With classes each (id, class) pair is checked: badge 1 has a class 1 template and badge 2
    // has not, so the count is 1.
    assertEquals(BIOAPI_OK, bio.BioAreTemplateIdsPresent(suprema, new int[]{1, 2}, new byte[]{1, 1}, ip));
    assertEquals(1, ip.i);
    // Without classes only the badge is checked: 1 and 2 exist and 3 does not.
    assertEquals(BIOAPI_OK, bio.BioAreTemplateIdsPresent(suprema, new int[]{1, 2, 3}, null, ip));
    assertEquals(2, ip.i);

    // Deleting badge 1 with class 1 removes one template, null classes then remove the rest of
    // badge 1, and an empty id list removes everything left.
    assertEquals(BIOAPI_OK, bio.BioTemplateDelete(suprema, new int[]{1}, new byte[]{1}));
    assertEquals(2, count());
    assertEquals(BIOAPI_OK, bio.BioTemplateDelete(suprema, new int[]{1}, null));
    assertEquals(1, count());
    assertEquals(BIOAPI_OK, bio.BioTemplateDelete(suprema, new int[0], null));
    assertEquals(0, count());
  }

  @Test
  public void noFingerBadHandleAndUnsupportedCalls() throws Exception
  {
    long start = System.currentTimeMillis();
    assertEquals(BIOAPI_NOT_PRESENTED, bio.BioVerify(suprema, 1));
    // With no finger queued, the scan waits at least 4 seconds before it returns NOT_PRESENTED.
    assertTrue(System.currentTimeMillis() - start >= 4000);
    // Neither handle passed here is accepted; both calls answer INVALID.
    assertEquals(BIOAPI_INVALID, bio.BioGetTemplateCount(0, ip));
    assertEquals(BIOAPI_INVALID, bio.BioEnroll(BIOAPI_LUMIDIGM + 2, 1, (byte)0, bp));

    int cogent = open(bio, BIOAPI_COGENT);
    // Supported calls depend on the reader type: this type refuses template security and sub type
    // but keeps a threshold, which reads back as set.
    assertEquals(BIOAPI_NOT_SUPPORTED, bio.BioSetTemplateSecurity(cogent, null, null, (byte)50));
    assertEquals(BIOAPI_NOT_SUPPORTED, bio.BioGetDeviceSubType(cogent, ip));
    assertEquals(BIOAPI_OK, bio.BioThreshold(cogent, 5));
    assertEquals(BIOAPI_OK, bio.BioGetThreshold(cogent, ip));
    assertEquals(5, ip.i);
    int bioscrypt = open(bio, BIOAPI_BIOSCRYPT);
    // This type refuses calibration but reports sub type 1.
    assertEquals(BIOAPI_NOT_SUPPORTED, bio.BioCalibrate(bioscrypt));
    assertEquals(BIOAPI_OK, bio.BioGetDeviceSubType(bioscrypt, ip));
    assertEquals(1, ip.i);
  }

  @Test
  public void enrollQualityAgainstBioscryptThresholds() throws Exception
  {
    int lumidigm = open(bio, BIOAPI_LUMIDIGM);
    // A newly opened reader has had no enroll or verify, so both queries report that instead of a
    // value.
    assertEquals(BIOAPI_NO_PREVIOUS_ENROLL, bio.BioGetEnrollQuality(lumidigm, ip, bp));
    assertEquals(BIOAPI_NO_PREVIOUS_VERIFY, bio.BioGetVerifyScore(lumidigm, -1, bp));

    int bioscrypt = open(bio, BIOAPI_BIOSCRYPT);
    BioscryptQuality_struct q = new BioscryptQuality_struct();
    q.qualityThresholds = new byte[]{40, 60, 80};
    q.contentThresholds = new byte[]{80, 60, 40};
    // The three fingers give the quality and content values noted at each enroll; an enroll passes
    // only when quality and content meet the thresholds at the same index, e.g. 50 and 50 fail
    // (40, 80) on content and (60, 60) and (80, 40) on quality.
    present("abcde", "abcdeabcde", "abcdefghi");
    // quality 50, content 50: no pair of thresholds is met
    assertEquals(BIOAPI_ENROLL_FAILED, bio.BioEnroll(bioscrypt, 9, (byte)0, q));
    assertEquals(50, q.quality);
    assertEquals(50, q.content);
    // quality 50, content 100: meets (40, 80)
    assertEquals(BIOAPI_OK, bio.BioEnroll(bioscrypt, 9, (byte)0, q));
    assertEquals(100, q.content);
    // quality 90, content 90: meets (80, 40)
    assertEquals(BIOAPI_OK, bio.BioEnroll(bioscrypt, 9, (byte)1, q));
    // The quality query reports the last enroll: badge 9 with quality 90.
    assertEquals(BIOAPI_OK, bio.BioGetEnrollQuality(bioscrypt, ip, q));
    assertEquals(9, ip.i);
    assertEquals(90, q.quality);
  }

  @Test
  public void diagnosticsCountWhatHappenedAndDateTheLastPowerCycle() throws Exception
  {
    BioDiagnostics_struct before = new BioDiagnostics_struct(), after = new BioDiagnostics_struct();
    assertEquals(BIOAPI_OK, bio.BioDiagnostics(suprema, before));
    enroll(3, 0, "hank-right-thumb");
    // Three fingers for three scans: the short one fails the second enroll, the next matches badge
    // 3, and the last belongs to someone else.
    present("aa", "hank-right-thumb", "ivan-right-thumb");
    assertEquals(BIOAPI_ENROLL_FAILED, bio.BioEnroll(suprema, 3, (byte)1, bp));
    assertEquals(BIOAPI_OK, bio.BioVerify(suprema, 3));
    assertEquals(BIOAPI_VERIFY_FAILED, bio.BioVerify(suprema, 3));
    // The pause moves the clock past the second of the first reading, so the new power cycle time
    // can be strictly later.
    Thread.sleep(1100);
    assertEquals(BIOAPI_OK, bio.BioPowerOff(suprema));
    long now = System.currentTimeMillis() / 1000;
    assertEquals(BIOAPI_OK, bio.BioDiagnostics(suprema, after));

    assertEquals(before.validEnrolls + 1, after.validEnrolls);
    assertEquals(before.badEnrolls + 1, after.badEnrolls);
    assertEquals(before.validReads + 1, after.validReads);
    assertEquals(before.badReads + 1, after.badReads);
    // the call after power off powered the reader back on
    assertEquals(before.powerCycleCount + 1, after.powerCycleCount);
    // The power cycle time is in seconds since 1970 and must match the local clock to within one
    // second.
    assertTrue(Math.abs(after.powerCycleTime - now) <= 1, after.powerCycleTime + " against " + now);
    assertTrue(after.powerCycleTime > before.powerCycleTime);
  }

  @Test
  public void flashRecordsMustComeInSequenceWithTheirChecksum()
  {
    IntPass next = new IntPass(), done = new IntPass();
    int cogent = open(bio, BIOAPI_COGENT);
    // Records are numbered from 0, so starting at 1 is refused, and next reports 0 as the number
    // expected.
    assertEquals(BIOAPI_FLASH_LOAD_BAD_SEQ, bio.BioFlashLoad(cogent, "1\u001eS9030000FC".getBytes(), next, done));
    assertEquals(0, next.i);
    // Here the checksum is one too high: 05+00+10+AA+BB = 0x17A, whose low byte complemented is
    // 85, so 86 marks a bad record.
    assertEquals(BIOAPI_FLASH_ERROR_BAD_REC, bio.BioFlashLoad(cogent, "0\u001eS1050010AABB86".getBytes(), next, done));
    assertEquals(BIOAPI_OK, bio.BioFlashLoad(cogent, "0\u001eS1050010AABB85".getBytes(), next, done));
    assertEquals(1, next.i);
    assertEquals(0, done.i);
    // The S9 record ends the load: done becomes 1 and next goes back to 0 (checksum: 03+00+00 = 3,
    // complement FC).
    assertEquals(BIOAPI_OK, bio.BioFlashLoad(cogent, "1\u001eS9030000FC".getBytes(), next, done));
    assertEquals(1, done.i);
    assertEquals(0, next.i);
  }
}
