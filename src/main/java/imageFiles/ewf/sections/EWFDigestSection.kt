/*
 * Stores an MD5 and a SHA-1 digest, checks their lengths on assignment, and moves both through one
 * checksummed section body.
 */
package imageFiles.ewf.sections

import common.DigestType

import imageFiles.ewf.data.ITransformingChannel
import imageFiles.ewf.exceptions.internal.EWFIllegalArgumentException

class EWFDigestSection(start: Long, nextOffset: Long, size: Long) : EWFSection(SectionType.Digest, start, nextOffset, size) {
    companion object {
        /**
         * Each read of this property returns a new zero-filled array, so instances never share
         * default arrays.
         */
        val EmptyMd5
            get() = ByteArray(DigestType.MD5.ByteArrayChecksumSize)

        val EmptySha1
            get() = ByteArray(DigestType.SHA1.ByteArrayChecksumSize)
    }

    /**
     * Any assignment whose length differs from the MD5 size throws.
     */
    var md5: ByteArray = EmptyMd5
        set(value) {
            if (value.size != DigestType.MD5.ByteArrayChecksumSize) throw EWFIllegalArgumentException("md5 length != ${DigestType.MD5.ByteArrayChecksumSize}")
            field = value
        }
    var sha1: ByteArray = EmptySha1
        set(value) {
            if (value.size != DigestType.SHA1.ByteArrayChecksumSize) throw EWFIllegalArgumentException("sha1 length != ${DigestType.SHA1.ByteArrayChecksumSize}")
            field = value
        }

    override fun ReadSection(io: ITransformingChannel) {
        val body = ReadBody(io)
        // The digests are filled in place, MD5 first and then SHA-1, matching the write order.
        body.get(md5)
        body.get(sha1)
    }

    override fun WriteSection(io: ITransformingChannel) {
        // The 76-byte body holds both digests, with zeros filling the rest.
        val body = AllocateZeros(76)
        body.put(md5).put(sha1)
        body.clear()
        val beingWritten = io.WriteWithChecksum(body, bodyOffset)

        // The checksummed body length is passed on to finalize the descriptor.
        WriteFinalizeSectionDescriptor(io, beingWritten.toLong())
    }
}
