package imageFiles.ewf.exceptions.internal

import imageFiles.ewf.exceptions.EWFInternalException

/** Thrown when internal code unexpectedly reaches illegal state. */
open class EWFIllegalStateException(msg: String) : EWFInternalException(msg)
