/*
 * HardwareWatchdog.c - the native side of com.prisatro.util.HardwareWatchdog: the Linux kernel
 * watchdog, /dev/watchdog. Each write to it is a keep-alive.
 */
#include <errno.h>
#include <fcntl.h>
#include <unistd.h>

#include "com_prisatro_util_HardwareWatchdog.h"

static int watchdog = -1;

/* Returns 0 or the C errno. */
JNIEXPORT jint JNICALL Java_com_prisatro_util_HardwareWatchdog_watchdogOpen(JNIEnv *env, jobject self)
{
   int fd = open("/dev/watchdog", O_WRONLY);

   if (fd == -1)
      return(errno);
   if (watchdog != -1)
      close(watchdog);
   watchdog = fd;
   return(0);
}

/* Returns 0 or the C errno. */
JNIEXPORT jint JNICALL Java_com_prisatro_util_HardwareWatchdog_hit(JNIEnv *env, jobject self)
{
   if (write(watchdog, "\0", 1) == -1)
      return(errno);
   return(0);
}
