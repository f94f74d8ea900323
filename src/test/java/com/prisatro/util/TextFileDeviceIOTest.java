/*
 * Covers TextFileDeviceIO's key = value file: writing cached and direct pairs, reading them back,
 * splitting odd lines, and failing to open the file. One test swaps in a Writer that records each
 * write call, which shows that the cached pair and the new pair leave in a single write.
 */
package com.prisatro.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class TextFileDeviceIOTest
{
  @TempDir
  Path dir;

  @Test
  public void pairsWrittenAreReadBack() throws Exception
  {
    Path file = dir.resolve("atsconfig");
    TextFileDeviceIO device = new TextFileDeviceIO(file.toString());
    assertTrue(device.putValue("rate", "5"));
    assertTrue(device.writeValue("mode", "auto"));
    device.shutdown();
    // Each pair is written as key, " = ", value and a trailing space, one pair per line.
    assertEquals("rate = 5 \nmode = auto \n", Files.readString(file));

    // each line keeps the space that pairToLine ends it with
    assertEquals("auto ", device.readValue("mode"));
    assertArrayEquals(new String[][] {{"rate", "5 "}, {"mode", "auto "}}, device.readAllPairs());
  }

  @Test
  public void cachedPairsGoToTheDeviceInOneWrite()
  {
    List<String> writes = new ArrayList<>();
    TextFileDeviceIO device = new TextFileDeviceIO(dir.resolve("atsleds").toString());
    device.outputStream = new BufferedWriter(new Writer()
    {
      public void write(char[] text, int offset, int length)
      {
        writes.add(new String(text, offset, length));
      }
      public void flush() {}
      public void close() {}
    });
    device.putValue("red", "on");
    assertTrue(device.writeValue("green", "off"));
    assertEquals(List.of("red = on \ngreen = off \n"), writes);
  }

  @Test
  public void linesWithoutTheDelimiterAndMissingKeys() throws Exception
  {
    Path file = dir.resolve("leds");
    TextFileDeviceIO device = new TextFileDeviceIO(file.toString());
    Files.writeString(file, "red = on\nno delimiter here\ngreen = a = b\n = empty key\n");
    String[][] pairs = device.readAllPairs();
    assertEquals(4, pairs.length);
    // A line without the delimiter and a line with an empty key each give a null entry but still
    // count toward the length of 4.
    assertNull(pairs[1]);
    assertNull(pairs[3]);
    // The line is split at its last " = ", so "green = a = b" gives the key "green = a" and the
    // value "b".
    assertArrayEquals(new String[] {"green = a", "b"}, pairs[2]);
    assertEquals("on", device.getValue("red"));
    assertNull(device.getValue("blue"));
    assertNull(device.getValue("no delimiter here"));
  }

  @Test
  public void aFileThatCannotBeOpened()
  {
    TextFileDeviceIO device = new TextFileDeviceIO(dir.resolve("missing/dir/file").toString());
    // With nothing cached, write returns true even though the file cannot be opened; writing a
    // pair fails, and every read gives false or null.
    assertTrue(device.write());
    assertFalse(device.writeValue("rate", "5"));
    assertFalse(device.read());
    assertNull(device.readValue("rate"));
    assertNull(device.readAllPairs());
  }
}
