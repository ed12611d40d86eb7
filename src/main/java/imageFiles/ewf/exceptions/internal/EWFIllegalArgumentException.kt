package imageFiles.ewf.exceptions.internal

import imageFiles.ewf.exceptions.EWFInternalException

/** Illegal argument exceptions. */
open class EWFIllegalArgumentException(msg: String) : EWFInternalException(msg)
