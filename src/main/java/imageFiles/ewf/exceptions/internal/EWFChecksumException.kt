/*
 * An illegal-state error whose message records a stream position and the buffer's remaining byte
 * count.
 */
package imageFiles.ewf.exceptions.internal

import java.nio.ByteBuffer

open class EWFChecksumException : EWFIllegalStateException {
    constructor(position: Long, buffer: ByteBuffer) : super("At ($position, ${buffer.remaining()})")
}
