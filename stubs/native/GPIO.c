/*
 * Stand-in for the native "GPIO" library (DalmeTix.GPIO.Native): the unit's GPIO board on USB,
 * which switches the power of the six SATA ports, drives the LEDs, the beeper and the two-line
 * display, tells whether the unit is write protected and measures the current a port draws. It
 * opens no USB device; it answers the 16-byte frames that GPIOMediator sends as the board would.
 *
 * The main board (chip index 0) is fitted; the IDE extension board (chip index 1) only with
 * IDE_BRIDGE_DISK0 set, when the lsusb stand-in lists its a71a:6830 device (see the IDE board below).
 *
 * Frames to the board (endpoint 0x01): 'G' 'C', a tag (2 bytes), the command, the feature, then
 * the payload from byte 6. Each frame is answered with one 16-byte frame (endpoint 0x81): 'G' 'R',
 * the same tag, the status in the low nibble of byte 4 (0 done, 1 unknown command, 2 bad feature
 * or argument), and the result from byte 5:
 *   NOP (0x00), RESET (0x02: power, LEDs, unit ready, measuring and display back to off)
 *   GET_FEATURE (0x03): byte 6 = power of port 0-5 (features 0-5), fault (6-11), LED 12/13,
 *     unit ready (0x0E), service button (0x0F: not pressed), chip id (0x13: 0x47)
 *   SET_FEATURE (0x04): unit ready (0x0E, byte 6), port power (0x10, port in byte 6, on/off in
 *     byte 7), one LED (0x11, LED in byte 6, on/off in byte 7), all operation LEDs (0x12, mask low
 *     byte 6, high byte 7)
 *   MEASURE (0x05): feature 1 starts and 0 stops measuring the selected port
 *   BEEP (0x06): the sound bytes 6-15 are logged
 *   READ_M_BUFFER (0x09): first a data frame with the samples measured since the last read (each
 *     two big-endian 16-bit values, 5 V then 12 V line, 1.25 mA a step, one sample a millisecond,
 *     at most 256), then the reply frame
 *   UNIT_STATE (0x0C): byte 6 write protection, byte 7 power bits of ports 0-5, byte 8 fault
 *     bits, byte 9 IP reset button, bytes 10-11 LED bits
 *   SELECT_CM (0x0D): feature 0 selects the port whose measure address is in bytes 6-7 (0x4140,
 *     0x4342 ... 0x4B4A for ports 0-5); feature 1 answers byte 5 = 1 when a port is selected,
 *     byte 6 = error report
 *   DISPAY (0x0E): feature 0 with byte 6 = 0x01 clear, 0x02 home, 0x80 | address set the cursor;
 *     feature 1 writes the character in byte 6; feature 2 writes byte 6 characters from byte 7
 * Other commands (firmware flashing, RGB LED) answer status 1.
 *
 * A powered port draws a disk's current when its image setting (AHCI_PORT<n>, see AHCI.c) names
 * a file, and a few milliamperes of leakage otherwise. Files, in $STUB_LOG_DIR (default
 * /tmp/ds-stubs): display.txt holds the two display lines as shown now, gpio.log one line per
 * change of power, LEDs or unit ready, and each beep; power-off-<n> is there while port n, switched
 * on before, is off (the AHCI stand-in then has no disk behind it). The operator's hands: the
 * write protection switch is on while a file write-protection is there, the IP reset button
 * pressed while a file ip-reset-button is (off and not pressed without them); a powered port n
 * reports a power fault while short-circuit-<n> is there (its rail shorted) and, without a disk,
 * draws the test load's current while test-load-<n> is (the IDE port's n is 8; see the IDE board).
 */
#include <jni.h>
#include <errno.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>

#define VENDOR_ID 0xA71A
#define PRODUCT_ID 0xF320
#define MAIN_CHIP 0
#define MAIN_HANDLE 1
#define WRITE_ENDPOINT 0x01
#define READ_ENDPOINT 0x81
#define FRAME_SIZE 16
#define PORT_COUNT 6
#define QUEUE_SIZE 16
#define MAX_SAMPLES 256
#define DISPLAY_COLUMNS 40
#define DISPLAY_VISIBLE 16

/* libusb's error codes, as GPIOUsbDevice gets them through the JNI results. */
#define LIBUSB_ERROR_INVALID_PARAM (-2)
#define LIBUSB_ERROR_NO_DEVICE (-4)
#define LIBUSB_ERROR_TIMEOUT (-7)

#define STATUS_UNKNOWN_COMMAND 1
#define STATUS_BAD_ARGUMENT 2

typedef struct
{
    uint8_t Data[MAX_SAMPLES * 4];
    int Length;
} Frame;

static pthread_mutex_t Lock = PTHREAD_MUTEX_INITIALIZER;
static int Opened;
static Frame Queue[QUEUE_SIZE];
static int QueueHead, QueueCount;

static uint8_t Power;
static uint16_t Leds;
static int UnitReady;
static int Measuring;
static int SelectedPort = -1;
static uint8_t SelectError;
static struct timespec LastMeasureRead;
static unsigned RippleSeed = 1;
static char Display[2][DISPLAY_COLUMNS];
static int Cursor;

static const char *LogDir(void)
{
    const char *dir = getenv("STUB_LOG_DIR");
    if (dir == NULL || dir[0] == 0)
        dir = "/tmp/ds-stubs";
    mkdir(dir, 0755);
    return dir;
}

static void Log(const char *format, ...) __attribute__((format(printf, 1, 2)));

static void Log(const char *format, ...)
{
    char path[4096];
    snprintf(path, sizeof(path), "%s/gpio.log", LogDir());
    FILE *file = fopen(path, "a");
    if (file == NULL)
        return;
    time_t now = time(NULL);
    struct tm local;
    char stamp[32];
    strftime(stamp, sizeof(stamp), "%F %T", localtime_r(&now, &local));
    fprintf(file, "%s ", stamp);
    va_list args;
    va_start(args, format);
    vfprintf(file, format, args);
    va_end(args);
    fputc('\n', file);
    fclose(file);
}

/* The two visible display lines into display.txt, replaced whole so a reader never sees half. */
static void WriteDisplay(void)
{
    char path[4096], temporary[4200];
    snprintf(path, sizeof(path), "%s/display.txt", LogDir());
    snprintf(temporary, sizeof(temporary), "%s.new", path);
    FILE *file = fopen(temporary, "w");
    if (file == NULL)
        return;
    for (int line = 0; line < 2; line++)
    {
        char text[DISPLAY_VISIBLE + 1];
        for (int i = 0; i < DISPLAY_VISIBLE; i++)
        {
            char c = Display[line][i];
            text[i] = c >= 0x20 && c <= 0x7E ? c : ' ';
        }
        int length = DISPLAY_VISIBLE;
        while (length > 0 && text[length - 1] == ' ')
            length--;
        text[length] = 0;
        fprintf(file, "%s\n", text);
    }
    fclose(file);
    rename(temporary, path);
}

static void ClearDisplay(void)
{
    memset(Display, ' ', sizeof(Display));
    Cursor = 0;
}

/* Writes at the cursor and moves it on, from the end of a line to the start of the other. */
static void PutCharacter(uint8_t c)
{
    int line = Cursor >= 0x40 ? 1 : 0;
    int column = Cursor & 0x3F;
    if (column >= DISPLAY_COLUMNS)
        column = 0;
    Display[line][column] = (char)c;
    column++;
    if (column >= DISPLAY_COLUMNS)
    {
        column = 0;
        line = 1 - line;
    }
    Cursor = line * 0x40 + column;
}

static void Push(const uint8_t *data, int length)
{
    if (QueueCount == QUEUE_SIZE)
    {
        QueueHead = (QueueHead + 1) % QUEUE_SIZE;
        QueueCount--;
    }
    Frame *frame = &Queue[(QueueHead + QueueCount) % QUEUE_SIZE];
    memcpy(frame->Data, data, (size_t)length);
    frame->Length = length;
    QueueCount++;
}

static int HasDisk(int port)
{
    char name[32];
    snprintf(name, sizeof(name), "AHCI_PORT%d", port);
    const char *path = getenv(name);
    return path != NULL && path[0] != 0 && access(path, R_OK) == 0;
}

/* 1 while the operator's switch or button named is on (its file is in $STUB_LOG_DIR), else 0. */
static uint8_t Switched(const char *name)
{
    char path[4096];
    snprintf(path, sizeof(path), "%s/%s", LogDir(), name);
    return access(path, F_OK) == 0;
}

static long ElapsedMs(const struct timespec *since, const struct timespec *now)
{
    return (now->tv_sec - since->tv_sec) * 1000L + (now->tv_nsec - since->tv_nsec) / 1000000L;
}

/*
 * The samples a port (its channel index, 0-5 or the IDE port's 8) drew since *last into data;
 * returns their count and moves *last on.
 */
static int Samples(int channel, int powered, int disk, struct timespec *last, uint8_t *data)
{
    struct timespec now;
    clock_gettime(CLOCK_MONOTONIC, &now);
    long elapsed = ElapsedMs(last, &now);
    int count = elapsed < 1 ? 1 : elapsed > MAX_SAMPLES ? MAX_SAMPLES : (int)elapsed;
    int load = powered && disk;
    char name[32];
    snprintf(name, sizeof(name), "test-load-%d", channel);
    int testLoad = powered && Switched(name);
    /* 1.25 mA a step: about 550 mA on 5 V and 300 mA on 12 V for a disk, 500 and 550 mA for
       the operator's test load, 4 mA leakage else. */
    int base5 = load ? 440 : testLoad ? 400 : 3, base12 = load ? 240 : testLoad ? 440 : 3;
    for (int i = 0; i < count; i++)
    {
        int i5 = base5 + (int)(rand_r(&RippleSeed) % 5) - 2;
        int i12 = base12 + (int)(rand_r(&RippleSeed) % 5) - 2;
        data[4 * i] = (uint8_t)(i5 >> 8);
        data[4 * i + 1] = (uint8_t)i5;
        data[4 * i + 2] = (uint8_t)(i12 >> 8);
        data[4 * i + 3] = (uint8_t)i12;
    }
    *last = now;
    return count;
}

/* The samples measured on the selected port since the last read. */
static void PushMeasures(void)
{
    uint8_t data[MAX_SAMPLES * 4];
    int count = 0;
    if (Measuring && SelectedPort >= 0)
        count = Samples(SelectedPort, Power >> SelectedPort & 1, HasDisk(SelectedPort), &LastMeasureRead, data);
    else
        clock_gettime(CLOCK_MONOTONIC, &LastMeasureRead);
    Push(data, count * 4);
}

/* The fault bits: a powered port whose rail the operator shorts (short-circuit-<n> is there). */
static uint8_t Faults(void)
{
    uint8_t faults = 0;
    char name[32];
    for (int port = 0; port < PORT_COUNT; port++)
    {
        snprintf(name, sizeof(name), "short-circuit-%d", port);
        if ((Power >> port & 1) && Switched(name))
            faults |= (uint8_t)(1 << port);
    }
    return faults;
}

static uint8_t GetFeature(uint8_t feature, uint8_t *reply)
{
    if (feature < PORT_COUNT)
        reply[6] = Power >> feature & 1;
    else if (feature < 2 * PORT_COUNT)
        reply[6] = Faults() >> (feature - PORT_COUNT) & 1;
    else if (feature == 12 || feature == 13)
        reply[6] = Leds >> feature & 1;
    else if (feature == 0x0E)
        reply[6] = (uint8_t)UnitReady;
    else if (feature == 0x0F)
        reply[6] = 0;
    else if (feature == 0x13)
        reply[6] = 0x47;
    else
        return STATUS_BAD_ARGUMENT;
    return 0;
}

/* power-off-<port> while a port switched on is off again: the AHCI stand-in shows no disk there. */
static void MarkPowerOff(int port, int off)
{
    char path[4096];
    snprintf(path, sizeof(path), "%s/power-off-%d", LogDir(), port);
    if (!off)
        unlink(path);
    else
    {
        FILE *file = fopen(path, "w");
        if (file != NULL)
            fclose(file);
    }
}

static uint8_t SetFeature(uint8_t feature, const uint8_t *frame)
{
    switch (feature)
    {
    case 0x0E:
        if (UnitReady != (frame[6] != 0))
            Log("unit ready %s", frame[6] ? "on" : "off");
        UnitReady = frame[6] != 0;
        return 0;
    case 0x10:
    {
        int port = frame[6];
        if (port >= PORT_COUNT)
            return STATUS_BAD_ARGUMENT;
        uint8_t bit = (uint8_t)(1 << port);
        uint8_t power = frame[7] ? Power | bit : Power & ~bit;
        if (power != Power)
        {
            Log("power port %d %s", port, frame[7] ? "on" : "off");
            MarkPowerOff(port, !frame[7]);
        }
        Power = power;
        return 0;
    }
    case 0x11:
    {
        int led = frame[6];
        if (led >= 16)
            return STATUS_BAD_ARGUMENT;
        uint16_t leds = frame[7] ? Leds | (uint16_t)(1 << led) : Leds & (uint16_t)~(1 << led);
        if (leds != Leds)
            Log("LED %d %s", led, frame[7] ? "on" : "off");
        Leds = leds;
        return 0;
    }
    case 0x12:
    {
        uint16_t leds = (uint16_t)(frame[6] | frame[7] << 8);
        if (leds != Leds)
            Log("LEDs 0x%04X", leds);
        Leds = leds;
        return 0;
    }
    default:
        return STATUS_BAD_ARGUMENT;
    }
}

static uint8_t SelectCurrentMeter(uint8_t feature, const uint8_t *frame, uint8_t *reply)
{
    if (feature == 0)
    {
        int low = frame[6], high = frame[7];
        int port = (low - 0x40) / 2;
        if (low < 0x40 || (low & 1) || high != low + 1 || port >= PORT_COUNT)
        {
            SelectedPort = -1;
            SelectError = 1;
            return STATUS_BAD_ARGUMENT;
        }
        SelectedPort = port;
        SelectError = 0;
        return 0;
    }
    if (feature == 1)
    {
        reply[5] = SelectedPort >= 0;
        reply[6] = SelectError;
        return 0;
    }
    return STATUS_BAD_ARGUMENT;
}

static uint8_t DisplayCommand(uint8_t feature, const uint8_t *frame)
{
    if (feature == 0)
    {
        uint8_t tech = frame[6];
        if (tech == 0x01)
            ClearDisplay();
        else if (tech == 0x02)
            Cursor = 0;
        else if (tech & 0x80)
            Cursor = tech & 0x7F;
        else
            return STATUS_BAD_ARGUMENT;
    }
    else if (feature == 1)
        PutCharacter(frame[6]);
    else if (feature == 2)
    {
        int length = frame[6];
        if (length > FRAME_SIZE - 7)
            return STATUS_BAD_ARGUMENT;
        for (int i = 0; i < length; i++)
            PutCharacter(frame[7 + i]);
    }
    else
        return STATUS_BAD_ARGUMENT;
    WriteDisplay();
    return 0;
}

/* Carries out one frame and queues what the board sends back. */
static void Handle(const uint8_t *frame)
{
    uint8_t reply[FRAME_SIZE];
    memset(reply, 0, sizeof(reply));
    reply[0] = 'G';
    reply[1] = 'R';
    reply[2] = frame[2];
    reply[3] = frame[3];
    uint8_t command = frame[4], feature = frame[5];
    uint8_t status = 0;

    if (frame[0] != 'G' || frame[1] != 'C')
        status = STATUS_UNKNOWN_COMMAND;
    else
        switch (command)
        {
        case 0x00:
            break;
        case 0x02:
            Power = 0;
            Leds = 0;
            UnitReady = 0;
            Measuring = 0;
            SelectedPort = -1;
            ClearDisplay();
            WriteDisplay();
            Log("reset");
            break;
        case 0x03:
            status = GetFeature(feature, reply);
            break;
        case 0x04:
            status = SetFeature(feature, frame);
            break;
        case 0x05:
            if (feature > 1)
                status = STATUS_BAD_ARGUMENT;
            else
            {
                Measuring = feature;
                clock_gettime(CLOCK_MONOTONIC, &LastMeasureRead);
            }
            break;
        case 0x06:
            Log("beep %02X %02X %02X %02X %02X %02X %02X %02X %02X %02X", frame[6], frame[7], frame[8], frame[9], frame[10], frame[11], frame[12], frame[13], frame[14], frame[15]);
            break;
        case 0x09:
            PushMeasures();
            break;
        case 0x0C:
            reply[6] = Switched("write-protection");
            reply[7] = Power;
            reply[8] = Faults();
            reply[9] = Switched("ip-reset-button");
            reply[10] = (uint8_t)Leds;
            reply[11] = (uint8_t)(Leds >> 8);
            break;
        case 0x0D:
            status = SelectCurrentMeter(feature, frame, reply);
            break;
        case 0x0E:
            status = DisplayCommand(feature, frame);
            break;
        default:
            status = STATUS_UNKNOWN_COMMAND;
        }
    reply[4] = status;
    Push(reply, FRAME_SIZE);
}

/*
 * The IDE extension board (chip index 1, USB a71a:6830, the IDE bridge's board), fitted when
 * IDE_BRIDGE_DISK0 names the bridge's disk (see IDEBridge.c): one IDE port (power off at the
 * start, as the main board's), the unit's channel 8. Each frame is answered by one reply frame:
 * NOP, RESET (power off, measuring stopped), GET_FEATURE (0: power, 6: fault, 0x0E: unit ready,
 * 0x13: chip id), SET_FEATURE (0x0E unit ready, 0x10 port 0 power, 0x11/0x12 LEDs, taken),
 * MEASURE (as the main board's), SELECT_CM (taken; result: selected), READ_M_BUFFER (first a
 * data frame with the samples since the last read, as the main board's), UNIT_STATE (byte 7:
 * power bit 0, byte 8: fault bit 0); other commands answer status 1. The operator's files act on
 * the IDE port under its channel index: short-circuit-8 is a fault on the powered port, and
 * test-load-8 the test load's current it draws. The bridge's disk draws no current from the port
 * (the port reads as empty, 4 mA leakage).
 */
#define IDE_CHIP 1
#define IDE_HANDLE 2
#define IDE_CHANNEL 8

static uint8_t IdePower, IdeUnitReady, IdeReply[FRAME_SIZE];
static int IdeReplyReady, IdeSamplesReady, IdeMeasuring, IdeSampleCount;
static uint8_t IdeSamples[MAX_SAMPLES * 4];
static struct timespec IdeLastMeasureRead;

/* The fault bit of the IDE port: powered, its rail shorted (short-circuit-8 is there). */
static uint8_t IdeFault(void)
{
    char name[32];
    snprintf(name, sizeof(name), "short-circuit-%d", IDE_CHANNEL);
    return IdePower && Switched(name);
}

static int IdeFitted(void)
{
    const char *path = getenv("IDE_BRIDGE_DISK0");
    return path != NULL && path[0] != 0;
}

static void HandleIde(const uint8_t *frame)
{
    uint8_t *reply = IdeReply, command = frame[4], feature = frame[5], status = 0;
    memset(reply, 0, FRAME_SIZE);
    reply[0] = 'G';
    reply[1] = 'R';
    reply[2] = frame[2];
    reply[3] = frame[3];
    if (frame[0] != 'G' || frame[1] != 'C')
        status = STATUS_UNKNOWN_COMMAND;
    else if (command == 0x02)
        IdePower = IdeUnitReady = IdeMeasuring = 0;
    else if (command == 0x03)
    {
        if (feature == 0 || feature == 6 || feature == 0x0E || feature == 0x13)
            reply[6] = feature == 0 ? IdePower : feature == 0x0E ? IdeUnitReady : feature == 0x13 ? 0x47 : IdeFault();
        else
            status = STATUS_BAD_ARGUMENT;
    }
    else if (command == 0x04)
    {
        if (feature == 0x0E)
            IdeUnitReady = frame[6] != 0;
        else if (feature == 0x10 && frame[6] == 0)
        {
            if (IdePower != (frame[7] != 0))
                Log("power IDE port %s", frame[7] ? "on" : "off");
            IdePower = frame[7] != 0;
        }
        else if (feature != 0x11 && feature != 0x12)
            status = STATUS_BAD_ARGUMENT;
    }
    else if (command == 0x0C)
    {
        reply[7] = IdePower;
        reply[8] = IdeFault();
    }
    else if (command == 0x05)
    {
        if (feature > 1)
            status = STATUS_BAD_ARGUMENT;
        else
        {
            IdeMeasuring = feature;
            clock_gettime(CLOCK_MONOTONIC, &IdeLastMeasureRead);
        }
    }
    else if (command == 0x09)
    {
        IdeSampleCount = IdeMeasuring ? Samples(IDE_CHANNEL, IdePower, 0, &IdeLastMeasureRead, IdeSamples) : 0;
        IdeSamplesReady = 1;
    }
    else if (command == 0x0D)
        reply[5] = feature == 1;
    else if (command != 0x00)
        status = STATUS_UNKNOWN_COMMAND;
    reply[4] = status;
    IdeReplyReady = 1;
}

static jint IdeBulkWrite(JNIEnv *env, jint endPoint, jbyteArray bytes, jint size)
{
    if (endPoint != WRITE_ENDPOINT || bytes == NULL || size < FRAME_SIZE || (*env)->GetArrayLength(env, bytes) < FRAME_SIZE)
        return LIBUSB_ERROR_INVALID_PARAM;
    uint8_t frame[FRAME_SIZE];
    (*env)->GetByteArrayRegion(env, bytes, 0, FRAME_SIZE, (jbyte *)frame);
    pthread_mutex_lock(&Lock);
    HandleIde(frame);
    pthread_mutex_unlock(&Lock);
    return size;
}

/* The reply frame, laid out as the main board's (see BulkRead below). */
static jbyteArray IdeBulkRead(JNIEnv *env, jint endPoint, jint size, jint timeout)
{
    if (endPoint != READ_ENDPOINT)
        return NULL;
    pthread_mutex_lock(&Lock);
    int samples = IdeSampleCount * 4 < size ? IdeSampleCount * 4 : size;
    int length = IdeSamplesReady ? samples : IdeReplyReady ? (size < FRAME_SIZE ? size : FRAME_SIZE) : -1;
    uint8_t data[MAX_SAMPLES * 4];
    memcpy(data, IdeSamplesReady ? IdeSamples : IdeReply, IdeSamplesReady ? (size_t)samples : FRAME_SIZE);
    if (IdeSamplesReady)
        IdeSamplesReady = 0;
    else
        IdeReplyReady = 0;
    pthread_mutex_unlock(&Lock);
    int result = length < 0 ? LIBUSB_ERROR_TIMEOUT : length;
    if (length < 0)
    {
        if (timeout > 0)
            usleep((useconds_t)timeout * 1000);
        length = 0;
    }
    jbyteArray out = (*env)->NewByteArray(env, 8 + length);
    if (out == NULL)
        return NULL;
    uint8_t head[4] = {(uint8_t)length, (uint8_t)(length >> 8), 0, 0};
    uint8_t tail[4] = {(uint8_t)result, (uint8_t)(result >> 8), (uint8_t)(result >> 16), (uint8_t)(result >> 24)};
    (*env)->SetByteArrayRegion(env, out, 0, 4, (jbyte *)head);
    (*env)->SetByteArrayRegion(env, out, 4, length, (jbyte *)data);
    (*env)->SetByteArrayRegion(env, out, 4 + length, 4, (jbyte *)tail);
    return out;
}

/* A handle for the main board (and the IDE board when fitted); a negative one for anything else. */
JNIEXPORT jlong JNICALL Java_DalmeTix_GPIO_Native_Initialize(JNIEnv *env, jclass cls, jint vid, jint pid, jint index)
{
    int ids = (vid == VENDOR_ID && pid == PRODUCT_ID) || (vid == PRODUCT_ID && pid == VENDOR_ID);
    if (ids && index == IDE_CHIP && IdeFitted())
        return IDE_HANDLE;
    if (!ids || index != MAIN_CHIP)
        return LIBUSB_ERROR_NO_DEVICE;
    pthread_mutex_lock(&Lock);
    if (!Opened)
    {
        ClearDisplay();
        WriteDisplay();
    }
    Opened = 1;
    QueueHead = QueueCount = 0;
    pthread_mutex_unlock(&Lock);
    return MAIN_HANDLE;
}

/* The board keeps its state; only the replies not read are dropped. */
JNIEXPORT void JNICALL Java_DalmeTix_GPIO_Native_Close(JNIEnv *env, jclass cls, jlong deviceId)
{
    if (deviceId != MAIN_HANDLE)
        return;
    pthread_mutex_lock(&Lock);
    QueueHead = QueueCount = 0;
    pthread_mutex_unlock(&Lock);
}

/* Takes one frame; returns the bytes written or a libusb error. */
JNIEXPORT jint JNICALL Java_DalmeTix_GPIO_Native_BulkWrite(JNIEnv *env, jclass cls, jlong handle, jint endPoint, jbyteArray bytes, jint size, jint timeOut)
{
    if (handle == IDE_HANDLE)
        return IdeBulkWrite(env, endPoint, bytes, size);
    if (handle != MAIN_HANDLE || !Opened)
        return LIBUSB_ERROR_NO_DEVICE;
    if (endPoint != WRITE_ENDPOINT || bytes == NULL || size < FRAME_SIZE || (*env)->GetArrayLength(env, bytes) < FRAME_SIZE)
        return LIBUSB_ERROR_INVALID_PARAM;
    uint8_t frame[FRAME_SIZE];
    (*env)->GetByteArrayRegion(env, bytes, 0, FRAME_SIZE, (jbyte *)frame);
    pthread_mutex_lock(&Lock);
    Handle(frame);
    pthread_mutex_unlock(&Lock);
    return size;
}

/*
 * The next frame the board sends, at most size bytes, as GPIOUsbDevice parses it: its length
 * (4 bytes, little-endian), the bytes, and the result (the length, or a libusb error). With
 * nothing to send the read waits its timeout and ends with LIBUSB_ERROR_TIMEOUT.
 */
JNIEXPORT jbyteArray JNICALL Java_DalmeTix_GPIO_Native_BulkRead(JNIEnv *env, jclass cls, jlong handle, jint endPoint, jbyteArray bytes, jint size, jint timeout)
{
    if (handle == IDE_HANDLE)
        return IdeBulkRead(env, endPoint, size, timeout);
    if (handle != MAIN_HANDLE || !Opened || endPoint != READ_ENDPOINT)
        return NULL;
    uint8_t data[MAX_SAMPLES * 4];
    int length = -1;
    pthread_mutex_lock(&Lock);
    if (QueueCount > 0)
    {
        Frame *frame = &Queue[QueueHead];
        length = frame->Length < size ? frame->Length : size;
        if (length < 0)
            length = 0;
        memcpy(data, frame->Data, (size_t)length);
        QueueHead = (QueueHead + 1) % QUEUE_SIZE;
        QueueCount--;
    }
    pthread_mutex_unlock(&Lock);

    int result = length;
    if (length < 0)
    {
        if (timeout > 0)
            usleep((useconds_t)timeout * 1000);
        length = 0;
        result = LIBUSB_ERROR_TIMEOUT;
    }
    jbyteArray out = (*env)->NewByteArray(env, 8 + length);
    if (out == NULL)
        return NULL;
    uint8_t head[4] = {(uint8_t)length, (uint8_t)(length >> 8), (uint8_t)(length >> 16), (uint8_t)(length >> 24)};
    uint8_t tail[4] = {(uint8_t)result, (uint8_t)(result >> 8), (uint8_t)(result >> 16), (uint8_t)(result >> 24)};
    (*env)->SetByteArrayRegion(env, out, 0, 4, (jbyte *)head);
    (*env)->SetByteArrayRegion(env, out, 4, length, (jbyte *)data);
    (*env)->SetByteArrayRegion(env, out, 4 + length, 4, (jbyte *)tail);
    return out;
}
