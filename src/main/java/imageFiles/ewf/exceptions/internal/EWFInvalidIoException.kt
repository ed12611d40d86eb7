/*
 * An internal error for invalid I/O, which can be built from a message, a byte range or a cause.
 */
package imageFiles.ewf.exceptions.internal

import imageFiles.ewf.exceptions.EWFInternalException

/** Thrown when user logic executes illegal operation. */
class EWFInvalidIoException : EWFInternalException {
    constructor(msg: String) : super(msg)
    /**
     * Puts the range before the text, so start 4096 and len 512 give "At (4096, 512). " followed
     * by msg.
     */
    constructor(start: Long, len: Int, msg: String) : super(
            "At ($start, $len). $msg"
    )
    constructor(cause: Throwable) : super(cause)
}
