/*
 * Holds one MD5 digest and stores it in a 32-byte section body: the digest followed by zero
 * padding.
 */
package imageFiles.ewf.sections

import common.DigestType

import imageFiles.ewf.data.ITransformingChannel
import imageFiles.ewf.exceptions.internal.EWFIllegalArgumentException

import java.nio.ByteBuffer

class EWFHashSection(
        start: Long,
        nextOffset: Long,
        size: Long
)
    : EWFSection(SectionType.Hash, start, nextOffset, size) {

    /**
     * The setter rejects any array whose length differs from the MD5 checksum size.
     */
    var md5: ByteArray = EWFDigestSection.EmptyMd5
        set(value) {
            if (value.size != DigestType.MD5.ByteArrayChecksumSize)
                throw EWFIllegalArgumentException("md5 length != ${DigestType.MD5.ByteArrayChecksumSize}")
            field = value
        }

    override fun ReadSection(io: ITransformingChannel) {
        val body = ReadBody(io)
        // Copies into the array md5 currently holds, bypassing the setter, so its length is
        // unchanged.
        body.get(md5)
    }

    override fun WriteSection(io: ITransformingChannel) {
        val body = AllocateZeros(32)
        body.put(md5)
        body.clear()
        val written = io.WriteWithChecksum(body, bodyOffset)
        WriteFinalizeSectionDescriptor(io, written.toLong())
    }
}
