/*
 * Checks the boot device by reading its last byte and writing it back; exceptions are logged and
 * mapped to Error.
 */
package ralmeLor.checks

import Common.Helper
import kotlinx.coroutines.runBlocking
import ralmeLor.progress.CheckResult
import ralmeLor.progress.ICheckInteractor

fun SDAdapterCheck(interactor: ICheckInteractor): CheckResult
{
    return runBlocking {
        try
        {
            ReadWriteLastSector()
            return@runBlocking CheckResult.Success
        }
        catch (ex: Exception)
        {
            interactor.LogError("MicroSDAdapterCheck.Error", ex.localizedMessage)
            return@runBlocking CheckResult.Error
        }
    }
}

fun ReadWriteLastSector()
{
    val fs = Helper.GetBootDeviceFile()
    fs.use {
        // Seeks to the last byte; on an empty device the negative offset makes seek throw.
        it.seek(it.channel.size() - 1)
        val lastByte = it.read()
        if (-1 == lastByte)
            throw IllegalAccessError("Try out of boot device")
        // Return file position to the last byte
        it.seek(it.channel.size() - 1)
        // Writing back the byte just read leaves the contents unchanged.
        it.write(lastByte)
    }
}
