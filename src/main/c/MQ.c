/*
 * MQ.c - the native side of com.prisatro.util.MQ, over POSIX message queues.
 */
#include <errno.h>
#include <fcntl.h>
#include <mqueue.h>
#include <stdlib.h>

#include "com_prisatro_util_MQ.h"

/* A failed call stores the C errno in the object's errno field and returns -1. */
static jint failure(JNIEnv *env, jobject self)
{
   int e = errno;
   jfieldID errnoField = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), "errno", "I");

   (*env)->SetIntField(env, self, errnoField, e);
   return(-1);
}

/* The order is the one MQ() reads them in. */
JNIEXPORT void JNICALL Java_com_prisatro_util_MQ_get_1cSymbols(JNIEnv *env, jobject self, jintArray symbols)
{
   jint values[] = { O_RDONLY, O_WRONLY, O_RDWR, O_CREAT, O_EXCL, O_NONBLOCK, EAGAIN, ENOENT, EACCES };

   (*env)->SetIntArrayRegion(env, symbols, 0, sizeof(values) / sizeof(values[0]), values);
}

JNIEXPORT jint JNICALL Java_com_prisatro_util_MQ_mq_1open(JNIEnv *env, jobject self, jstring name, jint flags)
{
   const char *cName = (*env)->GetStringUTFChars(env, name, NULL);
   mqd_t mqd;

   if (flags & O_CREAT)
      mqd = mq_open(cName, flags, 0600, NULL);
   else
      mqd = mq_open(cName, flags);
   (*env)->ReleaseStringUTFChars(env, name, cName);
   if (mqd == (mqd_t)-1)
      return(failure(env, self));
   return((jint)mqd);
}

JNIEXPORT jint JNICALL Java_com_prisatro_util_MQ_mq_1close(JNIEnv *env, jobject self, jint mqd)
{
   if (mq_close((mqd_t)mqd) == -1)
      return(failure(env, self));
   return(0);
}

/* Returns the length of the message received. */
JNIEXPORT jint JNICALL Java_com_prisatro_util_MQ_mq_1receive(JNIEnv *env, jobject self, jint mqd, jbyteArray buffer)
{
   jsize size = (*env)->GetArrayLength(env, buffer);
   char *message = malloc(size > 0 ? size : 1);
   ssize_t length = mq_receive((mqd_t)mqd, message, size, NULL);

   if (length == -1)
   {
      free(message);
      return(failure(env, self));
   }
   (*env)->SetByteArrayRegion(env, buffer, 0, length, (jbyte *)message);
   free(message);
   return((jint)length);
}

JNIEXPORT jint JNICALL Java_com_prisatro_util_MQ_mq_1getattr(JNIEnv *env, jobject self, jint mqd, jobject attr)
{
   struct mq_attr a;
   jclass attrClass;

   if (mq_getattr((mqd_t)mqd, &a) == -1)
      return(failure(env, self));
   attrClass = (*env)->GetObjectClass(env, attr);
   (*env)->SetLongField(env, attr, (*env)->GetFieldID(env, attrClass, "mq_flags", "J"), a.mq_flags);
   (*env)->SetLongField(env, attr, (*env)->GetFieldID(env, attrClass, "mq_maxmsg", "J"), a.mq_maxmsg);
   (*env)->SetLongField(env, attr, (*env)->GetFieldID(env, attrClass, "mq_msgsize", "J"), a.mq_msgsize);
   (*env)->SetLongField(env, attr, (*env)->GetFieldID(env, attrClass, "mq_curmsgs", "J"), a.mq_curmsgs);
   return(0);
}

JNIEXPORT jint JNICALL Java_com_prisatro_util_MQ_mq_1unlink(JNIEnv *env, jobject self, jstring name)
{
   const char *cName = (*env)->GetStringUTFChars(env, name, NULL);
   int status = mq_unlink(cName);

   (*env)->ReleaseStringUTFChars(env, name, cName);
   if (status == -1)
      return(failure(env, self));
   return(0);
}
