/*
 * Reads and writes the ltree section body, a fixed-size LtreeHeader followed by DataSize bytes of
 * text in LtreeData.CHARSET. Reading parses the header first, because its DataSize bounds the data
 * and its IntegrityHash is checked by an MD5 over that data before the lines are decoded into
 * LtreeData. Writing encodes the serialized data in chunks after a zeroed header, hashing as it
 * writes. It then overwrites the header with the hash, size and checksum.
 */
package imageFiles.ewf.l01.sections

import Hashing.HashType
import Hashing.NativeDigest
import common.DecodeToSequenceLines
import common.Encode
import common.extensions.ToByteBuffer
import imageFiles.ewf.data.ITransformingChannel
import imageFiles.ewf.exceptions.internal.EWFIllegalStateException
import imageFiles.ewf.sections.EWFSection
import imageFiles.ewf.sections.SectionType
import java.nio.ByteBuffer
import kotlin.sequences.Sequence
import kotlin.sequences.sequence

class EWFLtreeSection(
    start: Long,
    nextOffset: Long,
    size: Long
) : EWFSection(SectionType.Ltree, start, nextOffset, size) {

    var header: LtreeHeader = LtreeHeader()
        private set

    /**
     * The header must come first, since ReadData locates and sizes the data from header.DataSize.
     */
    override fun ReadSection(io: ITransformingChannel) {
        ReadHeader(io)
        ReadData(io)
    }

    private fun ReadHeader(io: ITransformingChannel) {
        val headerBuf = AllocateZeros(LtreeHeader.SIZE)
        io.Read(headerBuf, bodyOffset)
        header = LtreeHeader.Parse(headerBuf)
    }

    var data: LtreeData = LtreeData()
        private set

    private fun ReadData(io: ITransformingChannel) {
        // The sequence reads from the channel again each time it is iterated, so hashing and
        // decoding each pull the data separately. Every block is a slice of one reused 2 MiB
        // buffer and must be consumed before the next is requested. For a DataSize of 5 MiB, reads
        // that fill the buffer yield blocks of 2, 2 and 1 MiB.
        val dataSequence = sequence {
            val dataBuf = AllocateZeros(2 * 1024 * 1024)
            var bytesLeft = header.DataSize
            while (bytesLeft > 0) {
                if (dataBuf.remaining() > bytesLeft)
                    dataBuf.limit(bytesLeft.toInt())
                // The read offset is the start of the data plus the bytes already read.
                val read = io.Read(dataBuf, bodyOffset + LtreeHeader.SIZE + header.DataSize - bytesLeft)
                bytesLeft -= read
                yield(dataBuf.slice())
                dataBuf.clear()
            }
        }

        CheckDataHash(dataSequence)

        val dataLines = dataSequence.DecodeToSequenceLines(LtreeData.CHARSET)

        data = LtreeData.ParseLtreeData(dataLines)
    }

    private fun CheckDataHash(data: Sequence<ByteBuffer>) {
        val actualHash = CalculateMd5(data)
        // clear resets position and limit so the comparison covers the whole stored hash.
        header.IntegrityHash.clear()
        if (actualHash != header.IntegrityHash)
            throw EWFIllegalStateException("LTree Data hash mismatch")
    }


    private fun CalculateMd5(data: Sequence<ByteBuffer>): ByteBuffer {
        val actualHashObj = NativeDigest.Create(HashType.htMD5, null)
        for (block in data) {
            actualHashObj.UpdateByteBuffer(block, 0, block.limit())
        }
        return actualHashObj.GetFinalResult().ToByteBuffer()
    }

    override fun WriteSection(io: ITransformingChannel) {
        val dataSequence = data.Serialize()
        val newLine = "\n"
        var dataSize = 0L
        // Lines are joined with newlines and encoded once the buffer passes 1 shl 20 characters.
        // dataSize is only complete after this sequence has been fully consumed.
        val dataEncoded = sequence {
            val buf = StringBuilder()
            for (s in dataSequence) {
                if (s.length > 0)
                    buf.append(s)
                buf.append(newLine)
                if (buf.length > (1 shl 20)) {
                    val encoded = buf.toString().Encode(LtreeData.CHARSET)
                    dataSize += encoded.remaining()
                    yield(encoded)
                    buf.clear()
                }
            }
            if (buf.length > 0) {
                val encoded = buf.toString().Encode(LtreeData.CHARSET)
                dataSize += encoded.remaining()
                yield(encoded)
            }
        }
        // placeholder header; the real one is written once the hash is known
        var ofs: Long = io.Write(ByteBuffer.allocateDirect(LtreeHeader.SIZE), bodyOffset).toLong()
        val actualHashObj = NativeDigest.Create(HashType.htMD5, null)
        for (block in dataEncoded) {
            val pos = block.position()
            val limit = block.limit()
            ofs += io.Write(block, bodyOffset + ofs)
            // Restoring position and limit lets the digest see the same bytes that were just
            // written.
            block.position(pos).limit(limit)
            actualHashObj.UpdateByteBuffer(block, 0, block.limit())
        }
        val hash = actualHashObj.GetFinalResult().ToByteBuffer()
        val newHeader = header.copy(
            IntegrityHash = hash.slice(),
            DataSize = dataSize
        ).WithChecksum()
        // This overwrites the zeroed placeholder now that the hash and size are known.
        io.Write(newHeader.Serialize(), bodyOffset)

        // ofs is the count returned by the header write plus every data write, which is the full
        // body length.
        WriteFinalizeSectionDescriptor(io, ofs)
    }
}
