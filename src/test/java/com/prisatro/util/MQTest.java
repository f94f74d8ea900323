/*
 * Exercises the POSIX message queue wrapper MQ backed by the native library. A queue named after
 * the process id is created non-blocking and its attributes are read. An empty receive then fails
 * with EAGAIN, and the queue is closed and unlinked. Opening a missing name without O_CREAT fails
 * with ENOENT. Failing calls return -1 and leave the code in mq.errno.
 */
package com.prisatro.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

public class MQTest
{
  static {System.loadLibrary("ATSJavaAPI");}

  @Test
  public void emptyQueueAnswersEagainThenClosesAndUnlinks()
  {
    MQ mq = new MQ();
    String name = "/MQTest." + ProcessHandle.current().pid();
    int mqd = mq.mq_open(name, mq.O_CREAT | mq.O_RDWR | mq.O_NONBLOCK);
    assertTrue(mqd >= 0, "errno " + mq.errno);

    MQ.mq_attr_struct attr = mq.new mq_attr_struct();
    assertEquals(0, mq.mq_getattr(mqd, attr));
    assertTrue(attr.mq_msgsize > 0);
    assertEquals(mq.O_NONBLOCK, attr.mq_flags & mq.O_NONBLOCK);
    assertEquals(0, attr.mq_curmsgs);

    assertEquals(-1, mq.mq_receive(mqd, new byte[(int)attr.mq_msgsize]));
    assertEquals(mq.EAGAIN, mq.errno);

    assertEquals(0, mq.mq_close(mqd));
    assertEquals(0, mq.mq_unlink(name));
  }

  @Test
  public void openingAMissingQueueWithoutCreateAnswersEnoent()
  {
    MQ mq = new MQ();
    assertEquals(-1, mq.mq_open("/MQTest.missing." + ProcessHandle.current().pid(), mq.O_RDONLY));
    assertEquals(mq.ENOENT, mq.errno);
  }
}
