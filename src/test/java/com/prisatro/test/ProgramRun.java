package com.prisatro.test;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A program started as a user starts it, sh test.sh CLASS ARGS, with a sensor file of its own:
 * the test reads what it prints, answers on its stdin and presents fingers as it asks.
 */
class ProgramRun
{
  static final String END = "\u0000end";

  final Process process;
  final Path sensor;
  final Writer stdin;
  final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
  final StringBuilder transcript = new StringBuilder();

  ProgramRun(String... args) throws IOException
  {
    sensor = Files.createTempFile("sensor", ".txt");
    List<String> command = new ArrayList<>(List.of("sh", "test.sh"));
    command.addAll(List.of(args));
    ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
    builder.environment().put("BIOAPI_SENSOR", sensor.toString());
    process = builder.start();
    stdin = new OutputStreamWriter(process.getOutputStream());
    Thread reader = new Thread(() -> {
      try (BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream())))
      {
        for (String line; (line = out.readLine()) != null; )
          lines.add(line);
      }
      catch (IOException e) {}
      lines.add(END);
    });
    reader.setDaemon(true);
    reader.start();
  }

  /** Waits for the next line that holds text, and returns it. */
  String expect(String text) throws InterruptedException
  {
    for (;;)
    {
      String line = lines.poll(60, TimeUnit.SECONDS);
      if (line == null || line.equals(END))
      {
        lines.add(END);
        fail("no line with \"" + text + "\" in:\n" + transcript);
      }
      transcript.append(line).append('\n');
      if (line.contains(text))
        return line;
    }
  }

  void type(String line) throws IOException
  {
    stdin.write(line + "\n");
    stdin.flush();
  }

  /** Presents a finger a moment after the prompt, as a user would. */
  void present(String finger) throws Exception
  {
    Thread.sleep(300);
    Files.writeString(sensor, finger + "\n", StandardOpenOption.APPEND);
  }

  /** Waits for the prompt, then presents the finger. */
  void present(String prompt, String finger) throws Exception
  {
    expect(prompt);
    present(finger);
  }

  /** Waits for the program to end; returns all it printed. */
  String finish() throws Exception
  {
    if (!process.waitFor(90, TimeUnit.SECONDS))
      process.destroyForcibly();
    for (String line; (line = lines.poll(5, TimeUnit.SECONDS)) != null && !line.equals(END); )
      transcript.append(line).append('\n');
    Files.deleteIfExists(sensor);
    return transcript.toString();
  }
}
