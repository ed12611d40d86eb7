/*
 * Abstract root of the EWF exception hierarchy, built from a message or a cause.
 */
package imageFiles.ewf.exceptions

abstract class EWFException : Exception {
    constructor (msg: String) : super(msg)
    constructor (cause: Throwable) : super(cause)
}
