/*
 * Stand-in for the native "NVMe" library (drives.nvme.Native): an NVMe SSD on the unit's PCIe
 * extension, reached through the kernel's /dev/nvme0 (controller) and /dev/nvme0n1 (namespace 1).
 * Namespace 1 is the image file named by NVME_DRIVE0 (512-byte LBAs, as many as fit in the file);
 * with NVME_DRIVE0 unset no device opens. The lspci stand-in lists the controller at 01:00.0 and
 * stubs/start makes the sysfs entries and device nodes the recognizer looks for.
 *
 * Answered: IDENTIFY controller (CNS 1) and namespace (CNS 0); admin GET LOG PAGE SMART (02h: 35 C,
 * no warnings) and sanitize status (81h), GET FEATURES power management (02h: state 0) and
 * temperature threshold (04h: 343 K), FORMAT NVM (80h: the namespace reads back as zeros),
 * SANITIZE (84h: block erase and crypto erase give zeros, overwrite the 32-bit pattern of cdw11);
 * IO READ (02h), WRITE (01h) and FLUSH against the file. Other commands fail (status 1).
 * The controller registers (CAP, CC, CSTS) are a 4 KiB block: ready, no fatal status, 4 KiB pages.
 */
#include <jni.h>
#include <fcntl.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <sys/stat.h>

static uint8_t Registers[4096];
static uint8_t SanitizeStatus;       /* SSTAT of the sanitize log: 0 never, 1 completed */
static int Fd = -1;

static int64_t SectorCount(void)
{
    struct stat st;
    return Fd >= 0 && fstat(Fd, &st) == 0 ? st.st_size / 512 : 0;
}

static void *Address(JNIEnv *env, jobject buffer)
{
    return buffer ? (*env)->GetDirectBufferAddress(env, buffer) : NULL;
}

static int Fill(uint32_t pattern)
{
    static uint8_t block[1 << 20];
    for (size_t i = 0; i < sizeof(block); i++)
        block[i] = pattern >> (8 * (i % 4));
    off_t size = SectorCount() * 512;
    for (off_t at = 0; at < size; at += sizeof(block)) {
        size_t n = size - at < (off_t)sizeof(block) ? (size_t)(size - at) : sizeof(block);
        if (pwrite(Fd, block, n, at) != (ssize_t)n)
            return 1;
    }
    return fsync(Fd) ? 1 : 0;
}

JNIEXPORT jint JNICALL Java_drives_nvme_Native_OpenDevice(JNIEnv *env, jobject self, jstring path, jboolean read, jboolean write)
{
    const char *image = getenv("NVME_DRIVE0");
    if (!image || !*image)
        return -1;
    if (Fd < 0)
        Fd = open(image, O_RDWR);
    return Fd < 0 ? -1 : 1;
}

JNIEXPORT void JNICALL Java_drives_nvme_Native_CloseDevice(JNIEnv *env, jobject self, jint handle)
{
    /* The controller and namespace handles share the file, which stays open. */
}

JNIEXPORT jint JNICALL Java_drives_nvme_Native_GetDeviceNamespaceId(JNIEnv *env, jobject self, jint handle)
{
    return 1;
}

JNIEXPORT jint JNICALL Java_drives_nvme_Native_ResetController(JNIEnv *env, jobject self, jint handle)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_drives_nvme_Native_IdentifyCommand(JNIEnv *env, jobject self, jint handle, jint nsid, jbyte cns, jobject buffer)
{
    uint8_t *d = Address(env, buffer);
    if (Fd < 0 || !d)
        return -1;
    memset(d, 0, 4096);
    if (cns == 1) {
        d[0] = 0x4d; d[1] = 0x14;                    /* PCI vendor 144Dh */
        memcpy(d + 4, "STANDIN0000000000001", 20);
        memcpy(d + 24, "NVMe image stand-in                     ", 40);
        memcpy(d + 64, "1.0     ", 8);
        d[77] = 5;                                   /* MDTS: 32 pages of 4 KiB */
        d[256] = 0x02;                               /* OACS: FORMAT NVM */
        d[328] = 0x07;                               /* SANICAP: crypto, block, overwrite */
        d[516] = 1;                                  /* one namespace */
        return 0;
    }
    if (cns == 0 && nsid == 1) {
        int64_t n = SectorCount();
        memcpy(d, &n, 8); memcpy(d + 8, &n, 8); memcpy(d + 16, &n, 8);
        d[130] = 9;                                  /* LBA format 0: 2^9 bytes */
        return 0;
    }
    return -1;
}

/* Returns the 8-byte reply ExecuteCommand reads: status, then the command's result (dword 0). */
JNIEXPORT jbyteArray JNICALL Java_drives_nvme_Native_ExecuteAdminCommand(JNIEnv *env, jobject self, jint handle, jbyte opcode,
        jlong nsid, jlong length, jlong cdw10, jlong cdw11, jobject buffer)
{
    int32_t reply[2] = { Fd < 0, 0 };
    uint8_t *d = Address(env, buffer);
    if (Fd >= 0) switch ((uint8_t)opcode) {
    case 0x02:                                       /* GET LOG PAGE */
        if (!d || length < 512) { reply[0] = 1; break; }
        memset(d, 0, length);
        if ((cdw10 & 0xff) == 0x02) {
            d[1] = 308 & 0xff; d[2] = 308 >> 8;      /* composite temperature 308 K */
            d[3] = 100; d[4] = 10;                   /* spare 100 %, threshold 10 % */
        } else if ((cdw10 & 0xff) == 0x81) {
            d[0] = d[1] = 0xff;                      /* SPROG: done */
            d[2] = SanitizeStatus;
        } else
            reply[0] = 1;
        break;
    case 0x0a:                                       /* GET FEATURES */
        if ((cdw10 & 0xff) == 0x02) reply[1] = 0;
        else if ((cdw10 & 0xff) == 0x04) reply[1] = 343;
        else reply[0] = 1;
        break;
    case 0x80:                                       /* FORMAT NVM */
        reply[0] = Fill(0);
        break;
    case 0x84:                                       /* SANITIZE */
        switch (cdw10 & 7) {
        case 2: case 4: reply[0] = Fill(0); break;
        case 3: reply[0] = Fill((uint32_t)cdw11); break;
        default: reply[0] = 1;
        }
        if (!reply[0]) SanitizeStatus = 1;
        break;
    default:
        reply[0] = 1;
    }
    jbyteArray result = (*env)->NewByteArray(env, 8);
    (*env)->SetByteArrayRegion(env, result, 0, 8, (jbyte *)reply);
    return result;
}

JNIEXPORT jint JNICALL Java_drives_nvme_Native_ExecuteIoCommand(JNIEnv *env, jobject self, jint handle, jobject data, jobject metadata,
        jbyte command, jlong lba, jshort count, jshort control, jint dsm, jint refTag, jshort appTagMask, jshort appTag)
{
    uint8_t *d = Address(env, data);
    size_t n = (size_t)(uint16_t)count * 512;
    if (Fd < 0 || !d || lba < 0 || lba + (uint16_t)count > SectorCount())
        return 1;
    if (command == 0x02)
        return pread(Fd, d, n, lba * 512) == (ssize_t)n ? 0 : 1;
    if (command == 0x01)
        return pwrite(Fd, d, n, lba * 512) == (ssize_t)n ? 0 : 1;
    return 1;
}

JNIEXPORT jint JNICALL Java_drives_nvme_Native_NvmeFlush(JNIEnv *env, jobject self, jint handle, jint nsid)
{
    return Fd < 0 || fsync(Fd) ? -1 : 0;
}

JNIEXPORT jobject JNICALL Java_drives_nvme_Native_MapRegistersBuffer(JNIEnv *env, jobject self, jlong address)
{
    if (address == -1)
        return NULL;
    Registers[0] = 0xff;                             /* CAP.MQES; CAP.MPSMIN (byte 6) 0: 4 KiB */
    Registers[20] = 0x01;                            /* CC.EN */
    Registers[28] = 0x01;                            /* CSTS.RDY */
    return (*env)->NewDirectByteBuffer(env, Registers, sizeof(Registers));
}

JNIEXPORT void JNICALL Java_drives_nvme_Native_UnmapRegistersBuffer(JNIEnv *env, jobject self, jobject buffer)
{
}
