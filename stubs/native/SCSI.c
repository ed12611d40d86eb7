/*
 * Stand-in for the native "SCSI" library (DalmeTix.SCSI.Native), which sends SCSI commands to the
 * kernel's /dev/sd* disks through SG_IO: the USB, SAS, Thunderbolt and iSCSI disks of the unit.
 * Here a disk is whatever regular file lies at the device path the program opens: stubs/start
 * binds each image file (USB_DISK0, SAS_DISK0, ...) onto its /dev/sdX in the unit's mount
 * namespace, so another disk needs only its file at a new /dev/sdX. What the disk says of itself
 * comes from the namespace's sysfs, as the kernel would have it from the disk:
 * /sys/block/sdX/device/{vendor,model,rev,vpd_pg80} (INQUIRY, the serial number page),
 * /sys/block/sdX/removable (the RMB bit) and /sys/block/sdX/queue/logical_block_size (default 512);
 * it has as many blocks as fit in the file. A disk whose vendor is "ATA" is a SATA disk behind a
 * SCSI-ATA translation (libata, a USB bridge): it also takes ATA PASS-THROUGH (12) and (16).
 *
 * Answered: TEST UNIT READY, REQUEST SENSE, INQUIRY (standard data and the pages 00h, 80h, B1h),
 * MODE SENSE (6)/(10) (header only), READ CAPACITY (10)/(16), READ, WRITE and VERIFY (10)/(16),
 * SYNCHRONIZE CACHE, START STOP UNIT, SEND DIAGNOSTIC; through ATA PASS-THROUGH: IDENTIFY DEVICE,
 * READ/WRITE (PIO, DMA, 28- and 48-bit), READ VERIFY, READ NATIVE MAX, FLUSH CACHE, SET FEATURES and
 * SMART (READ DATA and THRESHOLDS: the small made-up table of a healthy disk at 35 C that the SATA
 * stand-in gives, RETURN STATUS: passed, ENABLE/DISABLE OPERATIONS, EXECUTE OFF-LINE). Other
 * commands end in CHECK CONDITION, ILLEGAL REQUEST (ATA commands: ABORTED COMMAND, status 51h
 * error 04h). ExecuteCommandSB gives the status and descriptor sense data (the ATA registers with
 * CK_COND), ExecuteCommand the status classified as DalmeTix.USB.SCSIResultNativelyAnalyzed reads
 * it. Each device opened is listed in $STUB_LOG_DIR/scsi.log.
 */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <pthread.h>
#include <sys/stat.h>

#define STUB_LOG_NAME "scsi.log"
#include "StubLog.h"

#define MAX_DEVICES 32
#define SMART_TEMPERATURE 35

typedef struct
{
    int Fd;                  /* -1: the slot is free */
    char Name[64];           /* sdb */
    uint32_t BlockSize;
    char Vendor[9], Model[17], Revision[5], Serial[21];
    int Removable, Ata;
    uint8_t Sense[32];       /* of the last command that failed, for REQUEST SENSE */
} Device;

static Device Devices[MAX_DEVICES];
static pthread_mutex_t Lock = PTHREAD_MUTEX_INITIALIZER;
static int Initialized;

/* The classified statuses of ExecuteCommand (DalmeTix.USB.SCSIResultNativelyAnalyzed). */
enum { STATUS_OK = 0, STATUS_IOCTL_ERROR = -1, STATUS_ABORTED = 2, STATUS_NOT_READY = 3, STATUS_INVALID_OP = 4,
       STATUS_ILLEGAL_REQ = 5, STATUS_MEDIUM_HARD = 6, STATUS_UNIT_ATTENTION = 7, STATUS_OTHER_ERROR = 8 };

/* SCSIDisk.SCSI_DATA_* */
enum { DATA_NONE = -1, DATA_TO_DEVICE = -2, DATA_FROM_DEVICE = -3 };

/* ScsiRead and ScsiWrite give 0 on success (iscsi.IScsiDisk takes any other for a failure),
 * ReadPassThrough the ATA status; READ_ERROR fails either (ATADisk.CheckDoReadResult). */
#define READ_OK 0x50
#define READ_ERROR 0x51

/* The attributes of SMART READ DATA and their thresholds: id, flags, value, worst, raw, threshold. */
static const struct { uint8_t Id; uint16_t Flags; uint8_t Value, Worst; uint64_t Raw; uint8_t Threshold; } SmartAttributes[] = {
    {   1, 0x000F, 100, 100, 0, 6 },                    /* raw read error rate */
    {   5, 0x0033, 100, 100, 0, 36 },                   /* reallocated sectors */
    {   9, 0x0032, 99, 99, 1234, 0 },                   /* power-on hours */
    {  12, 0x0032, 100, 100, 42, 20 },                  /* power cycles */
    { 194, 0x0022, SMART_TEMPERATURE, 45, SMART_TEMPERATURE | 20ull << 16 | 45ull << 32, 0 }, /* temperature, min 20, max 45 */
    { 197, 0x0012, 100, 100, 0, 0 },                    /* pending sectors */
};


/* The first line of a sysfs file of the disk (without trailing blanks) into out; 0 when missing. */
static int ReadSys(const char *name, const char *file, char *out, size_t size)
{
    char path[512];
    snprintf(path, sizeof(path), "/sys/block/%s/%s", name, file);
    FILE *in = fopen(path, "r");
    if (in == NULL)
        return 0;
    size_t n = fread(out, 1, size - 1, in);
    fclose(in);
    out[n] = 0;
    while (n > 0 && (out[n - 1] == '\n' || out[n - 1] == ' ' || out[n - 1] == 0))
        out[--n] = 0;
    return 1;
}

static uint64_t Blocks(const Device *device)
{
    struct stat st;
    return fstat(device->Fd, &st) == 0 ? (uint64_t)st.st_size / device->BlockSize : 0;
}

static Device *Get(jint id)
{
    return id >= 1 && id <= MAX_DEVICES && Devices[id - 1].Fd >= 0 ? &Devices[id - 1] : NULL;
}

static uint64_t Big(const uint8_t *p, int bytes)
{
    uint64_t value = 0;
    for (int i = 0; i < bytes; i++)
        value = value << 8 | p[i];
    return value;
}

static void PutBig(uint8_t *p, uint64_t value, int bytes)
{
    for (int i = bytes - 1; i >= 0; i--, value >>= 8)
        p[i] = (uint8_t)value;
}

/* Space-padded copy of text into a field of the INQUIRY data or the identify block. */
static void PutPadded(uint8_t *out, int length, const char *text)
{
    size_t size = strlen(text);
    for (int i = 0; i < length; i++)
        out[i] = (size_t)i < size ? (uint8_t)text[i] : ' ';
}

/* What a command leaves for the caller: the SCSI status and, with CHECK CONDITION, the sense data. */
typedef struct
{
    int Status;              /* 0 GOOD, 2 CHECK CONDITION */
    uint8_t Sense[32];
    int SenseLength;
} Outcome;

static void Fail(Outcome *outcome, int key, int asc, int ascq)
{
    outcome->Status = 2;
    memset(outcome->Sense, 0, sizeof(outcome->Sense));
    outcome->Sense[0] = 0x70;                 /* fixed format, current */
    outcome->Sense[2] = (uint8_t)key;
    outcome->Sense[7] = 10;
    outcome->Sense[12] = (uint8_t)asc;
    outcome->Sense[13] = (uint8_t)ascq;
    outcome->SenseLength = 18;
}

/* Sense data of an ATA PASS-THROUGH: the ATA Status Return descriptor with the registers. */
static void AtaRegisters(Outcome *outcome, int key, int extend, uint8_t error, uint16_t count, uint64_t lba, uint8_t device, uint8_t status)
{
    uint8_t *s = outcome->Sense;
    outcome->Status = 2;
    memset(s, 0, sizeof(outcome->Sense));
    s[0] = 0x72;                              /* descriptor format, current */
    s[1] = (uint8_t)key;
    s[2] = 0x00;
    s[3] = 0x1D;                              /* ATA PASS THROUGH INFORMATION AVAILABLE */
    s[7] = 14;
    s[8] = 0x09;
    s[9] = 12;
    s[10] = (uint8_t)extend;
    s[11] = error;
    s[12] = (uint8_t)(count >> 8);
    s[13] = (uint8_t)count;
    s[14] = (uint8_t)(lba >> 24);
    s[15] = (uint8_t)lba;
    s[16] = (uint8_t)(lba >> 32);
    s[17] = (uint8_t)(lba >> 8);
    s[18] = (uint8_t)(lba >> 40);
    s[19] = (uint8_t)(lba >> 16);
    s[20] = device;
    s[21] = status;
    outcome->SenseLength = 22;
}

/* Moves blocks between the image and data; 0, or the sense of the failure in outcome. */
static int Transfer(Device *device, int write, uint64_t lba, uint64_t count, uint8_t *data, Outcome *outcome)
{
    if (lba + count > Blocks(device) || lba + count < lba)
    {
        Fail(outcome, 0x05, 0x21, 0x00);      /* LOGICAL BLOCK ADDRESS OUT OF RANGE */
        return 1;
    }
    size_t size = (size_t)(count * device->BlockSize), done = 0;
    off_t at = (off_t)(lba * device->BlockSize);
    while (done < size)
    {
        ssize_t n = write ? pwrite(device->Fd, data + done, size - done, at + done)
                          : pread(device->Fd, data + done, size - done, at + done);
        if (n < 0 && errno == EINTR)
            continue;
        if (n <= 0)
        {
            if (write && errno == EBADF)
                Fail(outcome, 0x07, 0x27, 0x00);  /* DATA PROTECT, WRITE PROTECTED */
            else
                Fail(outcome, 0x03, write ? 0x0C : 0x11, 0x00);
            return 1;
        }
        done += (size_t)n;
    }
    return 0;
}

/* The 512-byte IDENTIFY DEVICE block, little-endian words. */
static void Identify(const Device *device, uint8_t *out)
{
    uint16_t w[256];
    memset(w, 0, sizeof(w));
    uint64_t sectors = Blocks(device);
    uint64_t lba28 = sectors > 0x0FFFFFFF ? 0x0FFFFFFF : sectors;
    char model[41];
    snprintf(model, sizeof(model), "%s", device->Model);
    w[0] = 0x0040;
    w[47] = 0x8010;
    w[49] = 0x0300;                           /* LBA and DMA */
    w[53] = 0x0006;
    w[60] = (uint16_t)lba28;
    w[61] = (uint16_t)(lba28 >> 16);
    w[63] = 0x0007;
    w[64] = 0x0003;
    w[80] = 0x01F0;
    w[82] = 0x0061;                           /* SMART, write cache, look-ahead */
    w[83] = 0x7400;                           /* LBA48, FLUSH CACHE (EXT) */
    w[84] = 0x4000;
    w[85] = 0x0061;
    w[86] = 0x3400;
    w[87] = 0x4000;
    w[88] = 0x407F;
    for (int i = 0; i < 4; i++)
        w[100 + i] = (uint16_t)(sectors >> (16 * i));
    w[106] = 0x4000;
    for (int i = 0; i < 256; i++)
    {
        out[2 * i] = (uint8_t)w[i];
        out[2 * i + 1] = (uint8_t)(w[i] >> 8);
    }
    /* serial (words 10-19), firmware (23-26), model (27-46): ATA strings, the bytes of each word swapped */
    PutPadded(out + 20, 20, device->Serial);
    PutPadded(out + 46, 8, device->Revision);
    PutPadded(out + 54, 40, model);
    for (int i = 20; i < 94; i += 2)
    {
        uint8_t b = out[i];
        out[i] = out[i + 1];
        out[i + 1] = b;
    }
}

/* SMART READ DATA (D0h) or READ THRESHOLDS (D1h) into out. */
static void Smart(uint8_t feature, uint8_t *out)
{
    memset(out, 0, 512);
    out[0] = 0x10;
    for (size_t i = 0; i < sizeof(SmartAttributes) / sizeof(SmartAttributes[0]); i++)
    {
        uint8_t *entry = out + 2 + 12 * i;
        entry[0] = SmartAttributes[i].Id;
        if (feature == 0xD1)
        {
            entry[1] = SmartAttributes[i].Threshold;
            continue;
        }
        entry[1] = (uint8_t)SmartAttributes[i].Flags;
        entry[2] = (uint8_t)(SmartAttributes[i].Flags >> 8);
        entry[3] = SmartAttributes[i].Value;
        entry[4] = SmartAttributes[i].Worst;
        for (int b = 0; b < 6; b++)
            entry[5 + b] = (uint8_t)(SmartAttributes[i].Raw >> (8 * b));
    }
    if (feature == 0xD0)
    {
        out[368] = 0x03;
        out[370] = 0x01;
    }
    uint8_t sum = 0;
    for (int i = 0; i < 511; i++)
        sum += out[i];
    out[511] = (uint8_t)(0x100 - sum);
}

/* ATA PASS-THROUGH (12: A1h, 16: 85h): the ATA command of the CDB against the disk. */
static void PassThrough(Device *device, const uint8_t *cdb, uint8_t *data, int size, Outcome *outcome)
{
    int sixteen = cdb[0] == 0x85, extend = sixteen && (cdb[1] & 1), checkCondition = (cdb[2] >> 5) & 1;
    uint16_t features, count;
    uint64_t lba;
    uint8_t deviceRegister, command;
    if (sixteen)
    {
        features = (uint16_t)(extend ? cdb[3] << 8 | cdb[4] : cdb[4]);
        count = (uint16_t)(extend ? cdb[5] << 8 | cdb[6] : cdb[6]);
        lba = (uint64_t)cdb[8] | (uint64_t)cdb[10] << 8 | (uint64_t)cdb[12] << 16;
        if (extend)
            lba |= (uint64_t)cdb[7] << 24 | (uint64_t)cdb[9] << 32 | (uint64_t)cdb[11] << 40;
        deviceRegister = cdb[13];
        command = cdb[14];
    }
    else
    {
        features = cdb[3];
        count = cdb[4];
        lba = (uint64_t)cdb[5] | (uint64_t)cdb[6] << 8 | (uint64_t)cdb[7] << 16;
        deviceRegister = cdb[8];
        command = cdb[9];
    }
    if (!extend && command != 0xB0 && command != 0xEF)
        lba |= (uint64_t)(deviceRegister & 0x0F) << 24;
    uint64_t blocks = Blocks(device), returnedLba = lba;
    uint64_t sectors = count ? count : (extend ? 65536 : 256);
    int ok = 1;
    switch (command)
    {
    case 0xEC:                                                /* IDENTIFY DEVICE */
        if (size < 512)
            ok = 0;
        else
            Identify(device, data);
        break;
    case 0x20: case 0x24: case 0x25: case 0xC8:               /* READ (PIO, DMA; 28, 48) */
    case 0x30: case 0x34: case 0x35: case 0xCA:               /* WRITE */
    {
        int write = command == 0x30 || command == 0x34 || command == 0x35 || command == 0xCA;
        Outcome ignored;
        ok = (int64_t)(sectors * 512) <= size && device->BlockSize == 512
            && !Transfer(device, write, lba, sectors, data, &ignored);
        break;
    }
    case 0x40: case 0x42:                                     /* READ VERIFY SECTORS (EXT) */
        ok = lba + sectors <= blocks;
        break;
    case 0xF8: case 0x27:                                     /* READ NATIVE MAX ADDRESS (EXT) */
        returnedLba = blocks - 1;
        break;
    case 0xE7: case 0xEA: case 0xEF:                          /* FLUSH CACHE (EXT), SET FEATURES */
        break;
    case 0xB0:                                                /* SMART */
        if (((lba >> 8) & 0xFFFF) != 0xC24F)
            ok = 0;
        else if (features == 0xD0 || features == 0xD1)
            ok = size >= 512 ? (Smart((uint8_t)features, data), 1) : 0;
        else
            ok = features == 0xD8 || features == 0xD9 || features == 0xDA || features == 0xD4;
        break;
    default:
        ok = 0;
    }
    if (!ok)
        AtaRegisters(outcome, 0x0B, extend, 0x04, count, lba, deviceRegister, 0x51);
    else if (checkCondition)
        AtaRegisters(outcome, 0x01, extend, 0x00, count, returnedLba, deviceRegister, 0x50);
}

/* Standard INQUIRY data or a vital product data page into data; the bytes made. */
static int Inquiry(Device *device, const uint8_t *cdb, uint8_t *data, Outcome *outcome)
{
    uint8_t out[96];
    memset(out, 0, sizeof(out));
    int length;
    if (!(cdb[1] & 1))
    {
        if (cdb[2] != 0)
        {
            Fail(outcome, 0x05, 0x24, 0x00);  /* INVALID FIELD IN CDB */
            return 0;
        }
        out[1] = device->Removable ? 0x80 : 0;
        out[2] = 0x06;                        /* SPC-4 */
        out[3] = 0x02;
        out[4] = sizeof(out) - 5;
        out[7] = 0x02;                        /* command queuing */
        PutPadded(out + 8, 8, device->Vendor);
        PutPadded(out + 16, 16, device->Model);
        PutPadded(out + 32, 4, device->Revision);
        length = sizeof(out);
    }
    else if (cdb[2] == 0x00)
    {
        static const uint8_t pages[] = { 0x00, 0x80, 0xB1 };
        out[1] = 0x00;
        out[3] = sizeof(pages);
        memcpy(out + 4, pages, sizeof(pages));
        length = 4 + sizeof(pages);
    }
    else if (cdb[2] == 0x80)
    {
        size_t size = strlen(device->Serial);
        out[1] = 0x80;
        out[3] = (uint8_t)size;
        memcpy(out + 4, device->Serial, size);
        length = 4 + (int)size;
    }
    else if (cdb[2] == 0xB1)
    {
        out[1] = 0xB1;
        out[3] = 0x3C;
        out[5] = 0x01;                        /* non-rotating medium */
        length = 64;
    }
    else
    {
        Fail(outcome, 0x05, 0x24, 0x00);
        return 0;
    }
    memcpy(data, out, length);
    return length;
}

/*
 * Runs the CDB against the device: data is the caller's buffer of size bytes (to or from the
 * device as the CDB says). The outcome is GOOD unless the command fails or asks for the ATA
 * registers.
 */
static void Run(Device *device, const uint8_t *cdb, int cdbLength, uint8_t *data, int size, Outcome *outcome)
{
    static uint8_t scratch[96];
    outcome->Status = 0;
    outcome->SenseLength = 0;
    uint64_t blocks = Blocks(device);
    int sixteen = cdbLength >= 16;
    switch (cdb[0])
    {
    case 0x00:                                                /* TEST UNIT READY */
    case 0x1B:                                                /* START STOP UNIT */
    case 0x1D:                                                /* SEND DIAGNOSTIC */
    case 0x35: case 0x91:                                     /* SYNCHRONIZE CACHE */
        break;
    case 0x03:                                                /* REQUEST SENSE */
        if (data && size > 0)
        {
            uint8_t sense[18] = { 0x70, 0, 0, 0, 0, 0, 0, 10 };
            if (device->Sense[0])
                memcpy(sense, device->Sense, sizeof(sense));
            memcpy(data, sense, size < 18 ? size : 18);
        }
        memset(device->Sense, 0, sizeof(device->Sense));
        break;
    case 0x12:                                                /* INQUIRY */
    {
        int length = Inquiry(device, cdb, scratch, outcome);
        int wanted = (int)Big(cdb + 3, 2);
        if (length > 0 && data)
            memcpy(data, scratch, length < wanted && length < size ? length : (wanted < size ? wanted : size));
        break;
    }
    case 0x1A: case 0x5A:                                     /* MODE SENSE: a header, no pages */
        if (data && size >= 8)
        {
            memset(data, 0, 8);
            if (cdb[0] == 0x1A)
                data[0] = 3;
            else
                data[1] = 6;
        }
        break;
    case 0x25:                                                /* READ CAPACITY (10) */
        if (!data || size < 8)
            Fail(outcome, 0x05, 0x24, 0x00);
        else
        {
            PutBig(data, blocks - 1 > 0xFFFFFFFFull ? 0xFFFFFFFFull : blocks - 1, 4);
            PutBig(data + 4, device->BlockSize, 4);
        }
        break;
    case 0x9E:                                                /* SERVICE ACTION IN: READ CAPACITY (16) */
        if ((cdb[1] & 0x1F) != 0x10 || !data || size < 8)
            Fail(outcome, 0x05, 0x24, 0x00);
        else
        {
            uint8_t out[32];
            memset(out, 0, sizeof(out));
            PutBig(out, blocks - 1, 8);
            PutBig(out + 8, device->BlockSize, 4);
            memcpy(data, out, size < 32 ? size : 32);
        }
        break;
    case 0x28: case 0x88:                                     /* READ (10), (16) */
    case 0x2A: case 0x8A:                                     /* WRITE (10), (16) */
    case 0x2F: case 0x8F:                                     /* VERIFY (10), (16) */
    {
        uint64_t lba = sixteen ? Big(cdb + 2, 8) : Big(cdb + 2, 4);
        uint64_t count = sixteen ? Big(cdb + 10, 4) : Big(cdb + 7, 2);
        int verify = cdb[0] == 0x2F || cdb[0] == 0x8F;
        if (verify)
        {
            if (lba + count > blocks)
                Fail(outcome, 0x05, 0x21, 0x00);
        }
        else if (!data || count * device->BlockSize > (uint64_t)size)
            Fail(outcome, 0x05, 0x24, 0x00);
        else
            Transfer(device, cdb[0] == 0x2A || cdb[0] == 0x8A, lba, count, data, outcome);
        break;
    }
    case 0xA1: case 0x85:                                     /* ATA PASS-THROUGH (12), (16) */
        if (device->Ata)
        {
            PassThrough(device, cdb, data, data ? size : 0, outcome);
            break;
        }
        /* fall through */
    default:
        Fail(outcome, 0x05, 0x20, 0x00);      /* INVALID COMMAND OPERATION CODE */
    }
    if (outcome->Status && outcome->Sense[0] == 0x70)
        memcpy(device->Sense, outcome->Sense, sizeof(device->Sense));
}

/* The buffer of a data transfer at offset, or NULL when it does not hold size bytes. */
static uint8_t *Data(JNIEnv *env, jobject buffer, jint size, jint offset)
{
    if (buffer == NULL || size <= 0)
        return NULL;
    uint8_t *address = (*env)->GetDirectBufferAddress(env, buffer);
    jlong capacity = (*env)->GetDirectBufferCapacity(env, buffer);
    if (address == NULL || offset < 0 || (jlong)offset + size > capacity)
        return NULL;
    return address + offset;
}

/* Runs the CDB array of a JNI call; 0 when it could not be run (bad handle, CDB or buffer). */
static int RunJava(JNIEnv *env, jint id, jbyteArray cdbArray, jint cdbLength, jint flag, jobject buffer, jint size, jint offset, Outcome *outcome)
{
    Device *device = Get(id);
    uint8_t cdb[32];
    if (device == NULL || cdbArray == NULL || cdbLength < 6 || cdbLength > (jint)sizeof(cdb)
        || (*env)->GetArrayLength(env, cdbArray) < cdbLength)
        return 0;
    (*env)->GetByteArrayRegion(env, cdbArray, 0, cdbLength, (jbyte *)cdb);
    uint8_t *data = flag == DATA_NONE ? NULL : Data(env, buffer, size, offset);
    if (flag != DATA_NONE && data == NULL)
        return 0;
    pthread_mutex_lock(&Lock);
    Run(device, cdb, cdbLength, data, data ? size : 0, outcome);
    pthread_mutex_unlock(&Lock);
    return 1;
}

JNIEXPORT jint JNICALL Java_DalmeTix_SCSI_Native_OpenDevice(JNIEnv *env, jclass cls, jstring path, jboolean read, jboolean write)
{
    if (path == NULL)
        return -1;
    const char *text = (*env)->GetStringUTFChars(env, path, NULL);
    int fd = open(text, write ? O_RDWR : O_RDONLY);
    struct stat st;
    if (fd >= 0 && (fstat(fd, &st) != 0 || !S_ISREG(st.st_mode)))
    {
        close(fd);
        fd = -1;
    }
    if (fd < 0)
    {
        Log("%s: no disk (%s)", text, strerror(errno ? errno : ENODEV));
        (*env)->ReleaseStringUTFChars(env, path, text);
        return -1;
    }
    pthread_mutex_lock(&Lock);
    if (!Initialized)
    {
        for (int i = 0; i < MAX_DEVICES; i++)
            Devices[i].Fd = -1;
        Initialized = 1;
    }
    int slot = 0;
    while (slot < MAX_DEVICES && Devices[slot].Fd >= 0)
        slot++;
    if (slot == MAX_DEVICES)
    {
        pthread_mutex_unlock(&Lock);
        close(fd);
        (*env)->ReleaseStringUTFChars(env, path, text);
        return -1;
    }
    Device *device = &Devices[slot];
    memset(device, 0, sizeof(*device));
    device->Fd = fd;
    const char *name = strrchr(text, '/');
    snprintf(device->Name, sizeof(device->Name), "%s", name ? name + 1 : text);
    char value[256];
    device->BlockSize = ReadSys(device->Name, "queue/logical_block_size", value, sizeof(value)) && atoi(value) >= 512 ? (uint32_t)atoi(value) : 512;
    snprintf(device->Vendor, sizeof(device->Vendor), "%.8s", ReadSys(device->Name, "device/vendor", value, sizeof(value)) ? value : "DSSTUB");
    snprintf(device->Model, sizeof(device->Model), "%.16s", ReadSys(device->Name, "device/model", value, sizeof(value)) ? value : "Image disk");
    snprintf(device->Revision, sizeof(device->Revision), "%.4s", ReadSys(device->Name, "device/rev", value, sizeof(value)) ? value : "1.0");
    device->Removable = ReadSys(device->Name, "removable", value, sizeof(value)) && value[0] == '1';
    device->Ata = strcmp(device->Vendor, "ATA") == 0;
    /* vpd_pg80 holds the page: 4 bytes of header (the length in byte 3), then the serial number */
    uint8_t page[4 + sizeof(device->Serial)];
    snprintf(value, sizeof(value), "/sys/block/%s/device/vpd_pg80", device->Name);
    FILE *in = fopen(value, "r");
    size_t pageLength = in ? fread(page, 1, sizeof(page) - 1, in) : 0;
    if (in)
        fclose(in);
    if (pageLength > 4 && page[1] == 0x80 && page[3] > 0 && 4u + page[3] <= pageLength)
        snprintf(device->Serial, sizeof(device->Serial), "%.*s", page[3], (const char *)page + 4);
    else
    {
        uint32_t hash = 2166136261u;
        for (const char *c = text; *c; c++)
            hash = (hash ^ (uint8_t)*c) * 16777619u;
        snprintf(device->Serial, sizeof(device->Serial), "DS%08X", hash);
    }
    pthread_mutex_unlock(&Lock);
    Log("%s: %s %s %s, serial %s, %llu blocks of %u%s%s", text, device->Vendor, device->Model, device->Revision, device->Serial,
        (unsigned long long)Blocks(device), device->BlockSize, device->Removable ? ", removable" : "", device->Ata ? ", ATA pass-through" : "");
    (*env)->ReleaseStringUTFChars(env, path, text);
    return slot + 1;
}

JNIEXPORT void JNICALL Java_DalmeTix_SCSI_Native_CloseDevice(JNIEnv *env, jclass cls, jint id)
{
    pthread_mutex_lock(&Lock);
    Device *device = Get(id);
    if (device)
    {
        close(device->Fd);
        device->Fd = -1;
    }
    pthread_mutex_unlock(&Lock);
}

JNIEXPORT jint JNICALL Java_DalmeTix_SCSI_Native_TestUnitReady(JNIEnv *env, jclass cls, jstring path)
{
    if (path == NULL)
        return -1;
    const char *text = (*env)->GetStringUTFChars(env, path, NULL);
    struct stat st;
    int ready = stat(text, &st) == 0 && S_ISREG(st.st_mode);
    (*env)->ReleaseStringUTFChars(env, path, text);
    return ready ? 0 : -1;
}

JNIEXPORT jbyteArray JNICALL Java_DalmeTix_SCSI_Native_ExecuteCommandSB(JNIEnv *env, jclass cls, jint id, jbyteArray cdb, jint cdbLength,
    jint flag, jobject buffer, jint size, jint offset, jint timeout)
{
    Outcome outcome;
    if (!RunJava(env, id, cdb, cdbLength, flag, buffer, size, offset, &outcome))
        return (*env)->NewByteArray(env, 0);
    uint8_t result[4 + sizeof(outcome.Sense)];
    result[0] = (uint8_t)outcome.Status;
    result[1] = 0;                            /* host status */
    result[2] = outcome.Status ? 0x08 : 0;    /* driver status: DRIVER_SENSE */
    result[3] = (uint8_t)outcome.SenseLength;
    memcpy(result + 4, outcome.Sense, outcome.SenseLength);
    jbyteArray array = (*env)->NewByteArray(env, 4 + outcome.SenseLength);
    if (array)
        (*env)->SetByteArrayRegion(env, array, 0, 4 + outcome.SenseLength, (jbyte *)result);
    return array;
}

JNIEXPORT jint JNICALL Java_DalmeTix_SCSI_Native_ExecuteCommand(JNIEnv *env, jclass cls, jint id, jbyteArray cdb, jint cdbLength,
    jint flag, jobject buffer, jint size, jint offset, jint timeout)
{
    Outcome outcome;
    if (!RunJava(env, id, cdb, cdbLength, flag, buffer, size, offset, &outcome))
        return STATUS_IOCTL_ERROR;
    if (outcome.Status == 0)
        return STATUS_OK;
    int descriptor = outcome.Sense[0] == 0x72;
    int key = (descriptor ? outcome.Sense[1] : outcome.Sense[2]) & 0x0F;
    int asc = descriptor ? outcome.Sense[2] : outcome.Sense[12];
    switch (key)
    {
    case 0x00: case 0x01: return STATUS_OK;   /* the ATA registers asked for with CK_COND */
    case 0x02: return STATUS_NOT_READY;
    case 0x03: case 0x04: return STATUS_MEDIUM_HARD;
    case 0x05: return asc == 0x20 ? STATUS_INVALID_OP : STATUS_ILLEGAL_REQ;
    case 0x06: return STATUS_UNIT_ATTENTION;
    case 0x0B: return STATUS_ABORTED;
    default: return STATUS_OTHER_ERROR;
    }
}

JNIEXPORT jint JNICALL Java_DalmeTix_SCSI_Native_ScsiVerify(JNIEnv *env, jclass cls, jint id, jboolean lba48, jlong lba, jshort count, jint timeout)
{
    Device *device = Get(id);
    uint64_t sectors = (uint16_t)count;
    return device && lba >= 0 && (uint64_t)lba + sectors <= Blocks(device) ? 0 : 1;
}

/* READ or WRITE (16) with lba48, else (10), of count blocks between the buffer and the disk. */
static jint ReadWrite(JNIEnv *env, jint id, int write, jboolean lba48, jobject buffer, jlong lba, jint count, jint sectorSize)
{
    Device *device = Get(id);
    uint8_t *data = Data(env, buffer, count * (sectorSize > 0 ? sectorSize : 512), 0);
    if (device == NULL || data == NULL || lba < 0 || (!lba48 && ((uint64_t)lba > 0xFFFFFFFFull || count > 0xFFFF)))
        return READ_ERROR;
    uint8_t cdb[16];
    memset(cdb, 0, sizeof(cdb));
    if (lba48)
    {
        cdb[0] = write ? 0x8A : 0x88;
        PutBig(cdb + 2, (uint64_t)lba, 8);
        PutBig(cdb + 10, (uint32_t)count, 4);
    }
    else
    {
        cdb[0] = write ? 0x2A : 0x28;
        PutBig(cdb + 2, (uint64_t)lba, 4);
        PutBig(cdb + 7, (uint32_t)count, 2);
    }
    Outcome outcome;
    pthread_mutex_lock(&Lock);
    Run(device, cdb, lba48 ? 16 : 10, data, count * (sectorSize > 0 ? sectorSize : 512), &outcome);
    pthread_mutex_unlock(&Lock);
    return outcome.Status ? READ_ERROR : 0;
}

JNIEXPORT jint JNICALL Java_DalmeTix_SCSI_Native_ScsiRead(JNIEnv *env, jclass cls, jobject buffer, jint id, jboolean lba48, jlong lba, jint count, jint sectorSize, jint timeout)
{
    return ReadWrite(env, id, 0, lba48, buffer, lba, count, sectorSize);
}

JNIEXPORT jint JNICALL Java_DalmeTix_SCSI_Native_ScsiWrite(JNIEnv *env, jclass cls, jint id, jboolean lba48, jobject buffer, jlong lba, jint count, jint sectorSize, jint timeout)
{
    return ReadWrite(env, id, 1, lba48, buffer, lba, count, sectorSize);
}

JNIEXPORT jint JNICALL Java_DalmeTix_SCSI_Native_ReadPassThrough(JNIEnv *env, jclass cls, jobject buffer, jint id, jboolean lba48, jboolean dma,
    jlong lba, jint count, jint sectorSize, jint timeout)
{
    Device *device = Get(id);
    uint8_t *data = Data(env, buffer, count * 512, 0);
    if (device == NULL || data == NULL || lba < 0 || count <= 0 || count > (lba48 ? 65536 : 256))
        return READ_ERROR;
    uint8_t cdb[16];
    memset(cdb, 0, sizeof(cdb));
    cdb[0] = 0x85;
    cdb[1] = (uint8_t)((dma ? 10 : 4) << 1 | (lba48 ? 1 : 0));
    cdb[2] = 0x0E;
    cdb[5] = (uint8_t)(count >> 8);
    cdb[6] = (uint8_t)count;
    cdb[7] = (uint8_t)(lba >> 24);
    cdb[8] = (uint8_t)lba;
    cdb[9] = (uint8_t)(lba >> 32);
    cdb[10] = (uint8_t)(lba >> 8);
    cdb[11] = (uint8_t)(lba >> 40);
    cdb[12] = (uint8_t)(lba >> 16);
    cdb[13] = (uint8_t)(0xE0 | (lba48 ? 0 : (lba >> 24) & 0x0F));
    cdb[14] = lba48 ? (dma ? 0x25 : 0x24) : (dma ? 0xC8 : 0x20);
    Outcome outcome;
    pthread_mutex_lock(&Lock);
    Run(device, cdb, 16, data, count * 512, &outcome);
    pthread_mutex_unlock(&Lock);
    return outcome.Status ? READ_ERROR : READ_OK;
}
