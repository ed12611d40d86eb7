package imageFiles.ewf.exceptions

/** Thrown when unexpected conditions in core occur */
abstract class EWFInternalException : EWFException {
    /**
     * Abstract, so callers throw one of its concrete subclasses in the internal package.
     */
    constructor (msg: String) : super(msg)
    constructor (cause: Throwable) : super(cause)
}
