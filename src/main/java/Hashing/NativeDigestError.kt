/*
 * Thrown when native finalization returns a status other than 1.
 */
package Hashing

class NativeDigestError : Throwable()
