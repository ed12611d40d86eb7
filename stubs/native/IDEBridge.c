/*
 * Stand-in for the native "IDEBridge" library (DalmeTix.IDEBridge.Native): the unit's USB IDE
 * bridge (USB a71a:6830, the IDE extension board) with a parallel ATA disk on its IDE port. It
 * opens no USB device; it answers the Java side's libusb-style calls as the bridge would.
 *
 * Setting: IDE_BRIDGE_DISK0 names the image file of the disk (master; 512-byte sectors, as many
 * as fit in the file; no slave). Without it the bridge is not there: Initialize fails, as the
 * lsusb stand-in then lists no a71a:6830 device either. A file that cannot be opened for writing
 * is served read-only (writes fail).
 *
 * What the Java side sends (MSCBOTDevice, IDEBridgeChannel, IDEBridgeDisk):
 * - Bulk-only transport on OUT endpoint 0x02 and IN endpoint 0x86: a 31-byte command block
 *   wrapper ('USBC', tag, transfer length, flags, LUN = the device's location, the block), the
 *   data, then a 13-byte command status wrapper ('USBS', the same tag, residue, status). The block
 *   is a SCSI READ(10) (28h) or WRITE(10) (2Ah) of the disk's sectors; any other block, a LUN
 *   other than 0 or a range past the disk fails (status 1, the IN endpoint halted for a data-in
 *   command until the host clears it), and the task file then holds ERR with IDNF or ABRT.
 * - The task file through the XMEM vendor request (A0h): value 1F0h-1F7h and 3F6h (IN: read, 1
 *   byte, or 2 for the data register; OUT: write). Written commands: IDENTIFY DEVICE (model "IDE
 *   <file name>", LBA28 and LBA48 sizes), READ SECTORS (EXT) and READ MULTIPLE (EXT), WRITE
 *   SECTORS (EXT) and WRITE MULTIPLE (EXT) through the data register, READ VERIFY (EXT), READ NATIVE
 *   MAX ADDRESS (EXT), FLUSH CACHE (EXT), SET FEATURES, and SMART (B0h, with 4Fh/C2h in LBA mid
 *   and high): READ DATA and READ THRESHOLDS (a healthy disk at 35 degrees C), RETURN STATUS (no
 *   threshold exceeded), ENABLE and DISABLE OPERATIONS, and, of the SCT command transport, WRITE
 *   LOG E0h of "read data table 2" then READ LOG E1h (the temperature history). Other commands
 *   abort (status 51h, error ABRT). 48-bit commands take the previous contents of the registers
 *   (written before the last write) as the high bytes; device control bit 7 (HOB) reads them
 *   back, bit 2 (SRST) resets the device.
 * - Vendor requests reset complete (C3h: 1) and LUN info (C0h: kept and read back), the class
 *   request bulk-only mass storage reset (21h FFh), endpoint status, clear halt and USB reset.
 *
 * Results are byte counts, or negative error numbers as MSCBOTDevice takes them: -110 timeout (a
 * read with nothing to send waits its timeout), -32 a halted endpoint or a refused request, -13
 * the bridge is not open. When STUB_LOG_DIR is set, $STUB_LOG_DIR/idebridge.log says which disk
 * the bridge serves and which commands failed.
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
#include <time.h>
#include <unistd.h>

#define STUB_LOG_NAME "idebridge.log"
#include "StubLog.h"

#define VENDOR_ID 0xA71A
#define PRODUCT_ID 0x6830
#define WRITE_ENDPOINT 0x02
#define READ_ENDPOINT 0x86
#define SECTOR_SIZE 512
#define MAX_TRANSFER (65536 * SECTOR_SIZE)

#define ERROR_TIMEOUT (-110)
#define ERROR_PIPE (-32)
#define ERROR_HANDLE (-13)

#define CBW_SIGNATURE 0x43425355
#define CSW_SIGNATURE 0x53425355

#define VRQ_XMEM 0xA0
#define VRQ_LUNINFO 0xC0
#define VRQ_RSTCOMPL 0xC3

#define BASE_PORT 0x1F0
#define ALT_PORT 0x3F6

#define STATUS_ERR 0x01
#define STATUS_DRQ 0x08
#define STATUS_READY 0x50 /* DRDY and DSC */
#define ERROR_ABRT 0x04
#define ERROR_IDNF 0x10
#define ERROR_UNC 0x40

#define SMART_TEMPERATURE 35
#define SCT_HISTORY_SIZE 128

typedef enum { PHASE_COMMAND, PHASE_DATA_IN, PHASE_DATA_OUT, PHASE_STATUS } Phase;

static pthread_mutex_t Lock = PTHREAD_MUTEX_INITIALIZER;
static int Opened;

/* The disk. */
static int Fd = -1;
static int Writable;
static uint64_t Sectors;
static char Model[41];
static char Serial[21];
static uint16_t SctTable;

/*
 * The task file: Current[1..5] are the feature, count and LBA low, mid and high registers as last
 * written, Previous[1..5] their contents before (the high bytes of a 48-bit command).
 */
static uint8_t Current[6], Previous[6];
static uint8_t Device = 0xA0, Status = STATUS_READY, Error = 0x01, Control;

/* The PIO data block of the running command, moved two bytes at a time through 1F0h. */
static uint8_t *Data;
static size_t DataLength, DataPosition;
static int DataOut;
static uint8_t PendingCommand;
static uint64_t PendingLba;

/* The bulk-only transport. */
static Phase BotPhase = PHASE_COMMAND;
static uint8_t *BotData;
static size_t BotLength, BotPosition;
static uint32_t BotTag, BotResidue;
static uint8_t BotStatus;
static uint64_t BotLba;
static int HaltedIn, HaltedOut;
static uint8_t LunInfo[64];


/* Opens the image of IDE_BRIDGE_DISK0 once; 0 when there is none. */
static int OpenDisk(void)
{
    if (Fd >= 0)
        return 1;
    const char *path = getenv("IDE_BRIDGE_DISK0");
    if (path == NULL || path[0] == 0)
        return 0;
    int fd = open(path, O_RDWR);
    Writable = fd >= 0;
    if (fd < 0)
        fd = open(path, O_RDONLY);
    struct stat st;
    if (fd < 0 || fstat(fd, &st) != 0 || st.st_size < SECTOR_SIZE)
    {
        Log("no disk: %s cannot be used", path);
        if (fd >= 0)
            close(fd);
        return 0;
    }
    Fd = fd;
    Sectors = (uint64_t)st.st_size / SECTOR_SIZE;
    const char *base = strrchr(path, '/');
    snprintf(Model, sizeof(Model), "IDE %s", base == NULL ? path : base + 1);
    for (char *c = Model; *c; c++)
        if (*c < 0x20 || *c > 0x7E)
            *c = '_';
    uint32_t hash = 2166136261u;
    for (const char *c = path; *c; c++)
        hash = (hash ^ (uint8_t)*c) * 16777619u;
    snprintf(Serial, sizeof(Serial), "IDE-%08X", hash);
    Log("master: %s, %llu sectors%s", path, (unsigned long long)Sectors, Writable ? "" : ", read-only");
    return 1;
}

/* Room for size bytes in *buffer, which grows as needed; 0 when the size is too big. */
static int Reserve(uint8_t **buffer, size_t size)
{
    static size_t sizes[2];
    size_t *have = buffer == &Data ? &sizes[0] : &sizes[1];
    if (size > MAX_TRANSFER)
        return 0;
    if (size == 0 || (size <= *have && *buffer != NULL))
        return 1;
    uint8_t *grown = realloc(*buffer, size);
    if (grown == NULL)
        return 0;
    *buffer = grown;
    *have = size;
    return 1;
}

/* Reads or writes count sectors at lba; 0 when done, else the ATA error. */
static uint8_t Transfer(int write, uint64_t lba, uint64_t count, uint8_t *bytes)
{
    if (lba + count > Sectors)
        return ERROR_IDNF;
    if (write && !Writable)
        return ERROR_ABRT;
    size_t total = (size_t)count * SECTOR_SIZE, done = 0;
    off_t offset = (off_t)(lba * SECTOR_SIZE);
    while (done < total)
    {
        ssize_t n = write ? pwrite(Fd, bytes + done, total - done, offset + (off_t)done)
                          : pread(Fd, bytes + done, total - done, offset + (off_t)done);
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

/* An ATA string: two characters a word, the first in the high byte, padded with spaces. */
static void PutString(uint8_t *block, int word, int length, const char *text)
{
    size_t size = strlen(text);
    for (int i = 0; i < length; i++)
        block[2 * word + (i ^ 1)] = (size_t)i < size ? (uint8_t)text[i] : ' ';
}

static void PutWord(uint8_t *block, int word, uint16_t value)
{
    block[2 * word] = (uint8_t)value;
    block[2 * word + 1] = (uint8_t)(value >> 8);
}

/* Byte 511 makes the 512 bytes add up to 0 (after the signature A5h for IDENTIFY). */
static void PutChecksum(uint8_t *block)
{
    uint8_t sum = 0;
    for (int i = 0; i < 511; i++)
        sum += block[i];
    block[511] = (uint8_t)(0x100 - sum);
}

/* The IDENTIFY DEVICE block of a parallel ATA disk of the image's size. */
static void BuildIdentify(uint8_t *block)
{
    uint64_t cylinders = Sectors / (16 * 63);
    if (cylinders > 16383)
        cylinders = 16383;
    uint32_t lba28 = Sectors > 0x0FFFFFFF ? 0x0FFFFFFF : (uint32_t)Sectors;
    uint32_t chs = (uint32_t)cylinders * 16 * 63;
    memset(block, 0, SECTOR_SIZE);
    PutWord(block, 0, 0x0040);          /* fixed disk */
    PutWord(block, 1, (uint16_t)cylinders);
    PutWord(block, 3, 16);
    PutWord(block, 6, 63);
    PutString(block, 10, 20, Serial);
    PutString(block, 23, 8, "1.0");
    PutString(block, 27, 40, Model);
    PutWord(block, 47, 0x8010);         /* READ/WRITE MULTIPLE: 16 sectors */
    PutWord(block, 49, 0x0F00);         /* LBA, DMA, IORDY */
    PutWord(block, 50, 0x4000);
    PutWord(block, 53, 0x0007);         /* words 54-58, 64-70 and 88 valid */
    PutWord(block, 54, (uint16_t)cylinders);
    PutWord(block, 55, 16);
    PutWord(block, 56, 63);
    PutWord(block, 57, (uint16_t)chs);
    PutWord(block, 58, (uint16_t)(chs >> 16));
    PutWord(block, 59, 0x0110);
    PutWord(block, 60, (uint16_t)lba28);
    PutWord(block, 61, (uint16_t)(lba28 >> 16));
    PutWord(block, 63, 0x0007);         /* multiword DMA 0-2 */
    PutWord(block, 64, 0x0003);         /* PIO 3-4 */
    for (int w = 65; w <= 68; w++)
        PutWord(block, w, 120);
    PutWord(block, 80, 0x007E);         /* ATA-1 to ATA/ATAPI-6 */
    PutWord(block, 82, 0x0061);         /* SMART, write cache, look-ahead */
    PutWord(block, 83, 0x7400);         /* LBA48, FLUSH CACHE (EXT) */
    PutWord(block, 84, 0x4000);
    PutWord(block, 85, 0x0061);
    PutWord(block, 86, 0x3400);
    PutWord(block, 87, 0x4000);
    PutWord(block, 88, 0x203F);         /* UDMA 0-5, mode 5 selected */
    PutWord(block, 93, 0x600B);         /* 80-conductor cable */
    for (int i = 0; i < 4; i++)
        PutWord(block, 100 + i, (uint16_t)(Sectors >> (16 * i)));
    PutWord(block, 206, 0x0021);        /* SCT command transport, data tables */
    block[510] = 0xA5;
    PutChecksum(block);
}

/*
 * The SMART attributes (id, flags, value, worst, raw, threshold) of READ DATA and READ
 * THRESHOLDS: a healthy disk.
 */
static const struct
{
    uint8_t Id;
    uint16_t Flags;
    uint8_t Value, Worst;
    uint32_t Raw;
    uint8_t Threshold;
} Attributes[] = {
    { 1, 0x000F, 100, 100, 0, 51 },          /* read error rate */
    { 3, 0x0003, 120, 118, 0, 21 },          /* spin-up time */
    { 5, 0x0033, 100, 100, 0, 36 },          /* reallocated sectors */
    { 9, 0x0032, 95, 95, 4321, 0 },          /* power-on hours */
    { 194, 0x0022, 115, 100, SMART_TEMPERATURE, 0 }, /* temperature */
    { 197, 0x0032, 200, 200, 0, 0 },         /* pending sectors */
};

/* The sector of SMART READ DATA (D0h) or READ THRESHOLDS (D1h). */
static void BuildSmart(uint8_t feature, uint8_t *block)
{
    memset(block, 0, SECTOR_SIZE);
    block[0] = 0x10;
    for (size_t i = 0; i < sizeof(Attributes) / sizeof(Attributes[0]); i++)
    {
        uint8_t *entry = block + 2 + 12 * i;
        entry[0] = Attributes[i].Id;
        if (feature == 0xD1)
            entry[1] = Attributes[i].Threshold;
        else
        {
            entry[1] = (uint8_t)Attributes[i].Flags;
            entry[2] = (uint8_t)(Attributes[i].Flags >> 8);
            entry[3] = Attributes[i].Value;
            entry[4] = Attributes[i].Worst;
            for (int b = 0; b < 4; b++)
                entry[5 + b] = (uint8_t)(Attributes[i].Raw >> (8 * b));
        }
    }
    if (feature == 0xD0)
    {
        block[368] = 0x03;
        block[370] = 0x01;
    }
    PutChecksum(block);
}

/* The SCT temperature history table (log E1h after "read data table 2"). */
static void BuildTemperatureHistory(uint8_t *block)
{
    memset(block, 0, SECTOR_SIZE);
    block[0] = 2;
    block[2] = 1;
    block[4] = 1;
    block[6] = 60;
    block[7] = 70;
    block[9] = (uint8_t)-5;
    block[30] = SCT_HISTORY_SIZE;
    block[32] = SCT_HISTORY_SIZE - 1;
    memset(block + 34, SMART_TEMPERATURE, SCT_HISTORY_SIZE);
}

static void Finish(uint8_t error)
{
    Status = error ? STATUS_READY | STATUS_ERR : STATUS_READY;
    Error = error;
    DataLength = DataPosition = 0;
}

/* The command's data block is ready to be read (in) or waits for the host (out). */
static void StartData(size_t length, int out)
{
    DataLength = length;
    DataPosition = 0;
    DataOut = out;
    Status = STATUS_READY | STATUS_DRQ;
    Error = 0;
}

static void SetLba(uint64_t lba, int lba48)
{
    Current[3] = (uint8_t)lba;
    Current[4] = (uint8_t)(lba >> 8);
    Current[5] = (uint8_t)(lba >> 16);
    if (lba48)
    {
        Previous[3] = (uint8_t)(lba >> 24);
        Previous[4] = (uint8_t)(lba >> 32);
        Previous[5] = (uint8_t)(lba >> 40);
    }
    else
        Device = (uint8_t)((Device & 0xF0) | ((lba >> 24) & 0x0F));
}

/* Runs the command written to 1F7h against the master's disk. */
static void RunCommand(uint8_t command)
{
    int lba48 = command == 0x24 || command == 0x29 || command == 0x34 || command == 0x39 || command == 0x42;
    uint64_t lba = lba48
        ? (uint64_t)Current[3] | (uint64_t)Current[4] << 8 | (uint64_t)Current[5] << 16 |
          (uint64_t)Previous[3] << 24 | (uint64_t)Previous[4] << 32 | (uint64_t)Previous[5] << 40
        : (uint64_t)Current[3] | (uint64_t)Current[4] << 8 | (uint64_t)Current[5] << 16 | (uint64_t)(Device & 0x0F) << 24;
    uint32_t count = lba48 ? (uint32_t)(Current[2] | Previous[2] << 8) : Current[2];
    if (count == 0)
        count = lba48 ? 65536 : 256;
    PendingCommand = command;
    PendingLba = lba;

    switch (command)
    {
    case 0xEC:
        Reserve(&Data, SECTOR_SIZE);
        BuildIdentify(Data);
        StartData(SECTOR_SIZE, 0);
        return;
    case 0x20: case 0x21: case 0x24: case 0xC4: case 0x29:
    {
        uint8_t error = Reserve(&Data, (size_t)count * SECTOR_SIZE) ? Transfer(0, lba, count, Data) : ERROR_ABRT;
        if (error)
            break;
        StartData((size_t)count * SECTOR_SIZE, 0);
        return;
    }
    case 0x30: case 0x31: case 0x34: case 0xC5: case 0x39:
        if (lba + count > Sectors || !Writable || !Reserve(&Data, (size_t)count * SECTOR_SIZE))
            break;
        StartData((size_t)count * SECTOR_SIZE, 1);
        return;
    case 0x40: case 0x41: case 0x42:
        Finish(lba + count > Sectors ? ERROR_IDNF : 0);
        return;
    case 0xF8: case 0x27:
        SetLba(command == 0x27 || Sectors <= 0x0FFFFFFF ? Sectors - 1 : 0x0FFFFFFF, command == 0x27);
        Finish(0);
        return;
    case 0xE7: case 0xEA:
        Finish(fsync(Fd) == 0 || !Writable ? 0 : ERROR_ABRT);
        return;
    case 0xEF:
        Finish(0);
        return;
    case 0xB0:
        if (Current[4] != 0x4F || Current[5] != 0xC2)
            break;
        switch (Current[1])
        {
        case 0xD0: case 0xD1:
            Reserve(&Data, SECTOR_SIZE);
            BuildSmart(Current[1], Data);
            StartData(SECTOR_SIZE, 0);
            return;
        case 0xD5:
            if (Current[3] != 0xE1 || SctTable != 2)
                break;
            Reserve(&Data, SECTOR_SIZE);
            BuildTemperatureHistory(Data);
            StartData(SECTOR_SIZE, 0);
            return;
        case 0xD6:
            if (Current[3] != 0xE0)
                break;
            Reserve(&Data, SECTOR_SIZE);
            StartData(SECTOR_SIZE, 1);
            return;
        case 0xD8: case 0xD9: case 0xDA:
            Finish(0);
            return;
        }
        break;
    }
    Log("command %02Xh (feature %02Xh) at LBA %llu, %u sectors: aborted", command, Current[1], (unsigned long long)lba, count);
    Finish(ERROR_ABRT);
    if (lba + count > Sectors && command != 0xB0)
        Error = ERROR_IDNF;
}

/* The host has written the whole data block of the running command. */
static void EndDataOut(void)
{
    if (PendingCommand == 0xB0)
    {
        /* SCT command: action code 5 (data table), function code 1 (read), table in bytes 4-5 */
        SctTable = Data[0] == 5 && Data[1] == 0 && Data[2] == 1 && Data[3] == 0 ? (uint16_t)(Data[4] | Data[5] << 8) : 0;
        Finish(SctTable == 2 ? 0 : ERROR_ABRT);
    }
    else
        Finish(Transfer(1, PendingLba, DataLength / SECTOR_SIZE, Data));
}

static int MasterSelected(void)
{
    return (Device & 0x10) == 0;
}

/* A task file register as 1F0h-1F7h or 3F6h read it; size is 2 for the data register. */
static void ReadRegister(int address, uint8_t *out, int size)
{
    memset(out, 0, (size_t)size);
    int hob = (Control & 0x80) != 0;
    if (address == ALT_PORT || address == BASE_PORT + 7)
        out[0] = MasterSelected() ? Status : 0;
    else if (address == BASE_PORT + 6)
        out[0] = Device;
    else if (address == BASE_PORT + 1)
        out[0] = MasterSelected() ? (hob ? Previous[1] : Error) : 0;
    else if (address > BASE_PORT && address < BASE_PORT + 6)
        out[0] = MasterSelected() ? (hob ? Previous[address - BASE_PORT] : Current[address - BASE_PORT]) : 0;
    else if (address == BASE_PORT && MasterSelected() && !DataOut)
    {
        for (int i = 0; i < size && DataPosition < DataLength; i++)
            out[i] = Data[DataPosition++];
        if (DataLength > 0 && DataPosition == DataLength)
            Finish(0);
    }
}

static void WriteRegister(int address, const uint8_t *bytes, int size)
{
    if (address == ALT_PORT)
    {
        int reset = (Control & 0x04) && !(bytes[0] & 0x04);
        Control = bytes[0];
        if (reset)
        {
            /* The signature of an ATA device after a reset. */
            memset(Current, 0, sizeof(Current));
            Current[2] = Current[3] = 1;
            Device = 0;
            Finish(0);
            Error = 0x01;
        }
    }
    else if (address == BASE_PORT + 6)
        Device = bytes[0];
    else if (address > BASE_PORT && address < BASE_PORT + 6)
    {
        Control &= 0x7F;
        Previous[address - BASE_PORT] = Current[address - BASE_PORT];
        Current[address - BASE_PORT] = bytes[0];
    }
    else if (address == BASE_PORT + 7)
    {
        Control &= 0x7F;
        if (MasterSelected())
            RunCommand(bytes[0]);
    }
    else if (address == BASE_PORT && MasterSelected() && DataOut)
    {
        for (int i = 0; i < size && DataPosition < DataLength; i++)
            Data[DataPosition++] = bytes[i];
        if (DataLength > 0 && DataPosition == DataLength)
        {
            DataOut = 0;
            EndDataOut();
        }
    }
}

/* The bulk-only transport: the wrapper ends the command with status and residue. */
static void EndBot(uint8_t status, uint32_t residue)
{
    BotStatus = status;
    BotResidue = residue;
    BotPhase = PHASE_STATUS;
}

/* The task file after a bulk command, as the bridge leaves it: ready, or ERR with the error. */
static void EndBotCommand(uint8_t error, uint32_t transferLength, int dataIn)
{
    Finish(error);
    if (error)
    {
        if (dataIn)
            HaltedIn = 1;
        EndBot(1, transferLength);
    }
    else
        EndBot(0, 0);
}

/* A command block wrapper from the host. */
static void RunCbw(const uint8_t *cbw, int size)
{
    uint32_t signature = cbw[0] | cbw[1] << 8 | cbw[2] << 16 | (uint32_t)cbw[3] << 24;
    if (size < 15 || signature != CBW_SIGNATURE)
    {
        Log("bulk: no command block wrapper (%d bytes)", size);
        HaltedIn = HaltedOut = 1;
        return;
    }
    BotTag = cbw[4] | cbw[5] << 8 | cbw[6] << 16 | (uint32_t)cbw[7] << 24;
    uint32_t length = cbw[8] | cbw[9] << 8 | cbw[10] << 16 | (uint32_t)cbw[11] << 24;
    int dataIn = (cbw[12] & 0x80) != 0;
    uint8_t lun = cbw[13];
    const uint8_t *cdb = cbw + 15;
    uint64_t lba = (uint64_t)cdb[2] << 24 | cdb[3] << 16 | cdb[4] << 8 | cdb[5];
    uint32_t blocks = (uint32_t)(cdb[7] << 8 | cdb[8]);
    BotLba = lba;
    BotLength = length;
    BotPosition = 0;

    int known = (cdb[0] == 0x28 && dataIn) || (cdb[0] == 0x2A && !dataIn);
    if (!known || lun != 0 || Fd < 0 || (size_t)blocks * SECTOR_SIZE != length || !Reserve(&BotData, length))
    {
        Log("bulk: block %02Xh, LUN %d, LBA %llu, %u blocks, %u bytes: failed", cdb[0], lun, (unsigned long long)lba, blocks, length);
        if (!dataIn && length > 0)
        {
            /* The host sends its data all the same; it is dropped. */
            BotPhase = PHASE_DATA_OUT;
            BotStatus = 1;
            return;
        }
        EndBotCommand(ERROR_ABRT, length, dataIn);
        return;
    }
    BotStatus = 0;
    if (dataIn)
    {
        uint8_t error = Transfer(0, lba, blocks, BotData);
        if (error)
        {
            Log("bulk: READ(10) at LBA %llu, %u blocks: error %02Xh", (unsigned long long)lba, blocks, error);
            EndBotCommand(error, length, 1);
            return;
        }
        Finish(0);
        BotPhase = length > 0 ? PHASE_DATA_IN : PHASE_STATUS;
    }
    else
        BotPhase = length > 0 ? PHASE_DATA_OUT : PHASE_STATUS;
}

/* Data the host writes in the data phase; the write is done once all of it is there. */
static void TakeBotData(const uint8_t *bytes, size_t size)
{
    size_t n = BotLength - BotPosition < size ? BotLength - BotPosition : size;
    if (BotStatus == 0)
        memcpy(BotData + BotPosition, bytes, n);
    BotPosition += n;
    if (BotPosition < BotLength)
        return;
    if (BotStatus != 0)
    {
        EndBotCommand(ERROR_ABRT, (uint32_t)BotLength, 0);
        return;
    }
    uint8_t error = Transfer(1, BotLba, BotLength / SECTOR_SIZE, BotData);
    if (error)
        Log("bulk: WRITE(10) at LBA %llu, %zu blocks: error %02Xh", (unsigned long long)BotLba, BotLength / SECTOR_SIZE, error);
    EndBotCommand(error, error ? (uint32_t)BotLength : 0, 0);
}

/* The bytes a bulk write carries: a command block wrapper or data. Returns the bytes taken. */
static int BulkWrite(int endPoint, const uint8_t *bytes, int size)
{
    if (!Opened)
        return ERROR_HANDLE;
    if (endPoint != WRITE_ENDPOINT || HaltedOut)
        return ERROR_PIPE;
    if (BotPhase == PHASE_DATA_OUT)
        TakeBotData(bytes, (size_t)size);
    else
        RunCbw(bytes, size);
    return size;
}

/*
 * What a bulk read gets, at most size bytes into out: the data of a data-in command, else the
 * status wrapper. Returns the bytes or an error; with nothing to send it waits the timeout.
 */
static int BulkRead(int endPoint, uint8_t *out, int size, int timeout)
{
    if (!Opened)
        return ERROR_HANDLE;
    if (endPoint != READ_ENDPOINT || HaltedIn)
        return ERROR_PIPE;
    if (BotPhase == PHASE_DATA_IN)
    {
        size_t n = BotLength - BotPosition < (size_t)size ? BotLength - BotPosition : (size_t)size;
        memcpy(out, BotData + BotPosition, n);
        BotPosition += n;
        if (BotPosition == BotLength)
            EndBot(0, 0);
        return (int)n;
    }
    if (BotPhase == PHASE_STATUS && size >= 13)
    {
        uint32_t words[3] = { CSW_SIGNATURE, BotTag, BotResidue };
        for (int i = 0; i < 12; i++)
            out[i] = (uint8_t)(words[i / 4] >> (8 * (i % 4)));
        out[12] = BotStatus;
        BotPhase = PHASE_COMMAND;
        return 13;
    }
    pthread_mutex_unlock(&Lock);
    if (timeout > 0)
        usleep((useconds_t)timeout * 1000);
    pthread_mutex_lock(&Lock);
    return ERROR_TIMEOUT;
}

/* The reply of a read call as USB.GetResults unpacks it: length, the bytes, the result. */
static jbyteArray Reply(JNIEnv *env, const uint8_t *data, int result)
{
    int length = result > 0 ? result : 0;
    jbyteArray out = (*env)->NewByteArray(env, 8 + length);
    if (out == NULL)
        return NULL;
    uint8_t head[4], tail[4];
    for (int i = 0; i < 4; i++)
    {
        head[i] = (uint8_t)(length >> (8 * i));
        tail[i] = (uint8_t)(result >> (8 * i));
    }
    (*env)->SetByteArrayRegion(env, out, 0, 4, (jbyte *)head);
    if (length > 0)
        (*env)->SetByteArrayRegion(env, out, 4, length, (const jbyte *)data);
    (*env)->SetByteArrayRegion(env, out, 4 + length, 4, (jbyte *)tail);
    return out;
}

/*
 * A bulk read into (read set) or a bulk write from a ByteBuffer: a direct one's memory, or a heap
 * one's array.
 */
static jint BufferTransfer(JNIEnv *env, jint endPoint, jobject buffer, jint size, jint timeOut, int read)
{
    jbyteArray array = NULL;
    jint offset = 0;
    uint8_t *address = buffer != NULL ? (*env)->GetDirectBufferAddress(env, buffer) : NULL;
    if (address == NULL && buffer != NULL)
    {
        jclass type = (*env)->GetObjectClass(env, buffer);
        array = (jbyteArray)(*env)->CallObjectMethod(env, buffer, (*env)->GetMethodID(env, type, "array", "()[B"));
        offset = (*env)->CallIntMethod(env, buffer, (*env)->GetMethodID(env, type, "arrayOffset", "()I"));
        address = array != NULL ? (uint8_t *)(*env)->GetByteArrayElements(env, array, NULL) : NULL;
    }
    if (address == NULL || size < 0)
        return ERROR_PIPE;
    pthread_mutex_lock(&Lock);
    int result = read ? BulkRead(endPoint & 0xFF, address + offset, size, timeOut) : BulkWrite(endPoint & 0xFF, address + offset, size);
    pthread_mutex_unlock(&Lock);
    if (array != NULL)
        (*env)->ReleaseByteArrayElements(env, array, (jbyte *)address, read && result > 0 ? 0 : JNI_ABORT);
    return result;
}

/* Opens the bridge when the setting names a disk; 0, or -19 (no such device). */
JNIEXPORT jint JNICALL Java_DalmeTix_IDEBridge_Native_Initialize(JNIEnv *env, jclass cls, jint productId, jint vendorId)
{
    if (productId != PRODUCT_ID || vendorId != VENDOR_ID)
        return -19;
    pthread_mutex_lock(&Lock);
    int present = OpenDisk();
    if (present)
    {
        Opened = 1;
        BotPhase = PHASE_COMMAND;
        HaltedIn = HaltedOut = 0;
    }
    pthread_mutex_unlock(&Lock);
    return present ? 0 : -19;
}

JNIEXPORT void JNICALL Java_DalmeTix_IDEBridge_Native_Close(JNIEnv *env, jclass cls, jint productId)
{
    pthread_mutex_lock(&Lock);
    Opened = 0;
    pthread_mutex_unlock(&Lock);
}

/* A USB reset: the transport waits for a new command; the disk keeps its state. */
JNIEXPORT jint JNICALL Java_DalmeTix_IDEBridge_Native_Reset(JNIEnv *env, jclass cls, jint productId)
{
    pthread_mutex_lock(&Lock);
    int result = Opened ? 0 : ERROR_HANDLE;
    BotPhase = PHASE_COMMAND;
    HaltedIn = HaltedOut = 0;
    pthread_mutex_unlock(&Lock);
    return result;
}

JNIEXPORT jint JNICALL Java_DalmeTix_IDEBridge_Native_ResetEndpoint(JNIEnv *env, jclass cls, jint productId, jint endPoint)
{
    pthread_mutex_lock(&Lock);
    int result = Opened ? 0 : ERROR_HANDLE;
    if ((endPoint & 0xFF) == READ_ENDPOINT)
        HaltedIn = 0;
    else if ((endPoint & 0xFF) == WRITE_ENDPOINT)
        HaltedOut = 0;
    pthread_mutex_unlock(&Lock);
    return result;
}

JNIEXPORT jint JNICALL Java_DalmeTix_IDEBridge_Native_GetEndpointStatus(JNIEnv *env, jclass cls, jint productId, jint endPoint)
{
    pthread_mutex_lock(&Lock);
    int result = !Opened ? ERROR_HANDLE : (endPoint & 0xFF) == READ_ENDPOINT ? HaltedIn : HaltedOut;
    pthread_mutex_unlock(&Lock);
    return result;
}

JNIEXPORT jint JNICALL Java_DalmeTix_IDEBridge_Native_BulkWrite(JNIEnv *env, jclass cls, jint productId, jint endPoint, jbyteArray bytes, jint size, jint timeOut)
{
    if (bytes == NULL || size < 0 || size > (*env)->GetArrayLength(env, bytes))
        return ERROR_PIPE;
    jbyte *data = (*env)->GetByteArrayElements(env, bytes, NULL);
    pthread_mutex_lock(&Lock);
    int result = BulkWrite(endPoint & 0xFF, (const uint8_t *)data, size);
    pthread_mutex_unlock(&Lock);
    (*env)->ReleaseByteArrayElements(env, bytes, data, JNI_ABORT);
    return result;
}

JNIEXPORT jbyteArray JNICALL Java_DalmeTix_IDEBridge_Native_BulkRead(JNIEnv *env, jclass cls, jint productId, jint endPoint, jbyteArray bytes, jint size, jint timeOut)
{
    if (size < 0 || size > MAX_TRANSFER)
        return NULL;
    uint8_t *data = malloc(size > 0 ? (size_t)size : 1);
    if (data == NULL)
        return NULL;
    pthread_mutex_lock(&Lock);
    int result = BulkRead(endPoint & 0xFF, data, size, timeOut);
    pthread_mutex_unlock(&Lock);
    jbyteArray reply = Reply(env, data, result);
    free(data);
    return reply;
}

JNIEXPORT jint JNICALL Java_DalmeTix_IDEBridge_Native_BulkReadDirectBuffer(JNIEnv *env, jclass cls, jint productId, jint endPoint, jobject buffer, jint size, jint timeOut)
{
    return BufferTransfer(env, endPoint, buffer, size, timeOut, 1);
}

JNIEXPORT jint JNICALL Java_DalmeTix_IDEBridge_Native_BulkWriteDirectBuffer(JNIEnv *env, jclass cls, jint productId, jint endPoint, jobject buffer, jint size, jint timeOut)
{
    return BufferTransfer(env, endPoint, buffer, size, timeOut, 0);
}

/* Vendor OUT requests (task file writes, LUN info) and the class request mass storage reset. */
JNIEXPORT jint JNICALL Java_DalmeTix_IDEBridge_Native_ControlWriteMessage(JNIEnv *env, jclass cls, jint productId, jint requestType, jint request, jint value, jint index, jbyteArray bytes, jint size, jint timeOut)
{
    uint8_t data[64] = { 0 };
    if (size < 0 || size > (int)sizeof(data) || (size > 0 && (bytes == NULL || size > (*env)->GetArrayLength(env, bytes))))
        return ERROR_PIPE;
    if (size > 0)
        (*env)->GetByteArrayRegion(env, bytes, 0, size, (jbyte *)data);
    int type = requestType & 0xFF, code = request & 0xFF;
    pthread_mutex_lock(&Lock);
    int result = size;
    if (!Opened)
        result = ERROR_HANDLE;
    else if (type == 0x40 && code == VRQ_XMEM && size > 0)
        WriteRegister(value & 0xFFFF, data, size);
    else if (type == 0x40 && code == VRQ_LUNINFO)
        memcpy(LunInfo, data, (size_t)size);
    else if (type == 0x21 && code == 0xFF)
    {
        BotPhase = PHASE_COMMAND;
        HaltedIn = HaltedOut = 0;
    }
    else
        result = ERROR_PIPE;
    pthread_mutex_unlock(&Lock);
    return result;
}

/* Vendor IN requests: task file reads, reset complete (1) and LUN info. */
JNIEXPORT jbyteArray JNICALL Java_DalmeTix_IDEBridge_Native_ControlReadMessage(JNIEnv *env, jclass cls, jint productId, jint requestType, jint request, jint value, jint index, jbyteArray bytes, jint size, jint timeOut)
{
    uint8_t data[64] = { 0 };
    if (size < 0 || size > (int)sizeof(data))
        return Reply(env, data, ERROR_PIPE);
    int type = requestType & 0xFF, code = request & 0xFF;
    pthread_mutex_lock(&Lock);
    int result = size;
    if (!Opened)
        result = ERROR_HANDLE;
    else if (type == 0xC0 && code == VRQ_XMEM && size > 0)
        ReadRegister(value & 0xFFFF, data, size);
    else if (type == 0xC0 && code == VRQ_RSTCOMPL && size > 0)
        data[0] = 1;
    else if (type == 0xC0 && code == VRQ_LUNINFO)
        memcpy(data, LunInfo, (size_t)size);
    else
        result = ERROR_PIPE;
    pthread_mutex_unlock(&Lock);
    return Reply(env, data, result);
}
