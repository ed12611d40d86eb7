/*
 * Bound reference to the Md5Hash byte-array property. A receiver that is not an
 * EWFImageFileDataSource makes get throw ClassCastException.
 */
package imageFiles.ewf

import kotlin.jvm.internal.PropertyReference0Impl

internal class Md5HashGetter2(receiver: Any?) : PropertyReference0Impl(receiver, EWFImageFileDataSource::class.java, "Md5Hash", "getMd5Hash()[B", 0) {
    override fun get(): Any? = (receiver as EWFImageFileDataSource).Md5Hash
}
