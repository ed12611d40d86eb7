/*
 * Bound property reference whose get casts the receiver to EWFImageFileDataSource and returns its
 * Md5Hash byte array.
 */
package imageFiles.ewf

import kotlin.jvm.internal.PropertyReference0Impl

internal class Md5HashGetter1(receiver: Any?) : PropertyReference0Impl(receiver, EWFImageFileDataSource::class.java, "Md5Hash", "getMd5Hash()[B", 0) {
    override fun get(): Any? = (receiver as EWFImageFileDataSource).Md5Hash
}
