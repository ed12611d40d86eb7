/*
 * Stand-in for the native "AHCI" library (DalmeTix.AHCI.Native): the unit's two SATA AHCI
 * controllers, whose ports hold disks backed by image files. It is no driver: it maps no memory
 * and touches no real disk; it answers the Java side as the controllers would.
 *
 * Setting: the environment variables AHCI_PORT0 ... AHCI_PORT5 name the image file behind each
 * port. Source ports 0-2 are ports 0-2 of controller 0 (the "11.5 SATA" controller), target
 * ports 3-5 are ports 0-2 of controller 1 (the "17.0 SATA" controller): the variable of port p of
 * controller c is AHCI_PORT<3c+p>. A port whose variable is unset or empty, or whose file cannot
 * be opened or holds less than one sector, has no disk. A port's file is opened when the port is
 * first used after its controller is mapped (MapController), so a change takes effect at the
 * program's next start. A file that
 * cannot be opened for writing is served read-only (writes abort). The disk has 512-byte sectors,
 * as many as fit in the file.
 *
 * ATA commands, taken from the register host-to-device FIS that ExecuteFis gets: IDENTIFY DEVICE
 * (the identify block is built from the file: model "Image <file name>", a serial number made
 * from the path, LBA28 and LBA48 sizes), READ SECTORS / READ DMA (28- and 48-bit), WRITE SECTORS
 * / WRITE DMA (28- and 48-bit), READ NATIVE MAX ADDRESS (EXT), SET MAX ADDRESS (EXT), GET NATIVE
 * MAX ADDRESS EXT (ACCESSIBLE MAX ADDRESS CONFIGURATION, feature 0), READ VERIFY SECTORS (EXT),
 * FLUSH CACHE (EXT), SET FEATURES and SMART (see below). Every other command aborts (status 0x51, error ABRT). An
 * address beyond the disk's max address ends with IDNF, a failed read of the file with UNC. SET
 * MAX ADDRESS hides the sectors after the new max (a host protected area): IDENTIFY then gives
 * the smaller size, READ NATIVE MAX still the file's; it lasts until the program's next start.
 *
 * SMART answers are small and made up, the same for every disk, of a healthy disk at 35 degrees C
 * (SmartAttributes): READ DATA gives the attribute table, READ ATTRIBUTE THRESHOLDS their
 * thresholds, RETURN STATUS the signature C2h 4Fh (no threshold exceeded); ENABLE and DISABLE
 * OPERATIONS are taken (SMART stays on). Of the SCT command transport only the temperature history
 * table is served: WRITE LOG of the SCT command "read data table 2" to log E0h, then READ LOG of
 * log E1h. The identify block says SMART is supported and on and SCT data tables are supported.
 *
 * Data moves through the six 2 MiB DMA buffers of each controller (CreatePortBuffers), always
 * from the start of the buffer ExecuteFis names. Each port keeps its registers as PortState
 * reads them (the AHCI port register layout, 0x80 bytes) and the received FIS area
 * (ReceiveFisWithData: PIO setup FIS at 0x20, register device-to-host FIS at 0x40).
 *
 * When STUB_LOG_DIR is set, the disks found at mapping are listed in $STUB_LOG_DIR/ahci.log, and a
 * port whose power the GPIO stand-in switched off (it leaves $STUB_LOG_DIR/power-off-<n>) has no disk
 * until a COMRESET after its power is on again.
 */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

#define STUB_LOG_NAME "ahci.log"
#include "StubLog.h"

#define CONTROLLER_COUNT 2
#define PORT_COUNT 8
#define SOURCE_PORTS_PER_CONTROLLER 3
#define BUFFER_COUNT 6
#define BUFFER_SIZE (2 * 1024 * 1024)
#define SECTOR_SIZE 512
#define STATE_SIZE 0x80
#define RECEIVED_FIS_SIZE 0x100

/* ExecuteFis results, as AHCIChannel.ConvertToAtaResult reads them. */
#define RESULT_ERROR (-1)
#define RESULT_ABORTED (-2)
#define RESULT_RDY_TIMEOUT (-4)

/* Status and error register bits. */
#define STATUS_ERR 0x01
#define STATUS_DRQ 0x08
#define STATUS_DSC 0x10
#define STATUS_DRDY 0x40
#define STATUS_READY (STATUS_DRDY | STATUS_DSC)
#define STATUS_NO_DEVICE 0x7F
#define ERROR_ABRT 0x04
#define ERROR_IDNF 0x10
#define ERROR_UNC 0x40

/* Port register bits. */
#define IS_DHRS 0x00000001
#define IS_PSS 0x00000002
#define IS_DPS 0x00000020
#define IS_OFS 0x01000000
#define IS_TFES 0x40000000
#define IE_DEFAULT 0x7DC0007F
#define CMD_ST 0x0001
#define CMD_SUD 0x0002
#define CMD_POD 0x0004
#define CMD_FRE 0x0010
#define CMD_FR 0x4000
#define CMD_CR 0x8000
#define SSTS_PRESENT 0x123 /* DET 3 (device and link), SPD 2 (3 Gb/s), IPM 1 (active) */
#define SCTL_DEFAULT 0x300
#define SIG_ATA 0x00000101

/* SMART: the made-up temperature (degrees C) and the entries of the SCT temperature history. */
#define SMART_TEMPERATURE 35
#define SCT_HISTORY_SIZE 128

/* The attributes of SMART READ DATA and their thresholds: id, flags, value, worst, raw, threshold. */
static const struct
{
    uint8_t Id;
    uint16_t Flags;
    uint8_t Value, Worst;
    uint64_t Raw;
    uint8_t Threshold;
} SmartAttributes[] = {
    { 1, 0x000B, 100, 100, 0, 16 },   /* raw read error rate */
    { 5, 0x0033, 100, 100, 0, 5 },    /* reallocated sectors */
    { 9, 0x0032, 99, 99, 1234, 0 },   /* power-on hours */
    { 12, 0x0032, 100, 100, 42, 0 },  /* power cycles */
    { 194, 0x0022, SMART_TEMPERATURE, 45, SMART_TEMPERATURE | 20ull << 16 | 45ull << 32, 0 }, /* temperature, min 20, max 45 */
    { 197, 0x0012, 100, 100, 0, 0 },  /* pending sectors */
    { 199, 0x003E, 200, 200, 0, 0 },  /* interface CRC errors */
};

typedef struct
{
    pthread_mutex_t Lock;
    int Setting;
    int Loaded;
    int Fd;
    int Writable;
    uint64_t Sectors;
    uint64_t Max; /* sectors up to the max address: Sectors unless SET MAX ADDRESS made it less */
    char Model[41];
    char Serial[21];
    uint32_t Is, Ie, Cmd, Tfd, Sig, Ssts, Sctl, Serr;
    uint8_t ReceivedFis[RECEIVED_FIS_SIZE];
    int LastCount;
    int LastBuffer;
    int SctTable;
    volatile int Abort;
} Port;

typedef struct
{
    int Mapped;
    uint8_t *Buffers[BUFFER_COUNT];
    Port Ports[PORT_COUNT];
} Controller;

static Controller Controllers[CONTROLLER_COUNT];
static pthread_once_t Once = PTHREAD_ONCE_INIT;

static void InitOnce(void)
{
    for (int c = 0; c < CONTROLLER_COUNT; c++)
        for (int p = 0; p < PORT_COUNT; p++)
        {
            pthread_mutex_init(&Controllers[c].Ports[p].Lock, NULL);
            Controllers[c].Ports[p].Fd = -1;
            Controllers[c].Ports[p].Setting = -1;
        }
}

static Port *GetPort(jbyte controllerIndex, jint portIndex)
{
    pthread_once(&Once, InitOnce);
    if (controllerIndex < 0 || controllerIndex >= CONTROLLER_COUNT || portIndex < 0 || portIndex >= PORT_COUNT)
        return NULL;
    return &Controllers[(int)controllerIndex].Ports[portIndex];
}

/* A disk is there while the GPIO stand-in has left no $STUB_LOG_DIR/power-off-<n> for its port. */
static int IsPresent(const Port *port)
{
    const char *dir = getenv("STUB_LOG_DIR");
    char path[4096];
    if (port->Fd < 0 || dir == NULL || dir[0] == 0)
        return port->Fd >= 0;
    snprintf(path, sizeof(path), "%s/power-off-%d", dir, port->Setting);
    return access(path, F_OK) != 0;
}


/* FNV-1a over the path, so that each image gets its own serial number. */
static uint32_t Hash(const char *text)
{
    uint32_t hash = 2166136261u;
    for (; *text; text++)
        hash = (hash ^ (uint8_t)*text) * 16777619u;
    return hash;
}

/* Registers of a port after power-on or COMRESET: the device has sent its signature FIS. */
static void ResetRegisters(Port *port)
{
    memset(port->ReceivedFis, 0, sizeof(port->ReceivedFis));
    port->Is = 0;
    port->Serr = 0;
    port->Sctl = SCTL_DEFAULT;
    if (IsPresent(port))
    {
        port->Tfd = STATUS_READY;
        port->Sig = SIG_ATA;
        port->Ssts = SSTS_PRESENT;
        uint8_t *fis = port->ReceivedFis + 0x40;
        fis[0] = 0x34;
        fis[2] = STATUS_READY;
        fis[3] = 0x01;
        fis[4] = 0x01; /* sector count and LBA low of the ATA signature */
        fis[12] = 0x01;
        port->Is = IS_DHRS;
    }
    else
    {
        port->Tfd = STATUS_NO_DEVICE;
        port->Sig = 0xFFFFFFFF;
        port->Ssts = 0;
    }
}

static void ClosePort(Port *port)
{
    if (port->Fd >= 0)
        close(port->Fd);
    port->Fd = -1;
    port->Sectors = 0;
}

static void OpenPort(Port *port, int setting)
{
    char name[32];
    snprintf(name, sizeof(name), "AHCI_PORT%d", setting);
    const char *path = getenv(name);
    ClosePort(port);
    if (path == NULL || path[0] == 0)
    {
        Log("%s: no disk", name);
        return;
    }
    int writable = 1;
    int fd = open(path, O_RDWR | O_CLOEXEC);
    if (fd < 0)
    {
        writable = 0;
        fd = open(path, O_RDONLY | O_CLOEXEC);
    }
    struct stat st;
    if (fd < 0 || fstat(fd, &st) != 0 || st.st_size < SECTOR_SIZE)
    {
        Log("%s: no disk, %s cannot be used (%s)", name, path, fd < 0 ? strerror(errno) : "less than one sector");
        if (fd >= 0)
            close(fd);
        return;
    }
    port->Fd = fd;
    port->Writable = writable;
    port->Sectors = port->Max = (uint64_t)st.st_size / SECTOR_SIZE;

    const char *base = strrchr(path, '/');
    base = base == NULL ? path : base + 1;
    snprintf(port->Model, sizeof(port->Model), "Image %s", base);
    for (char *c = port->Model; *c; c++)
        if (*c < 0x20 || *c > 0x7E)
            *c = '_';
    snprintf(port->Serial, sizeof(port->Serial), "P%d-%08X", setting, Hash(path));
    Log("%s: %s, %llu sectors%s", name, path, (unsigned long long)port->Sectors, writable ? "" : ", read-only");
}

/*
 * The port, locked. The first use after its controller was mapped opens the port's image and
 * makes the disk appear as after power-on.
 */
static Port *LockPort(jbyte controllerIndex, jint portIndex)
{
    Port *port = GetPort(controllerIndex, portIndex);
    if (port == NULL)
        return NULL;
    pthread_mutex_lock(&port->Lock);
    if (Controllers[(int)controllerIndex].Mapped && !port->Loaded)
    {
        port->Loaded = 1;
        if (port->Setting >= 0)
            OpenPort(port, port->Setting);
        ResetRegisters(port);
    }
    return port;
}

/* An ATA string: two characters a word, the first in the high byte, padded with spaces. */
static void PutString(uint16_t *words, int first, int length, const char *text)
{
    size_t size = strlen(text);
    for (int i = 0; i < length; i += 2)
    {
        uint8_t high = (size_t)i < size ? (uint8_t)text[i] : ' ';
        uint8_t low = (size_t)(i + 1) < size ? (uint8_t)text[i + 1] : ' ';
        words[first + i / 2] = (uint16_t)(high << 8 | low);
    }
}

/* The 512-byte IDENTIFY DEVICE block of the port's disk, little-endian words. */
static void BuildIdentify(const Port *port, uint8_t *out)
{
    uint16_t w[256];
    memset(w, 0, sizeof(w));
    uint64_t sectors = port->Max;
    uint64_t cylinders = sectors / (16 * 63);
    if (cylinders > 16383)
        cylinders = 16383;
    uint64_t lba28 = sectors > 0x0FFFFFFF ? 0x0FFFFFFF : sectors;
    uint32_t chsSectors = (uint32_t)(cylinders * 16 * 63);

    w[0] = 0x0040;                 /* fixed ATA device */
    w[1] = (uint16_t)cylinders;
    w[3] = 16;
    w[6] = 63;
    PutString(w, 10, 20, port->Serial);
    PutString(w, 23, 8, "1.0");
    PutString(w, 27, 40, port->Model);
    w[47] = 0x8010;                /* 16 sectors a DRQ block */
    w[49] = 0x0300;                /* LBA and DMA */
    w[50] = 0x4000;
    w[53] = 0x0006;                /* words 64-70 and 88 valid */
    w[54] = (uint16_t)cylinders;
    w[55] = 16;
    w[56] = 63;
    w[57] = (uint16_t)chsSectors;
    w[58] = (uint16_t)(chsSectors >> 16);
    w[59] = 0x0110;
    w[60] = (uint16_t)lba28;
    w[61] = (uint16_t)(lba28 >> 16);
    w[63] = 0x0007;                /* multiword DMA 0-2 */
    w[64] = 0x0003;                /* PIO 3-4 */
    w[65] = w[66] = w[67] = w[68] = 120;
    w[76] = 0x0006;                /* SATA 1.5 and 3.0 Gb/s */
    w[80] = 0x01F0;                /* ATA/ATAPI-4 to ATA8-ACS */
    w[82] = 0x0061;                /* SMART, write cache, look-ahead */
    w[83] = 0x7400;                /* LBA48, FLUSH CACHE, FLUSH CACHE EXT */
    w[84] = 0x4000;
    w[85] = 0x0061;
    w[86] = 0x3400;
    w[87] = 0x4000;
    w[88] = 0x407F;                /* UDMA 0-6, mode 6 selected */
    for (int i = 0; i < 4; i++)
        w[100 + i] = (uint16_t)(sectors >> (16 * i));
    w[106] = 0x4000;               /* 512-byte logical and physical sectors */
    w[206] = 0x0021;               /* SCT command transport, SCT data tables */

    for (int i = 0; i < 256; i++)
    {
        out[2 * i] = (uint8_t)w[i];
        out[2 * i + 1] = (uint8_t)(w[i] >> 8);
    }
    /* Integrity word: signature A5h, and a checksum that makes the 512 bytes add up to 0. */
    out[510] = 0xA5;
    uint8_t sum = 0;
    for (int i = 0; i < 511; i++)
        sum += out[i];
    out[511] = (uint8_t)(0x100 - sum);
}

/* A task file as a device-to-host FIS (or, with type 0x5F, a PIO setup FIS) at offset. */
static void PutFis(Port *port, int offset, uint8_t type, uint8_t status, uint8_t error, uint64_t lba, uint8_t device, uint32_t count)
{
    uint8_t *fis = port->ReceivedFis + offset;
    memset(fis, 0, 20);
    fis[0] = type;
    fis[1] = 0x40;
    fis[2] = status;
    fis[3] = error;
    fis[4] = (uint8_t)lba;
    fis[5] = (uint8_t)(lba >> 8);
    fis[6] = (uint8_t)(lba >> 16);
    fis[7] = device;
    fis[8] = (uint8_t)(lba >> 24);
    fis[9] = (uint8_t)(lba >> 32);
    fis[10] = (uint8_t)(lba >> 40);
    fis[12] = (uint8_t)count;
    fis[13] = (uint8_t)(count >> 8);
}

static jint Fail(Port *port, uint8_t error, uint64_t lba, uint8_t device, uint32_t count, uint32_t extraInterrupts)
{
    uint8_t status = STATUS_READY | STATUS_ERR;
    port->Tfd = (uint32_t)error << 8 | status;
    port->Is |= IS_TFES | IS_DHRS | extraInterrupts;
    PutFis(port, 0x40, 0x34, status, error, lba, device, count);
    port->LastCount = 0;
    return RESULT_ERROR;
}

/* Reads or writes count sectors from lba through data; 0 on success, else the ATA error. */
static uint8_t Transfer(Port *port, int write, uint64_t lba, uint32_t count, uint8_t *data)
{
    size_t total = (size_t)count * SECTOR_SIZE;
    off_t offset = (off_t)(lba * SECTOR_SIZE);
    size_t done = 0;
    const size_t chunk = 64 * 1024;
    while (done < total)
    {
        if (port->Abort)
            return 0xFF;
        size_t size = total - done < chunk ? total - done : chunk;
        ssize_t n = write ? pwrite(port->Fd, data + done, size, offset + (off_t)done) : pread(port->Fd, data + done, size, offset + (off_t)done);
        if (n <= 0)
        {
            if (n < 0 && errno == EINTR)
                continue;
            return write ? ERROR_ABRT : ERROR_UNC;
        }
        done += (size_t)n;
    }
    return 0;
}

/* Byte 511 makes the 512 bytes of a SMART data or threshold sector add up to 0. */
static void PutChecksum(uint8_t *out)
{
    uint8_t sum = 0;
    for (int i = 0; i < 511; i++)
        sum += out[i];
    out[511] = (uint8_t)(0x100 - sum);
}

/*
 * The data sector of SMART feature (READ DATA D0h, READ THRESHOLDS D1h, READ LOG D5h) into out,
 * or takes the sector of WRITE LOG D6h from it, logAddress the log of READ and WRITE LOG.
 * 0 when the device would abort the command.
 */
static int Smart(Port *port, uint8_t feature, uint8_t logAddress, uint8_t *out)
{
    if (feature == 0xD6)
    {
        /* SCT command: action code 5 (data table), function code 1 (read), table 2 (temperature history) */
        port->SctTable = logAddress == 0xE0 && out[0] == 5 && out[1] == 0 && out[2] == 1 && out[3] == 0 ? out[4] | out[5] << 8 : 0;
        return port->SctTable == 2;
    }
    memset(out, 0, SECTOR_SIZE);
    if (feature == 0xD5)
    {
        if (logAddress != 0xE1 || port->SctTable != 2)
            return 0;
        out[0] = 2;                      /* format version */
        out[2] = 1;                      /* sampling period, minutes */
        out[4] = 1;                      /* interval between entries, minutes */
        out[6] = 60;                     /* maximum operating temperature */
        out[7] = 70;                     /* over limit */
        out[9] = (uint8_t)-5;            /* under limit (minimum operating temperature 0) */
        out[30] = SCT_HISTORY_SIZE;      /* entries */
        out[32] = SCT_HISTORY_SIZE - 1;  /* index of the latest entry */
        memset(out + 34, SMART_TEMPERATURE, SCT_HISTORY_SIZE);
        return 1;
    }
    out[0] = 0x10;                       /* revision */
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
        out[368] = 0x03;                 /* SMART capability: saves data, autosave */
        out[370] = 0x01;                 /* error logging */
    }
    PutChecksum(out);
    return 1;
}

typedef enum { DATA_NONE, DATA_IN, DATA_OUT } Direction;

/*
 * Runs the command of the register host-to-device FIS in fisBytes against the port's image.
 * bufferIndex names the controller's DMA buffer, action is 0 to read and 1 to write, and
 * transferSize is the size of the host's data area. Returns the bytes moved, or a negative
 * result.
 */
static jint Execute(Controller *controller, Port *port, int bufferIndex, const uint8_t *fis, int action, int transferSize)
{
    port->Is = 0;
    port->LastCount = 0;
    port->LastBuffer = bufferIndex;
    if (!controller->Mapped || !IsPresent(port))
        return RESULT_ERROR;
    if (!(port->Cmd & CMD_ST))
        return RESULT_RDY_TIMEOUT;
    if (port->Abort)
        return RESULT_ABORTED;

    uint8_t command = fis[2];
    uint8_t device = fis[7];
    uint64_t lba48 = (uint64_t)fis[4] | (uint64_t)fis[5] << 8 | (uint64_t)fis[6] << 16 | (uint64_t)fis[8] << 24 | (uint64_t)fis[9] << 32 | (uint64_t)fis[10] << 40;
    uint64_t lba28 = (uint64_t)fis[4] | (uint64_t)fis[5] << 8 | (uint64_t)fis[6] << 16 | (uint64_t)(fis[7] & 0x0F) << 24;
    uint32_t count48 = (uint32_t)fis[12] | (uint32_t)fis[13] << 8;
    uint32_t count28 = fis[12];
    if (count48 == 0)
        count48 = 65536;
    if (count28 == 0)
        count28 = 256;

    if (fis[0] != 0x27 || !(fis[1] & 0x80))
        return Fail(port, ERROR_ABRT, 0, device, 0, 0);

    int ext = 0, dma = 0;
    Direction direction = DATA_NONE;
    switch (command)
    {
    case 0xEC: direction = DATA_IN; break;                   /* IDENTIFY DEVICE */
    case 0x20: case 0x21: direction = DATA_IN; break;        /* READ SECTORS */
    case 0x24: direction = DATA_IN; ext = 1; break;          /* READ SECTORS EXT */
    case 0xC8: case 0xC9: direction = DATA_IN; dma = 1; break; /* READ DMA */
    case 0x25: direction = DATA_IN; dma = 1; ext = 1; break; /* READ DMA EXT */
    case 0x30: case 0x31: direction = DATA_OUT; break;       /* WRITE SECTORS */
    case 0x34: direction = DATA_OUT; ext = 1; break;         /* WRITE SECTORS EXT */
    case 0xCA: case 0xCB: direction = DATA_OUT; dma = 1; break; /* WRITE DMA */
    case 0x35: direction = DATA_OUT; dma = 1; ext = 1; break; /* WRITE DMA EXT */
    case 0x40: case 0x41: break;                             /* READ VERIFY SECTORS */
    case 0x42: ext = 1; break;                               /* READ VERIFY SECTORS EXT */
    case 0xF8: break;                                        /* READ NATIVE MAX ADDRESS */
    case 0x27: ext = 1; break;                               /* READ NATIVE MAX ADDRESS EXT */
    case 0x78: ext = 1;                                      /* ACCESSIBLE MAX ADDRESS CONFIGURATION */
        /* fall through: feature 0 (GET NATIVE MAX ADDRESS EXT) only */
    case 0xF9:                                               /* SET MAX ADDRESS, none of its security extensions */
        if (fis[3] != 0 || fis[11] != 0)
            return Fail(port, ERROR_ABRT, 0, device, 0, 0);
        break;
    case 0x37: ext = 1; break;                               /* SET MAX ADDRESS EXT */
    case 0xE7: break;                                        /* FLUSH CACHE */
    case 0xEA: ext = 1; break;                               /* FLUSH CACHE EXT */
    case 0xEF: break;                                        /* SET FEATURES */
    case 0xB0:                                               /* SMART */
        if (fis[5] != 0x4F || fis[6] != 0xC2)
            return Fail(port, ERROR_ABRT, 0, device, 0, 0);
        if (fis[3] == 0xD0 || fis[3] == 0xD1 || fis[3] == 0xD5)
            direction = DATA_IN;
        else if (fis[3] == 0xD6)
            direction = DATA_OUT;
        else if (fis[3] != 0xD8 && fis[3] != 0xD9 && fis[3] != 0xDA)
            return Fail(port, ERROR_ABRT, 0, device, 0, 0);
        break;
    default:
        return Fail(port, ERROR_ABRT, 0, device, 0, 0);
    }

    uint64_t lba = ext ? lba48 : lba28;
    uint32_t count = ext ? count48 : count28;
    if (command == 0xEC)
    {
        lba = 0;
        count = 1;
    }

    if ((direction == DATA_OUT) != (action == 1))
        return Fail(port, ERROR_ABRT, lba, device, count, 0);

    uint64_t reportedLba = lba;
    int moved = 0;
    switch (command)
    {
    case 0xF8:
    case 0x27:
    case 0x78:
    {
        uint64_t max = port->Sectors - 1;
        if (command == 0xF8)
        {
            if (max > 0x0FFFFFFF)
                max = 0x0FFFFFFF;
            device = (uint8_t)((device & 0xF0) | ((max >> 24) & 0x0F));
        }
        reportedLba = max;
        break;
    }
    case 0xF9:
    case 0x37:
        if (lba >= port->Sectors)
            return Fail(port, ERROR_IDNF, lba, device, 0, 0);
        port->Max = lba + 1;
        break;
    case 0xE7:
    case 0xEA:
        if (fdatasync(port->Fd) != 0 && errno != EINVAL)
            return Fail(port, ERROR_ABRT, 0, device, 0, 0);
        break;
    case 0xEF:
        break;
    case 0xB0:
        /* ENABLE, DISABLE, RETURN STATUS: LBA mid and high keep the signature C2h 4Fh */
        if (direction == DATA_NONE)
            break;
        if (bufferIndex < 0 || bufferIndex >= BUFFER_COUNT || controller->Buffers[bufferIndex] == NULL || transferSize < SECTOR_SIZE)
            return Fail(port, ERROR_ABRT, lba, device, count, 0);
        if (!Smart(port, fis[3], fis[4], controller->Buffers[bufferIndex]))
            return Fail(port, ERROR_ABRT, lba, device, count, 0);
        count = 1;
        moved = SECTOR_SIZE;
        break;
    default:
        if (command != 0xEC && (lba >= port->Max || count > port->Max - lba))
            return Fail(port, ERROR_IDNF, lba, device, count, 0);
        if (direction == DATA_NONE)
            break; /* READ VERIFY: the range is readable */
        if (bufferIndex < 0 || bufferIndex >= BUFFER_COUNT || controller->Buffers[bufferIndex] == NULL)
            return Fail(port, ERROR_ABRT, lba, device, count, 0);
        uint64_t size = (uint64_t)count * SECTOR_SIZE;
        if (size > BUFFER_SIZE || size > (uint64_t)transferSize)
            return Fail(port, ERROR_ABRT, lba, device, count, IS_OFS);
        uint8_t *data = controller->Buffers[bufferIndex];
        if (command == 0xEC)
            BuildIdentify(port, data);
        else if (!port->Writable && direction == DATA_OUT)
            return Fail(port, ERROR_ABRT, lba, device, count, 0);
        else
        {
            uint8_t error = Transfer(port, direction == DATA_OUT, lba, count, data);
            if (error == 0xFF)
            {
                port->Tfd = STATUS_READY;
                return RESULT_ABORTED;
            }
            if (error != 0)
                return Fail(port, error, lba, device, count, 0);
        }
        moved = (int)size;
    }

    port->Tfd = STATUS_READY;
    port->LastCount = moved;
    port->Is = IS_DHRS | (moved > 0 ? IS_DPS : 0);
    if (direction != DATA_NONE && !dma)
    {
        port->Is |= IS_PSS;
        PutFis(port, 0x20, 0x5F, STATUS_DRDY | STATUS_DSC | STATUS_DRQ, 0, lba, device, count);
        port->ReceivedFis[0x20 + 15] = STATUS_READY;
        port->ReceivedFis[0x20 + 16] = (uint8_t)(moved > SECTOR_SIZE ? SECTOR_SIZE : moved);
        port->ReceivedFis[0x20 + 17] = (uint8_t)((moved > SECTOR_SIZE ? SECTOR_SIZE : moved) >> 8);
    }
    PutFis(port, 0x40, 0x34, STATUS_READY, 0, reportedLba, device, command == 0xF8 || command == 0x27 || command == 0x78 ? 0 : count);
    return moved;
}

JNIEXPORT jint JNICALL Java_DalmeTix_AHCI_Native_MapController(JNIEnv *env, jclass cls, jbyte controllerIndex, jlong memoryAddress)
{
    if (GetPort(controllerIndex, 0) == NULL || memoryAddress < 0)
        return -1;
    Controller *controller = &Controllers[(int)controllerIndex];
    for (int p = 0; p < PORT_COUNT; p++)
    {
        Port *port = &controller->Ports[p];
        int setting = SOURCE_PORTS_PER_CONTROLLER * controllerIndex + p;
        pthread_mutex_lock(&port->Lock);
        ClosePort(port);
        port->Setting = setting < 2 * SOURCE_PORTS_PER_CONTROLLER ? setting : -1;
        port->Loaded = 0;
        port->Abort = 0;
        port->Cmd = CMD_SUD | CMD_POD | CMD_FRE | CMD_FR | CMD_ST | CMD_CR;
        port->Ie = 0;
        ResetRegisters(port);
        pthread_mutex_unlock(&port->Lock);
    }
    controller->Mapped = 1;
    return 0;
}

JNIEXPORT jint JNICALL Java_DalmeTix_AHCI_Native_UnmapController(JNIEnv *env, jclass cls, jbyte controllerIndex, jlong memoryAddress)
{
    if (GetPort(controllerIndex, 0) == NULL)
        return -1;
    Controller *controller = &Controllers[(int)controllerIndex];
    controller->Mapped = 0;
    for (int p = 0; p < PORT_COUNT; p++)
    {
        Port *port = &controller->Ports[p];
        pthread_mutex_lock(&port->Lock);
        ClosePort(port);
        port->Loaded = 0;
        ResetRegisters(port);
        pthread_mutex_unlock(&port->Lock);
    }
    return 0;
}

JNIEXPORT jint JNICALL Java_DalmeTix_AHCI_Native_StartCommandEngine(JNIEnv *env, jclass cls, jbyte controllerIndex, jint portIndex)
{
    Port *port = LockPort(controllerIndex, portIndex);
    if (port == NULL)
        return -1;
    port->Cmd |= CMD_FRE | CMD_FR | CMD_ST | CMD_CR;
    pthread_mutex_unlock(&port->Lock);
    return 0;
}

JNIEXPORT jint JNICALL Java_DalmeTix_AHCI_Native_StopCommandEngine(JNIEnv *env, jclass cls, jbyte controllerIndex, jint portIndex)
{
    Port *port = LockPort(controllerIndex, portIndex);
    if (port == NULL)
        return -1;
    port->Cmd &= ~(uint32_t)(CMD_ST | CMD_CR);
    pthread_mutex_unlock(&port->Lock);
    return 0;
}

static void PutInt(uint8_t *out, int offset, uint32_t value)
{
    out[offset] = (uint8_t)value;
    out[offset + 1] = (uint8_t)(value >> 8);
    out[offset + 2] = (uint8_t)(value >> 16);
    out[offset + 3] = (uint8_t)(value >> 24);
}

/* The port's registers, at their AHCI offsets, into the 0x80-byte direct buffer. */
JNIEXPORT void JNICALL Java_DalmeTix_AHCI_Native_UpdatePortState(JNIEnv *env, jclass cls, jbyte controllerIndex, jint portIndex, jobject resultBuffer)
{
    uint8_t *out = resultBuffer == NULL ? NULL : (*env)->GetDirectBufferAddress(env, resultBuffer);
    if (out == NULL || (*env)->GetDirectBufferCapacity(env, resultBuffer) < STATE_SIZE)
        return;
    Port *port = LockPort(controllerIndex, portIndex);
    if (port == NULL)
        return;
    if (port->Ssts != 0 && !IsPresent(port))
        ResetRegisters(port); /* powered off: the disk is gone */
    /* Made-up bus addresses of the port's command list and received FIS area. */
    uint32_t base = 0x10000000u + (uint32_t)controllerIndex * 0x100000u + (uint32_t)portIndex * 0x1000u;
    memset(out, 0, STATE_SIZE);
    PutInt(out, 0x00, base);
    PutInt(out, 0x08, base + 0x400);
    PutInt(out, 0x10, port->Is);
    PutInt(out, 0x14, port->Ie);
    PutInt(out, 0x18, port->Cmd);
    PutInt(out, 0x20, port->Tfd);
    PutInt(out, 0x24, port->Sig);
    PutInt(out, 0x28, port->Ssts);
    PutInt(out, 0x2C, port->Sctl);
    PutInt(out, 0x30, port->Serr);
    pthread_mutex_unlock(&port->Lock);
}

/* COMRESET: the device starts over and sends its signature; the command engine is left as is. */
JNIEXPORT void JNICALL Java_DalmeTix_AHCI_Native_HardReset(JNIEnv *env, jclass cls, jbyte controllerIndex, jint portIndex)
{
    Port *port = LockPort(controllerIndex, portIndex);
    if (port == NULL)
        return;
    ResetRegisters(port);
    pthread_mutex_unlock(&port->Lock);
}

JNIEXPORT void JNICALL Java_DalmeTix_AHCI_Native_ReceiveFisWithData(JNIEnv *env, jclass cls, jbyte controllerIndex, jint portIndex, jobject resultBuffer)
{
    uint8_t *out = resultBuffer == NULL ? NULL : (*env)->GetDirectBufferAddress(env, resultBuffer);
    if (out == NULL)
        return;
    jlong capacity = (*env)->GetDirectBufferCapacity(env, resultBuffer);
    Port *port = LockPort(controllerIndex, portIndex);
    if (port == NULL)
        return;
    memcpy(out, port->ReceivedFis, capacity < RECEIVED_FIS_SIZE ? (size_t)capacity : RECEIVED_FIS_SIZE);
    pthread_mutex_unlock(&port->Lock);
}

/* The received FIS area is kept current after every command, so there is nothing to fetch. */
JNIEXPORT void JNICALL Java_DalmeTix_AHCI_Native_ReceiveFis(JNIEnv *env, jclass cls, jbyte controllerIndex, jint portIndex)
{
}

/*
 * Copies the data of the port's last transfer, from the DMA buffer it went through, into
 * resultBuffer (at most destLength bytes). destAddress is a bus address on the unit and not used
 * here. Returns the bytes copied.
 */
JNIEXPORT jint JNICALL Java_DalmeTix_AHCI_Native_ReceivedData(JNIEnv *env, jclass cls, jbyte controllerIndex, jint portIndex, jobject resultBuffer, jlong destAddress, jint destLength)
{
    uint8_t *out = resultBuffer == NULL ? NULL : (*env)->GetDirectBufferAddress(env, resultBuffer);
    if (out == NULL)
        return 0;
    jlong capacity = (*env)->GetDirectBufferCapacity(env, resultBuffer);
    Port *port = LockPort(controllerIndex, portIndex);
    if (port == NULL)
        return 0;
    jlong size = port->LastCount;
    int index = port->LastBuffer;
    uint8_t *source = index >= 0 && index < BUFFER_COUNT ? Controllers[(int)controllerIndex].Buffers[index] : NULL;
    if (size > destLength)
        size = destLength;
    if (size > capacity)
        size = capacity;
    if (source == NULL || size < 0)
        size = 0;
    memcpy(out, source, (size_t)size);
    pthread_mutex_unlock(&port->Lock);
    return (jint)size;
}

JNIEXPORT jint JNICALL Java_DalmeTix_AHCI_Native_LastTransferredByteCount(JNIEnv *env, jclass cls, jbyte controllerIndex, jint portIndex)
{
    Port *port = LockPort(controllerIndex, portIndex);
    if (port == NULL)
        return 0;
    jint count = port->LastCount;
    pthread_mutex_unlock(&port->Lock);
    return count;
}

/* HBA reset: every port of both controllers is reset and its command engine stopped. */
JNIEXPORT void JNICALL Java_DalmeTix_AHCI_Native_HostReset(JNIEnv *env, jclass cls)
{
    pthread_once(&Once, InitOnce);
    for (int c = 0; c < CONTROLLER_COUNT; c++)
        for (int p = 0; p < PORT_COUNT; p++)
        {
            Port *port = &Controllers[c].Ports[p];
            pthread_mutex_lock(&port->Lock);
            port->Cmd &= ~(uint32_t)(CMD_ST | CMD_CR);
            port->Ie = 0;
            ResetRegisters(port);
            pthread_mutex_unlock(&port->Lock);
        }
}

/* Set without the port lock, so that it reaches a command in progress. */
JNIEXPORT void JNICALL Java_DalmeTix_AHCI_Native_AbortCurrentOperation(JNIEnv *env, jclass cls, jbyte controllerIndex, jint portIndex)
{
    Port *port = GetPort(controllerIndex, portIndex);
    if (port != NULL)
        port->Abort = 1;
}

JNIEXPORT void JNICALL Java_DalmeTix_AHCI_Native_CancelAbortCurrentOperation(JNIEnv *env, jclass cls, jbyte controllerIndex, jint portIndex)
{
    Port *port = GetPort(controllerIndex, portIndex);
    if (port != NULL)
        port->Abort = 0;
}

/*
 * Runs the command in outputFis (a 20-byte register host-to-device FIS) on the port. commandIndex
 * is the DMA buffer of the controller that the data goes through, action 0 reads and 1 writes,
 * columnNumber is the transfer size and length the timeout in ms (the image answers at once).
 */
JNIEXPORT jint JNICALL Java_DalmeTix_AHCI_Native_ExecuteFis(JNIEnv *env, jclass cls, jbyte controllerIndex, jint portIndex, jint commandIndex, jbyteArray outputFis, jbyte action, jint columnNumber, jint length)
{
    if (outputFis == NULL || (*env)->GetArrayLength(env, outputFis) < 20)
        return RESULT_ERROR;
    uint8_t fis[20];
    (*env)->GetByteArrayRegion(env, outputFis, 0, 20, (jbyte *)fis);
    Port *port = LockPort(controllerIndex, portIndex);
    if (port == NULL)
        return RESULT_ERROR;
    jint result = Execute(&Controllers[(int)controllerIndex], port, commandIndex, fis, action, columnNumber);
    pthread_mutex_unlock(&port->Lock);
    return result;
}

JNIEXPORT void JNICALL Java_DalmeTix_AHCI_Native_SwitchPortInterrupts(JNIEnv *env, jclass cls, jbyte controllerIndex, jint portIndex, jboolean switcher)
{
    Port *port = LockPort(controllerIndex, portIndex);
    if (port == NULL)
        return;
    port->Ie = switcher ? IE_DEFAULT : 0;
    pthread_mutex_unlock(&port->Lock);
}

/*
 * The controller's six 2 MiB DMA buffers as direct ByteBuffers. The memory is allocated once per
 * controller and kept, so a controller mapped again gets the same buffers.
 */
JNIEXPORT jobjectArray JNICALL Java_DalmeTix_AHCI_Native_CreatePortBuffers(JNIEnv *env, jclass cls, jbyte controllerIndex)
{
    jclass bufferClass = (*env)->FindClass(env, "java/nio/ByteBuffer");
    if (bufferClass == NULL)
        return NULL;
    if (GetPort(controllerIndex, 0) == NULL)
        return (*env)->NewObjectArray(env, 0, bufferClass, NULL);
    Controller *controller = &Controllers[(int)controllerIndex];
    jobjectArray result = (*env)->NewObjectArray(env, BUFFER_COUNT, bufferClass, NULL);
    for (int i = 0; result != NULL && i < BUFFER_COUNT; i++)
    {
        if (controller->Buffers[i] == NULL)
        {
            void *memory = NULL;
            if (posix_memalign(&memory, 4096, BUFFER_SIZE) != 0)
                return (*env)->NewObjectArray(env, i, bufferClass, NULL);
            memset(memory, 0, BUFFER_SIZE);
            controller->Buffers[i] = memory;
        }
        jobject buffer = (*env)->NewDirectByteBuffer(env, controller->Buffers[i], BUFFER_SIZE);
        if (buffer == NULL)
            return NULL;
        (*env)->SetObjectArrayElement(env, result, i, buffer);
        (*env)->DeleteLocalRef(env, buffer);
    }
    return result;
}

/*
 * The secondary controller (a PCI Express extension's SATA port) is not fitted on this unit:
 * mapping fails and its port reports no device.
 */
JNIEXPORT jint JNICALL Java_DalmeTix_AHCI_Native_MapSecondaryController(JNIEnv *env, jclass cls, jlong address)
{
    return -1;
}

JNIEXPORT jshort JNICALL Java_DalmeTix_AHCI_Native_GetSecondaryControllerPortStatus(JNIEnv *env, jclass cls)
{
    return STATUS_NO_DEVICE;
}

JNIEXPORT jint JNICALL Java_DalmeTix_AHCI_Native_GetSecondaryControllerSataStatus(JNIEnv *env, jclass cls)
{
    return 0;
}

JNIEXPORT void JNICALL Java_DalmeTix_AHCI_Native_HardResetSecondaryControllerPort(JNIEnv *env, jclass cls)
{
}

JNIEXPORT jint JNICALL Java_DalmeTix_AHCI_Native_StartSecondaryCommandEngine(JNIEnv *env, jclass cls)
{
    return -1;
}

JNIEXPORT jint JNICALL Java_DalmeTix_AHCI_Native_StopSecondaryCommandEngine(JNIEnv *env, jclass cls)
{
    return -1;
}

/*
 * Copies size bytes between two direct buffers (at most what both hold). The only caller,
 * AHCIChannel.CopyBuffer(destination, source), passes the destination first, so the first
 * argument is written and the second read, whatever Native.java names them.
 */
JNIEXPORT void JNICALL Java_DalmeTix_AHCI_Native_CopyMemory(JNIEnv *env, jclass cls, jobject source, jobject dest, jint size)
{
    uint8_t *to = source == NULL ? NULL : (*env)->GetDirectBufferAddress(env, source);
    uint8_t *from = dest == NULL ? NULL : (*env)->GetDirectBufferAddress(env, dest);
    if (to == NULL || from == NULL || size <= 0)
        return;
    jlong limit = (*env)->GetDirectBufferCapacity(env, source);
    jlong other = (*env)->GetDirectBufferCapacity(env, dest);
    if (other < limit)
        limit = other;
    memmove(to, from, (size_t)(size < limit ? size : limit));
}
