/*
 * BiometricAPIviaJNI.c - the native side of com.prisatro.util.BiometricAPIviaJNI: it reads the
 * Java arguments, calls the readers' C API (bioapi.h) and writes the results back into the same
 * objects and arrays.
 */
#include <stdlib.h>
#include <string.h>

#include "bioapi.h"
#include "com_prisatro_util_BiometricAPIviaJNI.h"

#define FUNCTION(name) JNIEXPORT jint JNICALL Java_com_prisatro_util_BiometricAPIviaJNI_##name

/***************************************************************************
 * Fields of the argument objects
 ***************************************************************************/

static jfieldID field(JNIEnv *env, jobject object, const char *name, const char *signature)
{
   return((*env)->GetFieldID(env, (*env)->GetObjectClass(env, object), name, signature));
}

/* IntPass.i */
static void setInt(JNIEnv *env, jobject pass, int value)
{
   if (pass != NULL)
      (*env)->SetIntField(env, pass, field(env, pass, "i", "I"), value);
}

static int getInt(JNIEnv *env, jobject pass)
{
   return(pass == NULL ? 0 : (*env)->GetIntField(env, pass, field(env, pass, "i", "I")));
}

/* BytePass.b */
static void setByte(JNIEnv *env, jobject pass, unsigned char value)
{
   if (pass != NULL)
      (*env)->SetByteField(env, pass, field(env, pass, "b", "B"), (jbyte)value);
}

/* StringPass.s */
static void setString(JNIEnv *env, jobject pass, const char *value)
{
   if (pass != NULL)
      (*env)->SetObjectField(env, pass, field(env, pass, "s", "Ljava/lang/String;"),
                             (*env)->NewStringUTF(env, value));
}

/* Copies a threshold array of BioscryptQuality_struct; returns its length, 0 for null. */
static int getThresholds(JNIEnv *env, jobject qReported, const char *name, unsigned char *values)
{
   jbyteArray array = (*env)->GetObjectField(env, qReported, field(env, qReported, name, "[B"));
   int length;

   if (array == NULL)
      return(0);
   length = (*env)->GetArrayLength(env, array);
   if (length > 256)
      length = 256;
   (*env)->GetByteArrayRegion(env, array, 0, length, (jbyte *)values);
   return(length);
}

/* BioscryptQuality_struct into a BioQuality that points at the caller's threshold buffers. */
static void getQuality(JNIEnv *env, jobject qReported, BioQuality *quality,
                       unsigned char *qualityThresholds, unsigned char *contentThresholds)
{
   int nQuality, nContent;

   memset(quality, 0, sizeof(*quality));
   if (qReported == NULL)
      return;
   quality->quality = (unsigned char)(*env)->GetByteField(env, qReported, field(env, qReported, "quality", "B"));
   quality->content = (unsigned char)(*env)->GetByteField(env, qReported, field(env, qReported, "content", "B"));
   nQuality = getThresholds(env, qReported, "qualityThresholds", qualityThresholds);
   nContent = getThresholds(env, qReported, "contentThresholds", contentThresholds);
   quality->qualityThresholds = qualityThresholds;
   quality->contentThresholds = contentThresholds;
   quality->thresholdCount = nQuality < nContent ? nQuality : nContent;
}

static void setQuality(JNIEnv *env, jobject qReported, const BioQuality *quality)
{
   if (qReported == NULL)
      return;
   (*env)->SetByteField(env, qReported, field(env, qReported, "quality", "B"), (jbyte)quality->quality);
   (*env)->SetByteField(env, qReported, field(env, qReported, "content", "B"), (jbyte)quality->content);
}

/***************************************************************************
 * Arrays
 ***************************************************************************/

/* int[] and byte[] lists: a copy, or NULL for null; free() it after the call. */
static int *getInts(JNIEnv *env, jintArray array, int *length)
{
   int *values;

   *length = array == NULL ? 0 : (*env)->GetArrayLength(env, array);
   if (array == NULL)
      return(NULL);
   values = malloc((*length > 0 ? *length : 1) * sizeof(int));
   (*env)->GetIntArrayRegion(env, array, 0, *length, (jint *)values);
   return(values);
}

static unsigned char *getBytes(JNIEnv *env, jbyteArray array, int *length)
{
   unsigned char *values;

   *length = array == NULL ? 0 : (*env)->GetArrayLength(env, array);
   if (array == NULL)
      return(NULL);
   values = malloc(*length > 0 ? *length : 1);
   (*env)->GetByteArrayRegion(env, array, 0, *length, (jbyte *)values);
   return(values);
}

/* The rows of a byte[][]: copies, with NULL for null rows. */
typedef struct
{
   unsigned char **rows;
   int *sizes;
   int count;
} Rows;

static void getRows(JNIEnv *env, jobjectArray array, Rows *rows)
{
   jbyteArray row;
   int i;

   rows->count = array == NULL ? 0 : (*env)->GetArrayLength(env, array);
   rows->rows = calloc(rows->count + 1, sizeof(unsigned char *));
   rows->sizes = calloc(rows->count + 1, sizeof(int));
   for (i = 0; i < rows->count; i++)
   {
      row = (*env)->GetObjectArrayElement(env, array, i);
      rows->rows[i] = getBytes(env, row, &rows->sizes[i]);
      (*env)->DeleteLocalRef(env, row);
   }
}

static void freeRows(Rows *rows)
{
   int i;

   for (i = 0; i < rows->count; i++)
      free(rows->rows[i]);
   free(rows->rows);
   free(rows->sizes);
}

/* A call that hands back one int through an IntPass. */
static jint intPass(JNIEnv *env, jint hDevice, jobject pass, int (*call)(int, int *))
{
   int value = getInt(env, pass);
   int status = call(hDevice, &value);

   setInt(env, pass, value);
   return(status);
}

/***************************************************************************
 * Open/Close methods
 ***************************************************************************/

FUNCTION(BioInitialization)(JNIEnv *env, jobject self, jobject hDevice, jint type, jbyte flags)
{
   int handle = getInt(env, hDevice);
   int status = BioInitialization(&handle, type, (unsigned char)flags);

   setInt(env, hDevice, handle);
   return(status);
}

FUNCTION(BioInitComPort)(JNIEnv *env, jobject self, jint hDevice, jint port)
{
   return(BioInitComPort(hDevice, port));
}

FUNCTION(BioPowerOn)(JNIEnv *env, jobject self, jint hDevice)
{
   return(BioPowerOn(hDevice));
}

FUNCTION(BioPowerOff)(JNIEnv *env, jobject self, jint hDevice)
{
   return(BioPowerOff(hDevice));
}

FUNCTION(BioDiagnosticsJNI)(JNIEnv *env, jclass class, jint hDevice, jobject diagnostics, jbyteArray dateBytes)
{
   BioDiagnosticCounts counts;
   char date[BIOAPI_DATE_SIZE];
   int status;

   memset(&counts, 0, sizeof(counts));
   memset(date, 0, sizeof(date));
   status = BioDiagnostics(hDevice, &counts, date);
   if (diagnostics != NULL)
   {
      (*env)->SetIntField(env, diagnostics, field(env, diagnostics, "validReads", "I"), counts.validReads);
      (*env)->SetIntField(env, diagnostics, field(env, diagnostics, "validEnrolls", "I"), counts.validEnrolls);
      (*env)->SetIntField(env, diagnostics, field(env, diagnostics, "badReads", "I"), counts.badReads);
      (*env)->SetIntField(env, diagnostics, field(env, diagnostics, "badEnrolls", "I"), counts.badEnrolls);
      (*env)->SetIntField(env, diagnostics, field(env, diagnostics, "powerCycleCount", "I"), counts.powerCycleCount);
   }
   if (dateBytes != NULL && (*env)->GetArrayLength(env, dateBytes) >= BIOAPI_DATE_SIZE)
      (*env)->SetByteArrayRegion(env, dateBytes, 0, BIOAPI_DATE_SIZE, (jbyte *)date);
   return(status);
}

FUNCTION(BioSelfTest)(JNIEnv *env, jobject self, jint hDevice, jobject result)
{
   char text[512] = "";
   int status = BioSelfTest(hDevice, text, sizeof(text));

   setString(env, result, text);
   return(status);
}

FUNCTION(BioDeviceResponsive)(JNIEnv *env, jobject self, jint hDevice)
{
   return(BioDeviceResponsive(hDevice));
}

FUNCTION(BioGetVersionString)(JNIEnv *env, jobject self, jint hDevice, jobject version)
{
   char text[BIOAPI_VERSION_SIZE] = "";
   int status = BioGetVersionString(hDevice, text);

   text[BIOAPI_VERSION_SIZE - 1] = 0;
   if (status == BIOAPI_OK)
      setString(env, version, text);
   return(status);
}

FUNCTION(BioGetDeviceSubType)(JNIEnv *env, jobject self, jint hDevice, jobject subType)
{
   return(intPass(env, hDevice, subType, BioGetDeviceSubType));
}

FUNCTION(BioFlashLoad)(JNIEnv *env, jobject self, jint hDevice, jbyteArray flashImage,
                       jobject lastUploadRecNo, jobject percentComplete)
{
   int length;
   unsigned char *record = getBytes(env, flashImage, &length);
   int recNo = getInt(env, lastUploadRecNo);
   int percent = getInt(env, percentComplete);
   int status = BioFlashLoad(hDevice, record, length, &recNo, &percent);

   free(record);
   setInt(env, lastUploadRecNo, recNo);
   setInt(env, percentComplete, percent);
   return(status);
}

/***************************************************************************
 * Biometric functions
 ***************************************************************************/

FUNCTION(BioEnroll__IIBLcom_prisatro_util_BiometricAPI_00024BioscryptQuality_1struct_2)
   (JNIEnv *env, jobject self, jint hDevice, jint badge, jbyte finger, jobject qReported)
{
   unsigned char qualityThresholds[256], contentThresholds[256];
   BioQuality quality;
   int status;

   getQuality(env, qReported, &quality, qualityThresholds, contentThresholds);
   status = BioEnroll(hDevice, badge, (unsigned char)finger, &quality);
   setQuality(env, qReported, &quality);
   return(status);
}

FUNCTION(BioEnroll__IIBLcom_prisatro_util_BiometricAPI_00024BytePass_2)
   (JNIEnv *env, jobject self, jint hDevice, jint badge, jbyte finger, jobject qualityPass)
{
   BioQuality quality;
   int status;

   memset(&quality, 0, sizeof(quality));
   status = BioEnroll(hDevice, badge, (unsigned char)finger, &quality);
   setByte(env, qualityPass, quality.quality);
   return(status);
}

FUNCTION(BioGetEnrollQuality__ILcom_prisatro_util_BiometricAPI_00024IntPass_2Lcom_prisatro_util_BiometricAPI_00024BioscryptQuality_1struct_2)
   (JNIEnv *env, jobject self, jint hDevice, jobject badgeNumber, jobject qReported)
{
   unsigned char qualityThresholds[256], contentThresholds[256];
   BioQuality quality;
   int badge = getInt(env, badgeNumber);
   int status;

   getQuality(env, qReported, &quality, qualityThresholds, contentThresholds);
   status = BioGetEnrollQuality(hDevice, &badge, &quality);
   setInt(env, badgeNumber, badge);
   setQuality(env, qReported, &quality);
   return(status);
}

FUNCTION(BioGetEnrollQuality__ILcom_prisatro_util_BiometricAPI_00024IntPass_2Lcom_prisatro_util_BiometricAPI_00024BytePass_2)
   (JNIEnv *env, jobject self, jint hDevice, jobject badgeNumber, jobject qualityPass)
{
   BioQuality quality;
   int badge = getInt(env, badgeNumber);
   int status;

   memset(&quality, 0, sizeof(quality));
   status = BioGetEnrollQuality(hDevice, &badge, &quality);
   setInt(env, badgeNumber, badge);
   if (status == BIOAPI_OK)
      setByte(env, qualityPass, quality.quality);
   return(status);
}

/* The template is written back into the caller's array. */
static int enrollTemplate(JNIEnv *env, jint hDevice, jint badge, jbyte finger, BioQuality *quality,
                          jbyteArray template)
{
   int size;
   unsigned char *bytes = getBytes(env, template, &size);
   int status = BioEnrollTemplate(hDevice, badge, (unsigned char)finger, quality, bytes, size);

   if (status == BIOAPI_OK)
      (*env)->SetByteArrayRegion(env, template, 0, size, (jbyte *)bytes);
   free(bytes);
   return(status);
}

FUNCTION(BioEnrollTemplate__IIBLcom_prisatro_util_BiometricAPI_00024BioscryptQuality_1struct_2_3B)
   (JNIEnv *env, jobject self, jint hDevice, jint badge, jbyte finger, jobject qReported, jbyteArray template)
{
   unsigned char qualityThresholds[256], contentThresholds[256];
   BioQuality quality;
   int status;

   getQuality(env, qReported, &quality, qualityThresholds, contentThresholds);
   status = enrollTemplate(env, hDevice, badge, finger, &quality, template);
   setQuality(env, qReported, &quality);
   return(status);
}

FUNCTION(BioEnrollTemplate__IIBLcom_prisatro_util_BiometricAPI_00024BytePass_2_3B)
   (JNIEnv *env, jobject self, jint hDevice, jint badge, jbyte finger, jobject qualityPass, jbyteArray template)
{
   BioQuality quality;
   int status;

   memset(&quality, 0, sizeof(quality));
   status = enrollTemplate(env, hDevice, badge, finger, &quality, template);
   setByte(env, qualityPass, quality.quality);
   return(status);
}

FUNCTION(BioVerify)(JNIEnv *env, jobject self, jint hDevice, jint badge)
{
   return(BioVerify(hDevice, badge));
}

FUNCTION(BioVerifyTemplate)(JNIEnv *env, jobject self, jint hDevice, jint badge, jbyteArray template)
{
   int size;
   unsigned char *bytes = getBytes(env, template, &size);
   int status = BioVerifyTemplate(hDevice, badge, bytes, size);

   free(bytes);
   return(status);
}

FUNCTION(BioVerifyAgainstTemplates)(JNIEnv *env, jobject self, jint hDevice, jobjectArray templates)
{
   Rows rows;
   int status;

   getRows(env, templates, &rows);
   status = BioVerifyAgainstTemplates(hDevice, rows.rows, rows.sizes, rows.count);
   freeRows(&rows);
   return(status);
}

FUNCTION(BioGetVerifyScore)(JNIEnv *env, jobject self, jint hDevice, jint index, jobject score)
{
   unsigned char value = 0;
   int status = BioGetVerifyScore(hDevice, index, &value);

   if (status == BIOAPI_OK)
      setByte(env, score, value);
   return(status);
}

/* Rows that are found get the template; the others are set to null. */
FUNCTION(BioGetTemplates)(JNIEnv *env, jobject self, jint hDevice, jintArray index, jbyteArray type,
                          jobjectArray templates)
{
   int nIds, nClasses, i, status;
   int *ids = getInts(env, index, &nIds);
   unsigned char *classes = getBytes(env, type, &nClasses);
   jbyteArray row;
   Rows rows;
   int *found;

   getRows(env, templates, &rows);
   found = calloc(rows.count + 1, sizeof(int));
   status = BioGetTemplates(hDevice, ids, nIds, classes, nClasses, rows.rows, rows.sizes, rows.count, found);
   for (i = 0; status == BIOAPI_OK && i < rows.count; i++)
   {
      if (!found[i])
      {
         (*env)->SetObjectArrayElement(env, templates, i, NULL);
         continue;
      }
      row = (*env)->GetObjectArrayElement(env, templates, i);
      (*env)->SetByteArrayRegion(env, row, 0, rows.sizes[i], (jbyte *)rows.rows[i]);
      (*env)->DeleteLocalRef(env, row);
   }
   free(found);
   freeRows(&rows);
   free(ids);
   free(classes);
   return(status);
}

FUNCTION(BioPutTemplates)(JNIEnv *env, jobject self, jint hDevice, jobjectArray templates)
{
   Rows rows;
   int status;

   getRows(env, templates, &rows);
   status = BioPutTemplates(hDevice, rows.rows, rows.sizes, rows.count);
   freeRows(&rows);
   return(status);
}

FUNCTION(BioGetTemplateCount)(JNIEnv *env, jobject self, jint hDevice, jobject templateCount)
{
   return(intPass(env, hDevice, templateCount, BioGetTemplateCount));
}

FUNCTION(BioGetTemplateLimit)(JNIEnv *env, jobject self, jint hDevice, jobject templateLimit)
{
   return(intPass(env, hDevice, templateLimit, BioGetTemplateLimit));
}

FUNCTION(BioGetAllTemplateIds)(JNIEnv *env, jobject self, jint hDevice, jintArray templateIds,
                               jbyteArray templateClass, jobject listCount)
{
   int nIds, nClasses;
   int *ids = getInts(env, templateIds, &nIds);
   unsigned char *classes = getBytes(env, templateClass, &nClasses);
   int count = getInt(env, listCount);
   int status = BioGetAllTemplateIds(hDevice, ids, nIds, classes, nClasses, &count);

   if (status == BIOAPI_OK && ids != NULL)
      (*env)->SetIntArrayRegion(env, templateIds, 0, nIds, (jint *)ids);
   if (status == BIOAPI_OK && classes != NULL)
      (*env)->SetByteArrayRegion(env, templateClass, 0, nClasses, (jbyte *)classes);
   setInt(env, listCount, count);
   free(ids);
   free(classes);
   return(status);
}

FUNCTION(BioAreTemplateIdsPresent)(JNIEnv *env, jobject self, jint hDevice, jintArray templateIds,
                                   jbyteArray templateClass, jobject listCount)
{
   int nIds, nClasses;
   int *ids = getInts(env, templateIds, &nIds);
   unsigned char *classes = getBytes(env, templateClass, &nClasses);
   int count = getInt(env, listCount);
   int status = BioAreTemplateIdsPresent(hDevice, ids, nIds, classes, nClasses, &count);

   setInt(env, listCount, count);
   free(ids);
   free(classes);
   return(status);
}

FUNCTION(BioTemplateDelete)(JNIEnv *env, jobject self, jint hDevice, jintArray templateIds,
                            jbyteArray templateClass)
{
   int nIds, nClasses;
   int *ids = getInts(env, templateIds, &nIds);
   unsigned char *classes = getBytes(env, templateClass, &nClasses);
   int status = BioTemplateDelete(hDevice, ids, nIds, classes, nClasses);

   free(ids);
   free(classes);
   return(status);
}

FUNCTION(BioSetTemplateSecurity)(JNIEnv *env, jobject self, jint hDevice, jintArray templateIds,
                                 jbyteArray templateClass, jbyte securityLevel)
{
   int nIds, nClasses;
   int *ids = getInts(env, templateIds, &nIds);
   unsigned char *classes = getBytes(env, templateClass, &nClasses);
   int status = BioSetTemplateSecurity(hDevice, ids, nIds, classes, nClasses, (unsigned char)securityLevel);

   free(ids);
   free(classes);
   return(status);
}

FUNCTION(BioSetModeIdentify)(JNIEnv *env, jobject self, jint hDevice, jstring mode)
{
   const char *name = mode == NULL ? NULL : (*env)->GetStringUTFChars(env, mode, NULL);
   int status = BioSetModeIdentify(hDevice, name);

   if (name != NULL)
      (*env)->ReleaseStringUTFChars(env, mode, name);
   return(status);
}

FUNCTION(BioSetModeVerify)(JNIEnv *env, jobject self, jint hDevice)
{
   return(BioSetModeVerify(hDevice));
}

FUNCTION(BioCalibrate)(JNIEnv *env, jobject self, jint hDevice)
{
   return(BioCalibrate(hDevice));
}

FUNCTION(BioThreshold)(JNIEnv *env, jobject self, jint hDevice, jint threshold)
{
   return(BioThreshold(hDevice, threshold));
}

FUNCTION(BioGetThreshold)(JNIEnv *env, jobject self, jint hDevice, jobject threshold)
{
   return(intPass(env, hDevice, threshold, BioGetThreshold));
}
