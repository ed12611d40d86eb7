/*
 * A zlib failure that keeps the ZlibResult it was built from and turns that code into a readable
 * message, with a generic message that includes the code's name for any other code.
 */
package imageFiles.ewf.exceptions.internal

import imageFiles.ewf.enums.ZlibResult
import imageFiles.ewf.exceptions.EWFInternalException

open class EWFCompressionException(val zlibResult: ZlibResult) : EWFInternalException("Zlib compression error: " +
        zlibErrorMessage(zlibResult)
        ) {

    companion object {
        private fun zlibErrorMessage(err: ZlibResult): String = when (err) {
            // The helper runs while the constructor argument is being built, so passing Z_OK
            // throws EWFIllegalStateException and no compression exception is created.
            ZlibResult.Z_OK -> throw EWFIllegalStateException("no zlib error")
            ZlibResult.Z_DATA_ERROR -> "Corrupted data"
            ZlibResult.Z_MEM_ERROR -> "Not enough memory"
            ZlibResult.Z_BUF_ERROR -> "Not enough space in buffer"
            else -> "General zlib error: ${err.name}"
        }
    }

}
