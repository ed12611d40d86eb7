/*
 * Reads and writes a compressed text header: UTF-16 with LF line endings in header2 mode,
 * otherwise ASCII with CRLF. Reading decompresses into a buffer that grows until the body fits,
 * then decodes and splits it into lines. It parses the main category and, for header2 only, the
 * sources and subjects categories from fixed offsets after their marker lines. Writing lays lines
 * out at those same offsets, so ReadSection and WriteSection must stay in step. Fill sets the main
 * fields and both Guids before a write.
 */
package imageFiles.ewf.sections

import common.AtolaCharset
import common.CurrentUnixSeconds
import common.Decode
import common.Encode
import common.extensions.ToLittleEndian

import imageFiles.ewf.data.ITransformingChannel
import imageFiles.ewf.enums.EWFCompressionLevel
import imageFiles.ewf.enums.ZlibResult
import imageFiles.ewf.exceptions.internal.EWFCompressionException
import imageFiles.ewf.exceptions.internal.EWFIllegalStateException
import imageFiles.ewf.sections.headerSectionCategories.MainCategory
import imageFiles.ewf.sections.headerSectionCategories.SourcesCategory
import imageFiles.ewf.sections.headerSectionCategories.SubjectsCategory

import java.nio.ByteBuffer

class EWFHeaderSection(
        val header2: Boolean,
        start: Long,
        nextOffset: Long,
        size: Long
)
    : EWFSection(if (header2) SectionType.Header2 else SectionType.Header, start, nextOffset, size) {

    companion object {
        private const val Tab = '\t'
    }


    private val lineEnding = if (header2) "\n" else "\r\n"
    private val encoding = if (header2) AtolaCharset.UTF16 else AtolaCharset.ASCII

    val main = MainCategory()
    private var Sources = SourcesCategory()
    private var Subjects = SubjectsCategory()

    /**
     * Falls back to LF only when splitting on CRLF yields a single piece, so a body mixing both
     * keeps any LF inside CRLF-separated lines.
     */
    private fun SplitBody(body: String): List<String> =
            body.split("\r\n").let { if (it.size > 1) it else body.split("\n") }

    override fun ReadSection(io: ITransformingChannel) {
        val bodyBuffer = ReadBody(io)
        val body = bodyBuffer.Decode(encoding)
        val lines = SplitBody(body)

        val mainIndex = lines.indexOfFirst { it == "main" }
        val srcIndex = lines.indexOfFirst { it == "srce" }
        val subIndex = lines.indexOfFirst { it == "sub" }

        main.FromLines(lines[mainIndex + 1], lines[mainIndex + 2], Tab)

        if (header2) {
            // The values sit two and four lines after the marker, skipping the lines written as "0
            // 1" and "0 0".
            Sources.FromLines(lines[srcIndex + 2], lines[srcIndex + 4], Tab)
            Subjects.FromLines(lines[subIndex + 2], lines[subIndex + 4], Tab)
        }
    }

    override fun ReadBody(io: ITransformingChannel): ByteBuffer =
            AllocateFittingBuffer { io.ReadCompressed(it, bodySize, bodyOffset) }

    // Doubles the buffer size until the decompressed body fits into it
    private inline fun AllocateFittingBuffer(block: (dstBuffer: ByteBuffer) -> Unit): ByteBuffer {
        // Tries bodySize times 2, 4, 8 and so on; a bodySize of 100 gives buffers of 200, 400 and
        // 800. Only Z_BUF_ERROR retries with a larger buffer; any other compression error
        // propagates.
        val sizeProgression = generateSequence(bodySize * 2) { it * 2 }
        for (size in sizeProgression) {
            val dst = ByteBuffer.allocateDirect(size).ToLittleEndian()
            try {
                block.invoke(dst)
                return dst
            } catch (e: EWFCompressionException) {
                if (e.zlibResult == ZlibResult.Z_BUF_ERROR)
                    continue
                else
                    throw e
            }
        }
        throw EWFIllegalStateException("Лажа.=-)")
    }

    override fun WriteSection(io: ITransformingChannel) {
        val lines = mutableListOf<String>()
        // The first line is "3" for header2 and "1" otherwise; ReadSection does not parse it.
        lines += (if (type == SectionType.Header2) "3" else "1")

        lines += "main"
        lines += main.ToLines(Tab);

        if (type == SectionType.Header2) {
            lines += ""
            lines += "srce"
            // These fixed lines place the two values at marker+2 and marker+4, where ReadSection
            // looks for them.
            lines += "0 1"
            val srcList = Sources.ToLines(Tab);
            val src1 = srcList[0]
            val src2 = srcList[1]
            lines += src1
            lines += "0 0"
            lines += src2;

            lines += ""
            lines += "sub"
            lines += "0 1"
            val subList = Subjects.ToLines(Tab);
            val sub1 = subList[0]
            val sub2 = subList[1]
            lines += sub1
            lines += "0 0"
            lines += sub2;
            lines += ""
        }

        val bodyStr = lines.joinToString(lineEnding)
        val body = bodyStr.Encode(encoding)
        // The descriptor receives the compressed length, not the length of the text.
        val written: Long = io.WriteCompressed(body, EWFCompressionLevel.GOOD_COMPRESSION, bodyOffset).WrittenLength.toLong()
        WriteFinalizeSectionDescriptor(io, written)
    }

    fun Fill(
            caseNumber: String,
            description: String,
            evidenceNumber: String,
            examinerName: String,
            notes: String,
            acquiryOs: String,
            version: String,
            model: String,
            serial: String
    ) {
        main.apply {
            this.Description = description
            this.CaseNumber = caseNumber
            this.EvidenceNumber = evidenceNumber
            this.ExaminerName = examinerName
            this.Notes = notes
            this.AcquiryOs = acquiryOs
            this.Model = model
            this.Serial = serial
            this.Version = version
            AcquiredDate = CurrentUnixSeconds().toString()
            // SystemDate copies the same timestamp, so both dates match.
            SystemDate = AcquiredDate
            PasswordHash = "0"
        }

        Subjects.Guid = String(ByteArray(32) { 0 })
        Sources.Guid = String(ByteArray(32) { 0 })
    }
}
