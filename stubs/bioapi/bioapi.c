/*
 * bioapi.c - STAND-IN for the fingerprint readers and their C API library (see bioapi.h).
 *
 * The four readers (Cogent, Bioscrypt, Suprema, Lumidigm) live in this process's memory: one
 * reader of each type, whose handle is its type + 1, with its templates kept until the process
 * ends. A scan takes the next whole line of the file that BIOAPI_SENSOR names which this process
 * has not taken yet, waiting SCAN_SECONDS for one to be appended; the line's text is the finger.
 * BIOAPI_SUBTYPE sets the Bioscrypt reader's sub type (1 when unset).
 */
#include <fcntl.h>
#include <mqueue.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>

#include "bioapi.h"

#define READER_TYPES        4
#define TEMPLATE_LIMIT      200
#define FINGER_SIZE         256   /* the longest finger text kept, with its zero byte */
#define TEMPLATE_VERSION    1     /* the format's major version, at [0] of every template */
#define TEMPLATE_HEADER     6     /* version, badge (4 bytes, most significant first), finger index */
#define SCAN_SECONDS        5
#define MIN_QUALITY         30
#define POLL_MICROSECONDS   100000

typedef struct
{
   int badge;
   unsigned char index;
   unsigned char security;
   char finger[FINGER_SIZE];
} Template;

typedef struct
{
   int initialized;
   int type;
   int subType;
   int powered;
   int comPort;
   int threshold;
   unsigned char securityLevel;
   char version[BIOAPI_VERSION_SIZE];
   Template templates[TEMPLATE_LIMIT];
   int templateCount;
   int enrolled, enrollBadge;
   unsigned char enrollQuality, enrollContent;
   int verified, verifyBadge;
   unsigned char verifyScore;
   BioDiagnosticCounts counts;
   time_t powerCycleTime;
   int identifying;
   pthread_t identifyThread;
   mqd_t queue;
   int flashRecNo;
   char flashVersion[BIOAPI_VERSION_SIZE];
} Reader;

static const char *readerNames[READER_TYPES] = { "Cogent", "Bioscrypt", "Suprema", "Lumidigm" };

static Reader readers[READER_TYPES];
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static pthread_mutex_t sensorLock = PTHREAD_MUTEX_INITIALIZER;
static long sensorOffset = 0;
static int sensorWaiters = 0;

/***************************************************************************
 * The sensor
 ***************************************************************************/

/* Takes the next whole line of the sensor file into finger: 1 if there was one, else 0. */
static int takeLine(char *finger)
{
   const char *path = getenv("BIOAPI_SENSOR");
   FILE *f;
   int c, n = 0;
   long used = 0;

   if (path == NULL || (f = fopen(path, "r")) == NULL)
      return(0);
   if (fseek(f, sensorOffset, SEEK_SET) != 0)
   {
      fclose(f);
      return(0);
   }
   while ((c = getc(f)) != EOF)
   {
      used++;
      if (c == '\n')
         break;
      if (n < FINGER_SIZE - 1)
         finger[n++] = (char)c;
   }
   fclose(f);
   if (c != '\n')
      return(0);
   if (n > 0 && finger[n - 1] == '\r')
      n--;
   finger[n] = 0;
   sensorOffset += used;
   return(1);
}

/* Waits up to SCAN_SECONDS for a finger. */
static int scan(char *finger)
{
   int i, taken = 0;

   if (getenv("BIOAPI_SENSOR") == NULL)
      return(BIOAPI_NOT_PRESENTED);
   pthread_mutex_lock(&sensorLock);
   sensorWaiters++;
   pthread_mutex_unlock(&sensorLock);
   for (i = 0; i < SCAN_SECONDS * 1000000 / POLL_MICROSECONDS && !taken; i++)
   {
      pthread_mutex_lock(&sensorLock);
      taken = takeLine(finger);
      pthread_mutex_unlock(&sensorLock);
      if (!taken)
         usleep(POLL_MICROSECONDS);
   }
   pthread_mutex_lock(&sensorLock);
   sensorWaiters--;
   pthread_mutex_unlock(&sensorLock);
   return(taken ? BIOAPI_OK : BIOAPI_NOT_PRESENTED);
}

/* Identify mode takes a finger only while no other call waits for one. */
static int identifyScan(char *finger)
{
   int taken;

   pthread_mutex_lock(&sensorLock);
   taken = sensorWaiters == 0 && takeLine(finger);
   pthread_mutex_unlock(&sensorLock);
   return(taken);
}

/* Quality grows with the finger's different characters, content with its length. */
static void measure(const char *finger, BioQuality *quality)
{
   int seen[256] = { 0 };
   int distinct = 0, length = strlen(finger);
   int i;

   for (i = 0; i < length; i++)
      if (seen[(unsigned char)finger[i]]++ == 0)
         distinct++;
   quality->quality = distinct >= 10 ? 100 : 10 * distinct;
   quality->content = length >= 10 ? 100 : 10 * length;
}

static int acceptable(const BioQuality *quality)
{
   int i;

   if (quality->thresholdCount == 0)
      return(quality->quality >= MIN_QUALITY);
   for (i = 0; i < quality->thresholdCount; i++)
      if (quality->quality >= quality->qualityThresholds[i] &&
          quality->content >= quality->contentThresholds[i])
         return(1);
   return(0);
}

/* 100 for the same finger, else the share of places where the two texts agree. */
static unsigned char similarity(const char *a, const char *b)
{
   int la = strlen(a), lb = strlen(b);
   int longest = la > lb ? la : lb;
   int i, same = 0;

   if (strcmp(a, b) == 0)
      return(100);
   for (i = 0; i < la && i < lb; i++)
      if (a[i] == b[i])
         same++;
   return((unsigned char)(same * 99 / longest));
}

/***************************************************************************
 * Readers and templates
 ***************************************************************************/

static void powerCycle(Reader *r)
{
   r->powered = 1;
   r->counts.powerCycleCount++;
   r->powerCycleTime = time(NULL);
}

/* The reader of a handle, powered on, or NULL; called with the lock held. */
static Reader *reader(int hDevice)
{
   Reader *r;

   if (hDevice < 1 || hDevice > READER_TYPES || !readers[hDevice - 1].initialized)
      return(NULL);
   r = &readers[hDevice - 1];
   if (!r->powered)
      powerCycle(r);
   return(r);
}

/* Looks the handle up under the lock, for calls that scan before they take the lock. */
static Reader *lookUp(int hDevice)
{
   Reader *r;

   pthread_mutex_lock(&lock);
   r = reader(hDevice);
   pthread_mutex_unlock(&lock);
   return(r);
}

static int templateSize(const Reader *r)
{
   switch (r->type)
   {
   case BIOAPI_COGENT:
      return(0x310);
   case BIOAPI_BIOSCRYPT:
      return(r->subType == 0 ? 0x15c : 0x930);
   case BIOAPI_SUPREMA:
      return(0x188);
   default:
      return(0x800);
   }
}

static void encode(const Template *t, unsigned char *bytes, int size)
{
   memset(bytes, 0, size);
   bytes[0] = TEMPLATE_VERSION;
   bytes[1] = (unsigned char)(t->badge >> 24);
   bytes[2] = (unsigned char)(t->badge >> 16);
   bytes[3] = (unsigned char)(t->badge >> 8);
   bytes[4] = (unsigned char)t->badge;
   bytes[5] = t->index;
   memcpy(bytes + TEMPLATE_HEADER, t->finger, strlen(t->finger));
}

static int decode(const unsigned char *bytes, int size, Template *t)
{
   int n = 0;

   if (bytes == NULL || size <= TEMPLATE_HEADER || bytes[0] != TEMPLATE_VERSION)
      return(0);
   t->badge = (int)((unsigned)bytes[1] << 24 | bytes[2] << 16 | bytes[3] << 8 | bytes[4]);
   t->index = bytes[5];
   t->security = 0;
   while (n < FINGER_SIZE - 1 && TEMPLATE_HEADER + n < size && bytes[TEMPLATE_HEADER + n] != 0)
   {
      t->finger[n] = (char)bytes[TEMPLATE_HEADER + n];
      n++;
   }
   t->finger[n] = 0;
   return(1);
}

static int find(const Reader *r, int badge, unsigned char index)
{
   int i;

   for (i = 0; i < r->templateCount; i++)
      if (r->templates[i].badge == badge && r->templates[i].index == index)
         return(i);
   return(-1);
}

static int store(Reader *r, const Template *t)
{
   int i = find(r, t->badge, t->index);

   if (i < 0)
   {
      if (r->templateCount == TEMPLATE_LIMIT)
         return(BIOAPI_TEMPLATE_STORAGE_PROBLEM);
      i = r->templateCount++;
   }
   r->templates[i] = *t;
   r->templates[i].security = r->securityLevel;
   return(BIOAPI_OK);
}

static int listed(int value, const int *ids, int nIds)
{
   int i;

   for (i = 0; i < nIds; i++)
      if (ids[i] == value)
         return(1);
   return(0);
}

/* Whether template i is one of the listed pairs, or of the listed badges when classes is NULL. */
static int selected(const Reader *r, int i, const int *ids, int nIds,
                    const unsigned char *classes, int nClasses)
{
   int k;

   if (classes == NULL)
      return(listed(r->templates[i].badge, ids, nIds));
   for (k = 0; k < nIds && k < nClasses; k++)
      if (r->templates[i].badge == ids[k] && r->templates[i].index == classes[k])
         return(1);
   return(0);
}

/* Compares a finger with candidates; returns the one it matches or -1, and the best score. */
static int match(const char *finger, const Template *candidates, int count, unsigned char *score)
{
   int i;
   unsigned char s;

   *score = 0;
   for (i = 0; i < count; i++)
   {
      s = similarity(finger, candidates[i].finger);
      if (s > *score)
         *score = s;
      if (s == 100)
         return(i);
   }
   return(-1);
}

/* Records a verify; called with the lock held. */
static int verified(Reader *r, int badge, int matched, unsigned char score)
{
   r->verified = 1;
   r->verifyBadge = badge;
   r->verifyScore = score;
   if (matched < 0)
   {
      r->counts.badReads++;
      return(BIOAPI_VERIFY_FAILED);
   }
   r->counts.validReads++;
   return(BIOAPI_OK);
}

/***************************************************************************
 * Open/Close
 ***************************************************************************/

int BioInitialization(int *hDevice, int deviceType, unsigned char flags)
{
   Reader *r;
   const char *subType = getenv("BIOAPI_SUBTYPE");

   if (deviceType < 0 || deviceType >= READER_TYPES)
      return(BIOAPI_NO_COMMUNICATIONS);
   pthread_mutex_lock(&lock);
   r = &readers[deviceType];
   if (!r->initialized)
   {
      r->initialized = 1;
      r->type = deviceType;
      r->subType = deviceType == BIOAPI_BIOSCRYPT && subType != NULL ? atoi(subType) : 1;
      r->threshold = 3;
      r->queue = (mqd_t)-1;
      snprintf(r->version, sizeof(r->version), "%s stand-in 1.0", readerNames[deviceType]);
      powerCycle(r);
   }
   *hDevice = deviceType + 1;
   pthread_mutex_unlock(&lock);
   return(BIOAPI_OK);
}

int BioInitComPort(int hDevice, int port)
{
   Reader *r;

   pthread_mutex_lock(&lock);
   if ((r = reader(hDevice)) != NULL)
      r->comPort = port;
   pthread_mutex_unlock(&lock);
   return(r == NULL ? BIOAPI_INVALID : BIOAPI_OK);
}

int BioPowerOn(int hDevice)
{
   return(lookUp(hDevice) == NULL ? BIOAPI_INVALID : BIOAPI_OK);
}

int BioPowerOff(int hDevice)
{
   int status = BIOAPI_INVALID;

   pthread_mutex_lock(&lock);
   if (hDevice >= 1 && hDevice <= READER_TYPES && readers[hDevice - 1].initialized)
   {
      readers[hDevice - 1].powered = 0;
      status = BIOAPI_OK;
   }
   pthread_mutex_unlock(&lock);
   return(status);
}

int BioDiagnostics(int hDevice, BioDiagnosticCounts *counts, char date[BIOAPI_DATE_SIZE])
{
   Reader *r;
   struct tm when;
   char text[BIOAPI_DATE_SIZE + 1];

   pthread_mutex_lock(&lock);
   if ((r = reader(hDevice)) != NULL)
   {
      *counts = r->counts;
      memset(date, 0, BIOAPI_DATE_SIZE);
      if (r->counts.powerCycleCount > 0)
      {
         localtime_r(&r->powerCycleTime, &when);
         strftime(text, sizeof(text), "%y%m%d%H%M%S", &when);
         memcpy(date, text, BIOAPI_DATE_SIZE);
      }
   }
   pthread_mutex_unlock(&lock);
   return(r == NULL ? BIOAPI_INVALID : BIOAPI_OK);
}

/* Checks that the sensor file can be read and reports the template memory. */
int BioSelfTest(int hDevice, char *result, int size)
{
   Reader *r;
   const char *path = getenv("BIOAPI_SENSOR");
   int sensor = path != NULL && access(path, R_OK) == 0;

   pthread_mutex_lock(&lock);
   if ((r = reader(hDevice)) != NULL)
      snprintf(result, size, "sensor %s: %s; template memory: %d of %d used",
               path == NULL ? "(BIOAPI_SENSOR not set)" : path, sensor ? "readable" : "not readable",
               r->templateCount, TEMPLATE_LIMIT);
   pthread_mutex_unlock(&lock);
   if (r == NULL)
      return(BIOAPI_INVALID);
   return(sensor ? BIOAPI_OK : BIOAPI_SELF_TEST_FAILED);
}

int BioDeviceResponsive(int hDevice)
{
   return(lookUp(hDevice) == NULL ? BIOAPI_INVALID : BIOAPI_OK);
}

int BioGetVersionString(int hDevice, char version[BIOAPI_VERSION_SIZE])
{
   Reader *r;

   pthread_mutex_lock(&lock);
   if ((r = reader(hDevice)) != NULL)
      memcpy(version, r->version, BIOAPI_VERSION_SIZE);
   pthread_mutex_unlock(&lock);
   return(r == NULL ? BIOAPI_INVALID : BIOAPI_OK);
}

int BioGetDeviceSubType(int hDevice, int *subType)
{
   Reader *r;
   int status = BIOAPI_INVALID;

   pthread_mutex_lock(&lock);
   if ((r = reader(hDevice)) != NULL)
   {
      status = r->type == BIOAPI_BIOSCRYPT ? BIOAPI_OK : BIOAPI_NOT_SUPPORTED;
      if (status == BIOAPI_OK)
         *subType = r->subType;
   }
   pthread_mutex_unlock(&lock);
   return(status);
}

static int hexByte(const unsigned char *text)
{
   int i, value = 0;

   for (i = 0; i < 2; i++)
   {
      value <<= 4;
      if (text[i] >= '0' && text[i] <= '9')
         value |= text[i] - '0';
      else if (text[i] >= 'A' && text[i] <= 'F')
         value |= text[i] - 'A' + 10;
      else if (text[i] >= 'a' && text[i] <= 'f')
         value |= text[i] - 'a' + 10;
      else
         return(-1);
   }
   return(value);
}

/* Reads an S-record: its type, and in data the bytes after the count, the checksum left out.
 * Returns the number of data bytes, or -1 for a malformed record or a wrong checksum. */
static int sRecord(const unsigned char *text, int length, char *type, unsigned char *data)
{
   int count, i, value, sum;

   while (length > 0 && (text[length - 1] == '\r' || text[length - 1] == '\n'))
      length--;
   if (length < 4 || text[0] != 'S' || text[1] < '0' || text[1] > '9')
      return(-1);
   *type = (char)text[1];
   count = hexByte(text + 2);
   if (count < 1 || length != 4 + 2 * count)
      return(-1);
   sum = count;
   for (i = 0; i < count; i++)
   {
      if ((value = hexByte(text + 4 + 2 * i)) < 0)
         return(-1);
      sum += value;
      if (i < count - 1)
         data[i] = (unsigned char)value;
   }
   return((sum & 0xFF) == 0xFF ? count - 1 : -1);
}

/* record is the record number in ASCII, 0x1E, then an S-record. */
int BioFlashLoad(int hDevice, const unsigned char *record, int length,
                 int *lastUploadRecNo, int *percentComplete)
{
   Reader *r;
   int i, number = 0, size, status = BIOAPI_OK;
   unsigned char data[256];
   char type;

   for (i = 0; i < length && record[i] >= '0' && record[i] <= '9'; i++)
      number = number * 10 + (record[i] - '0');
   pthread_mutex_lock(&lock);
   if ((r = reader(hDevice)) == NULL)
      status = BIOAPI_INVALID;
   else if (i == 0 || i == length || record[i] != 0x1E)
      status = BIOAPI_FLASH_ERROR_BAD_REC;
   else if (number != r->flashRecNo)
      status = BIOAPI_FLASH_LOAD_BAD_SEQ;
   else if ((size = sRecord(record + i + 1, length - i - 1, &type, data)) < 0)
      status = BIOAPI_FLASH_ERROR_BAD_REC;
   else
   {
      r->flashRecNo++;
      *percentComplete = 0;
      if (type == '0' && size >= 2)
         snprintf(r->flashVersion, sizeof(r->flashVersion), "%.*s", size - 2, (char *)data + 2);
      if (type == '7' || type == '8' || type == '9')
      {
         *percentComplete = 1;
         if (r->flashVersion[0] != 0)
            memcpy(r->version, r->flashVersion, BIOAPI_VERSION_SIZE);
         r->flashVersion[0] = 0;
         r->flashRecNo = 0;
      }
   }
   if (r != NULL)
      *lastUploadRecNo = r->flashRecNo;
   pthread_mutex_unlock(&lock);
   return(status);
}

/***************************************************************************
 * Biometric functions
 ***************************************************************************/

/* Scans a finger and measures it into t; records the attempt. */
static int enroll(Reader *r, int badge, unsigned char finger, BioQuality *quality, Template *t)
{
   int status = scan(t->finger);

   if (status != BIOAPI_OK)
      return(status);
   t->badge = badge;
   t->index = finger;
   measure(t->finger, quality);
   pthread_mutex_lock(&lock);
   r->enrolled = 1;
   r->enrollBadge = badge;
   r->enrollQuality = quality->quality;
   r->enrollContent = quality->content;
   if (acceptable(quality))
      r->counts.validEnrolls++;
   else
   {
      r->counts.badEnrolls++;
      status = BIOAPI_ENROLL_FAILED;
   }
   pthread_mutex_unlock(&lock);
   return(status);
}

int BioEnroll(int hDevice, int badge, unsigned char finger, BioQuality *quality)
{
   Reader *r = lookUp(hDevice);
   Template t;
   int status;

   if (r == NULL)
      return(BIOAPI_INVALID);
   if ((status = enroll(r, badge, finger, quality, &t)) != BIOAPI_OK)
      return(status);
   pthread_mutex_lock(&lock);
   status = store(r, &t);
   pthread_mutex_unlock(&lock);
   return(status);
}

int BioGetEnrollQuality(int hDevice, int *enrollBadge, BioQuality *quality)
{
   Reader *r;
   int status = BIOAPI_INVALID;

   pthread_mutex_lock(&lock);
   if ((r = reader(hDevice)) != NULL)
   {
      status = r->enrolled ? BIOAPI_OK : BIOAPI_NO_PREVIOUS_ENROLL;
      if (r->enrolled)
      {
         *enrollBadge = r->enrollBadge;
         quality->quality = r->enrollQuality;
         quality->content = r->enrollContent;
      }
   }
   pthread_mutex_unlock(&lock);
   return(status);
}

int BioEnrollTemplate(int hDevice, int badge, unsigned char finger, BioQuality *quality,
                      unsigned char *template, int size)
{
   Reader *r = lookUp(hDevice);
   Template t;
   int status;

   if (r == NULL || template == NULL || size < templateSize(r))
      return(BIOAPI_INVALID);
   if ((status = enroll(r, badge, finger, quality, &t)) == BIOAPI_OK)
      encode(&t, template, size);
   return(status);
}

int BioVerify(int hDevice, int badge)
{
   Reader *r = lookUp(hDevice);
   Template candidates[TEMPLATE_LIMIT];
   char finger[FINGER_SIZE];
   unsigned char score;
   int i, n = 0, matched, status;

   if (r == NULL)
      return(BIOAPI_INVALID);
   if ((status = scan(finger)) != BIOAPI_OK)
      return(status);
   pthread_mutex_lock(&lock);
   for (i = 0; i < r->templateCount; i++)
      if (r->templates[i].badge == badge)
         candidates[n++] = r->templates[i];
   matched = match(finger, candidates, n, &score);
   status = verified(r, badge, matched, score);
   pthread_mutex_unlock(&lock);
   return(status);
}

int BioVerifyTemplate(int hDevice, int badge, const unsigned char *template, int size)
{
   Reader *r = lookUp(hDevice);
   Template t;
   char finger[FINGER_SIZE];
   unsigned char score;
   int matched, status;

   if (r == NULL || !decode(template, size, &t))
      return(BIOAPI_INVALID);
   if ((status = scan(finger)) != BIOAPI_OK)
      return(status);
   pthread_mutex_lock(&lock);
   matched = match(finger, &t, 1, &score);
   status = verified(r, badge, matched, score);
   pthread_mutex_unlock(&lock);
   return(status);
}

int BioVerifyAgainstTemplates(int hDevice, unsigned char **templates, const int *sizes, int count)
{
   Reader *r = lookUp(hDevice);
   Template *candidates;
   char finger[FINGER_SIZE];
   unsigned char score;
   int i, n = 0, matched, status;

   if (r == NULL)
      return(BIOAPI_INVALID);
   if ((candidates = malloc((count > 0 ? count : 1) * sizeof(Template))) == NULL)
      return(BIOAPI_OUT_OF_MEMORY);
   for (i = 0; i < count; i++)
      if (templates[i] != NULL && !decode(templates[i], sizes[i], &candidates[n++]))
      {
         free(candidates);
         return(BIOAPI_INVALID);
      }
   if ((status = scan(finger)) == BIOAPI_OK)
   {
      pthread_mutex_lock(&lock);
      matched = match(finger, candidates, n, &score);
      status = verified(r, matched < 0 ? -1 : candidates[matched].badge, matched, score);
      pthread_mutex_unlock(&lock);
   }
   free(candidates);
   return(status);
}

/* badge -1 asks for the last verify's score whatever its badge. */
int BioGetVerifyScore(int hDevice, int badge, unsigned char *score)
{
   Reader *r;
   int status = BIOAPI_INVALID;

   pthread_mutex_lock(&lock);
   if ((r = reader(hDevice)) != NULL)
   {
      status = r->verified && (badge == -1 || badge == r->verifyBadge) ?
               BIOAPI_OK : BIOAPI_NO_PREVIOUS_VERIFY;
      if (status == BIOAPI_OK)
         *score = r->verifyScore;
   }
   pthread_mutex_unlock(&lock);
   return(status);
}

/* Row i gets: with classes, the pair i; without them, the templates of the listed badges in turn,
 * each badge's by finger index; without ids, every template in directory order. */
int BioGetTemplates(int hDevice, const int *ids, int nIds, const unsigned char *classes, int nClasses,
                    unsigned char **templates, const int *sizes, int count, int *found)
{
   Reader *r;
   int byBadge[TEMPLATE_LIMIT];
   int i, k, index, n = 0, t;

   pthread_mutex_lock(&lock);
   if ((r = reader(hDevice)) == NULL)
   {
      pthread_mutex_unlock(&lock);
      return(BIOAPI_INVALID);
   }
   for (i = 0; i < count; i++)
   {
      found[i] = 0;
      if (templates[i] != NULL && sizes[i] < templateSize(r))
      {
         pthread_mutex_unlock(&lock);
         return(BIOAPI_INVALID);
      }
   }
   for (k = 0; ids != NULL && classes == NULL && k < nIds; k++)
      for (index = 0; index < 256; index++)
         if ((t = find(r, ids[k], (unsigned char)index)) >= 0 && n < TEMPLATE_LIMIT)
            byBadge[n++] = t;
   for (i = 0; i < count; i++)
   {
      if (ids == NULL)
         t = i < r->templateCount ? i : -1;
      else if (classes != NULL)
         t = i < nIds && i < nClasses ? find(r, ids[i], classes[i]) : -1;
      else
         t = i < n ? byBadge[i] : -1;
      if (t >= 0 && templates[i] != NULL)
      {
         encode(&r->templates[t], templates[i], sizes[i]);
         found[i] = 1;
      }
   }
   pthread_mutex_unlock(&lock);
   return(BIOAPI_OK);
}

int BioPutTemplates(int hDevice, unsigned char **templates, const int *sizes, int count)
{
   Reader *r;
   Template t;
   int i, status = BIOAPI_OK;

   pthread_mutex_lock(&lock);
   if ((r = reader(hDevice)) == NULL)
      status = BIOAPI_INVALID;
   for (i = 0; i < count && status == BIOAPI_OK; i++)
      if (templates[i] != NULL)
         status = decode(templates[i], sizes[i], &t) ? store(r, &t) : BIOAPI_INVALID;
   pthread_mutex_unlock(&lock);
   return(status);
}

int BioGetTemplateCount(int hDevice, int *count)
{
   Reader *r;

   pthread_mutex_lock(&lock);
   if ((r = reader(hDevice)) != NULL)
      *count = r->templateCount;
   pthread_mutex_unlock(&lock);
   return(r == NULL ? BIOAPI_INVALID : BIOAPI_OK);
}

int BioGetTemplateLimit(int hDevice, int *limit)
{
   if (lookUp(hDevice) == NULL)
      return(BIOAPI_INVALID);
   *limit = TEMPLATE_LIMIT;
   return(BIOAPI_OK);
}

/* Pairs in directory order, or the distinct badges when classes is NULL, as many as the lists
 * hold; without ids, only counted. */
int BioGetAllTemplateIds(int hDevice, int *ids, int nIds, unsigned char *classes, int nClasses,
                         int *listCount)
{
   Reader *r;
   int i, j, n = 0, room = ids == NULL ? TEMPLATE_LIMIT : nIds;

   if (ids != NULL && classes != NULL && nClasses < room)
      room = nClasses;
   pthread_mutex_lock(&lock);
   if ((r = reader(hDevice)) != NULL)
   {
      for (i = 0; i < r->templateCount && n < room; i++)
      {
         for (j = 0; classes == NULL && j < i && r->templates[j].badge != r->templates[i].badge; j++)
            ;
         if (classes == NULL && j < i)
            continue;
         if (ids != NULL)
            ids[n] = r->templates[i].badge;
         if (ids != NULL && classes != NULL)
            classes[n] = r->templates[i].index;
         n++;
      }
      *listCount = n;
   }
   pthread_mutex_unlock(&lock);
   return(r == NULL ? BIOAPI_INVALID : BIOAPI_OK);
}

/* How many of the listed pairs, or of the listed badges when classes is NULL, are stored. */
int BioAreTemplateIdsPresent(int hDevice, const int *ids, int nIds, const unsigned char *classes,
                             int nClasses, int *listCount)
{
   Reader *r;
   int i, k, n = 0;

   pthread_mutex_lock(&lock);
   if ((r = reader(hDevice)) != NULL)
   {
      for (k = 0; ids != NULL && k < nIds && (classes == NULL || k < nClasses); k++)
         for (i = 0; i < r->templateCount; i++)
            if (r->templates[i].badge == ids[k] && (classes == NULL || r->templates[i].index == classes[k]))
            {
               n++;
               break;
            }
      *listCount = n;
   }
   pthread_mutex_unlock(&lock);
   return(r == NULL ? BIOAPI_INVALID : BIOAPI_OK);
}

/* No ids: every template; no classes: every template of the listed badges; else the pairs. */
int BioTemplateDelete(int hDevice, const int *ids, int nIds, const unsigned char *classes, int nClasses)
{
   Reader *r;
   int i, kept = 0;

   pthread_mutex_lock(&lock);
   if ((r = reader(hDevice)) != NULL)
   {
      for (i = 0; i < r->templateCount; i++)
         if (ids != NULL && nIds > 0 && !selected(r, i, ids, nIds, classes, nClasses))
            r->templates[kept++] = r->templates[i];
      r->templateCount = kept;
   }
   pthread_mutex_unlock(&lock);
   return(r == NULL ? BIOAPI_INVALID : BIOAPI_OK);
}

/* No ids: system wide, for every template and those stored later. */
int BioSetTemplateSecurity(int hDevice, const int *ids, int nIds, const unsigned char *classes,
                           int nClasses, unsigned char securityLevel)
{
   Reader *r;
   int i, status = BIOAPI_INVALID;

   pthread_mutex_lock(&lock);
   if ((r = reader(hDevice)) != NULL)
   {
      status = r->type == BIOAPI_COGENT ? BIOAPI_NOT_SUPPORTED : BIOAPI_OK;
      if (status == BIOAPI_OK && ids == NULL)
         r->securityLevel = securityLevel;
      for (i = 0; status == BIOAPI_OK && i < r->templateCount; i++)
         if (ids == NULL || selected(r, i, ids, nIds, classes, nClasses))
            r->templates[i].security = securityLevel;
   }
   pthread_mutex_unlock(&lock);
   return(status);
}

/* Identify mode: each finger taken is matched against every stored template and posted as
 * score, finger index, the badge number in ASCII and a zero byte; a finger that matches none
 * posts an empty badge with BIOAPI_VERIFY_FAILED in the index byte. */
static void *identify(void *argument)
{
   Reader *r = argument;
   char finger[FINGER_SIZE];
   char message[32];
   unsigned char score;
   int matched, length;

   for (;;)
   {
      pthread_mutex_lock(&lock);
      if (!r->identifying)
      {
         pthread_mutex_unlock(&lock);
         return(NULL);
      }
      pthread_mutex_unlock(&lock);
      if (!identifyScan(finger))
      {
         usleep(POLL_MICROSECONDS);
         continue;
      }
      pthread_mutex_lock(&lock);
      matched = match(finger, r->templates, r->templateCount, &score);
      message[0] = (char)score;
      if (matched < 0)
      {
         r->counts.badReads++;
         message[1] = (char)BIOAPI_VERIFY_FAILED;
         message[2] = 0;
         length = 3;
      }
      else
      {
         r->counts.validReads++;
         message[1] = (char)r->templates[matched].index;
         length = 3 + snprintf(message + 2, sizeof(message) - 2, "%d", r->templates[matched].badge);
      }
      mq_send(r->queue, message, length, 0);
      pthread_mutex_unlock(&lock);
   }
}

/* Ends identify mode, if it is on. */
static void stopIdentify(Reader *r)
{
   pthread_t thread;
   int running;

   pthread_mutex_lock(&lock);
   running = r->identifying;
   r->identifying = 0;
   thread = r->identifyThread;
   pthread_mutex_unlock(&lock);
   if (!running)
      return;
   pthread_join(thread, NULL);
   mq_close(r->queue);
   r->queue = (mqd_t)-1;
}

int BioSetModeIdentify(int hDevice, const char *mode)
{
   Reader *r = lookUp(hDevice);
   mqd_t queue;

   if (r == NULL)
      return(BIOAPI_INVALID);
   if (r->type == BIOAPI_BIOSCRYPT && r->subType == 0)
      return(BIOAPI_NOT_SUPPORTED);
   stopIdentify(r);
   if (mode == NULL)
      return(BIOAPI_OK);
   queue = mq_open(mode, O_CREAT | O_WRONLY | O_NONBLOCK, 0600, NULL);
   if (queue == (mqd_t)-1)
      return(BIOAPI_MESSAGE_QUEUE_PROBLEM);
   pthread_mutex_lock(&lock);
   r->queue = queue;
   r->identifying = 1;
   if (pthread_create(&r->identifyThread, NULL, identify, r) != 0)
   {
      r->identifying = 0;
      mq_close(queue);
      r->queue = (mqd_t)-1;
      pthread_mutex_unlock(&lock);
      return(BIOAPI_OUT_OF_MEMORY);
   }
   pthread_mutex_unlock(&lock);
   return(BIOAPI_OK);
}

int BioSetModeVerify(int hDevice)
{
   Reader *r = lookUp(hDevice);

   if (r == NULL)
      return(BIOAPI_INVALID);
   stopIdentify(r);
   return(BIOAPI_OK);
}

int BioCalibrate(int hDevice)
{
   Reader *r = lookUp(hDevice);

   if (r == NULL)
      return(BIOAPI_INVALID);
   return(r->type == BIOAPI_BIOSCRYPT ? BIOAPI_NOT_SUPPORTED : BIOAPI_OK);
}

int BioThreshold(int hDevice, int threshold)
{
   Reader *r;

   pthread_mutex_lock(&lock);
   if ((r = reader(hDevice)) != NULL)
      r->threshold = threshold;
   pthread_mutex_unlock(&lock);
   return(r == NULL ? BIOAPI_INVALID : BIOAPI_OK);
}

int BioGetThreshold(int hDevice, int *threshold)
{
   Reader *r;

   pthread_mutex_lock(&lock);
   if ((r = reader(hDevice)) != NULL)
      *threshold = r->threshold;
   pthread_mutex_unlock(&lock);
   return(r == NULL ? BIOAPI_INVALID : BIOAPI_OK);
}
