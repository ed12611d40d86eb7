/*
 * The log of the device stand-ins (stubs/native, part of those stand-ins): Log appends one line to
 * the file STUB_LOG_NAME, which the stand-in defines before it includes this, in $STUB_LOG_DIR
 * (the run folder's logs/ under stubs/start); nothing is written without STUB_LOG_DIR.
 */
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>

static void Log(const char *format, ...) __attribute__((format(printf, 1, 2)));

static void Log(const char *format, ...)
{
    const char *dir = getenv("STUB_LOG_DIR");
    if (dir == NULL || dir[0] == 0)
        return;
    char path[4096];
    snprintf(path, sizeof(path), "%s/%s", dir, STUB_LOG_NAME);
    FILE *file = fopen(path, "a");
    if (file == NULL)
        return;
    va_list args;
    va_start(args, format);
    vfprintf(file, format, args);
    va_end(args);
    fputc('\n', file);
    fclose(file);
}
