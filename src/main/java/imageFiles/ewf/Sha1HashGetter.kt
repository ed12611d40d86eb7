/*
 * Bound property reference whose get casts the receiver to EWFImageFileDataSource and returns its
 * Sha1Hash byte array.
 */
package imageFiles.ewf

import kotlin.jvm.internal.PropertyReference0Impl

internal class Sha1HashGetter(receiver: Any?) : PropertyReference0Impl(receiver, EWFImageFileDataSource::class.java, "Sha1Hash", "getSha1Hash()[B", 0) {
    override fun get(): Any? = (receiver as EWFImageFileDataSource).Sha1Hash
}
