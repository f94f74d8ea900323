/*
 * bioapi.h - STAND-IN for the fingerprint readers' C API library (Cogent, Bioscrypt, Suprema and
 * Lumidigm readers). No reader is attached to these machines: bioapi.c keeps the four readers in
 * the memory of the process, and a finger is presented as a line appended to the text file that
 * the environment variable BIOAPI_SENSOR names (the same text is the same finger).
 *
 * Every call returns BIOAPI_OK or one of the negative codes below.
 */
#ifndef BIOAPI_H
#define BIOAPI_H

#define BIOAPI_OK                       0
#define BIOAPI_BUSY                    -1
#define BIOAPI_INVALID                 -2
#define BIOAPI_OUT_OF_HANDLES          -3
#define BIOAPI_IN_USE                  -4
#define BIOAPI_NOT_SUPPORTED           -5
#define BIOAPI_NO_COMMUNICATIONS       -6
#define BIOAPI_SELF_TEST_FAILED        -7
#define BIOAPI_NOT_PRESENTED           -8
#define BIOAPI_ENROLL_FAILED           -9
#define BIOAPI_VERIFY_FAILED          -10
#define BIOAPI_NO_PREVIOUS_ENROLL     -11
#define BIOAPI_NO_PREVIOUS_VERIFY     -12
#define BIOAPI_FLASH_ERROR_VERSION    -13
#define BIOAPI_FLASH_ERROR_TIMEOUT    -14
#define BIOAPI_FLASH_ERROR_BAD_REC    -15
#define BIOAPI_FLASH_LOAD_REP_REC     -16
#define BIOAPI_FLASH_LOAD_FAILED      -17
#define BIOAPI_FLASH_LOAD_BAD_SEQ     -18
#define BIOAPI_FLASH_ERROR_RDR_BAD_COMM -19
#define BIOAPI_MESSAGE_QUEUE_PROBLEM  -20
#define BIOAPI_OUT_OF_MEMORY          -21
#define BIOAPI_TEMPLATE_STORAGE_PROBLEM -22

#define BIOAPI_COGENT                   0
#define BIOAPI_BIOSCRYPT                1
#define BIOAPI_SUPREMA                  2
#define BIOAPI_LUMIDIGM                 3

#define BIOAPI_VERSION_SIZE            64
#define BIOAPI_DATE_SIZE               12

/* The quality of an enroll. The thresholds are pairs (qualityThresholds[i], contentThresholds[i]),
 * thresholdCount of them; with none, the reader's own minimum quality applies. */
typedef struct
{
   unsigned char quality;
   unsigned char content;
   const unsigned char *qualityThresholds;
   const unsigned char *contentThresholds;
   int thresholdCount;
} BioQuality;

typedef struct
{
   int validReads;
   int validEnrolls;
   int badReads;
   int badEnrolls;
   int powerCycleCount;
} BioDiagnosticCounts;

/* Open/Close */
int BioInitialization(int *hDevice, int deviceType, unsigned char flags);
int BioInitComPort(int hDevice, int port);
int BioPowerOn(int hDevice);
int BioPowerOff(int hDevice);
/* date gets YYMMDDhhmmss of the last power cycle, or zeros */
int BioDiagnostics(int hDevice, BioDiagnosticCounts *counts, char date[BIOAPI_DATE_SIZE]);
int BioSelfTest(int hDevice, char *result, int size);
int BioDeviceResponsive(int hDevice);
int BioGetVersionString(int hDevice, char version[BIOAPI_VERSION_SIZE]);
int BioGetDeviceSubType(int hDevice, int *subType);
int BioFlashLoad(int hDevice, const unsigned char *record, int length,
                 int *lastUploadRecNo, int *percentComplete);

/* Biometric functions; ids and classes are lists of nIds and nClasses entries, and may be NULL */
int BioEnroll(int hDevice, int badge, unsigned char finger, BioQuality *quality);
int BioGetEnrollQuality(int hDevice, int *enrollBadge, BioQuality *quality);
int BioEnrollTemplate(int hDevice, int badge, unsigned char finger, BioQuality *quality,
                      unsigned char *template, int size);
int BioVerify(int hDevice, int badge);
int BioVerifyTemplate(int hDevice, int badge, const unsigned char *template, int size);
int BioVerifyAgainstTemplates(int hDevice, unsigned char **templates, const int *sizes, int count);
int BioGetVerifyScore(int hDevice, int badge, unsigned char *score);
/* found[i] tells whether row i was filled; a NULL row is never filled */
int BioGetTemplates(int hDevice, const int *ids, int nIds, const unsigned char *classes, int nClasses,
                    unsigned char **templates, const int *sizes, int count, int *found);
/* NULL rows are passed over */
int BioPutTemplates(int hDevice, unsigned char **templates, const int *sizes, int count);
int BioGetTemplateCount(int hDevice, int *count);
int BioGetTemplateLimit(int hDevice, int *limit);
int BioGetAllTemplateIds(int hDevice, int *ids, int nIds, unsigned char *classes, int nClasses,
                         int *listCount);
int BioAreTemplateIdsPresent(int hDevice, const int *ids, int nIds, const unsigned char *classes,
                             int nClasses, int *listCount);
int BioTemplateDelete(int hDevice, const int *ids, int nIds, const unsigned char *classes, int nClasses);
int BioSetTemplateSecurity(int hDevice, const int *ids, int nIds, const unsigned char *classes,
                           int nClasses, unsigned char securityLevel);
/* mode names the POSIX message queue that identifications are posted to; NULL ends identify mode */
int BioSetModeIdentify(int hDevice, const char *mode);
int BioSetModeVerify(int hDevice);
int BioCalibrate(int hDevice);
int BioThreshold(int hDevice, int threshold);
int BioGetThreshold(int hDevice, int *threshold);

#endif
