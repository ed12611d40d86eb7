package imageFiles.ewf

import Hashing.HashType
import Hashing.NativeDigest

import common.dataSources.AbstractDataSource
import common.dataSources.IDataSource
import common.dataSources.IDataSourceFactory
import common.fileSystems.EntryInfo

import imageFiles.ewf.enums.EWFType
import imageFiles.ewf.exceptions.internal.EWFChecksumException
import imageFiles.ewf.fileInfo.E01ImageFileInfo
import imageFiles.ewf.fileInfo.L01ImageFileInfo

import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption.CREATE_NEW
import java.nio.file.StandardOpenOption.READ
import java.nio.file.StandardOpenOption.WRITE
import java.util.Random

/**
 * E01 and L01 evidence files written to and read back from segment files in a temporary folder.
 */
class EWFImageFileTest {
    @TempDir
    lateinit var folder: Path

    /** Segment files named "case" plus each segment's extension, as the factory asks for them. */
    private inner class Segments : IDataSourceFactory {
        override fun Open(extension: String): IDataSource = FileSource(FileChannel.open(folder.resolve("case.$extension"), READ, WRITE))
        override fun Create(extension: String): IDataSource = FileSource(FileChannel.open(folder.resolve("case.$extension"), CREATE_NEW, READ, WRITE))
        override fun close() {}
    }

    private class FileSource(private val channel: FileChannel) : AbstractDataSource() {
        override fun WriteInternal(srcBuffer: ByteBuffer, offset: Long): Int {
            var done = 0
            while (srcBuffer.hasRemaining()) done += channel.write(srcBuffer, offset + done)
            return done
        }

        override fun ReadInternal(dstBuffer: ByteBuffer, offset: Long): Int {
            var done = 0
            while (dstBuffer.hasRemaining() && channel.read(dstBuffer, offset + done).also { done += maxOf(it, 0) } > 0);
            return done
        }

        override fun Size() = channel.size()

        override fun close() {
            super.close()
            channel.close()
        }
    }

    /** Ten chunks and two sectors: zeros, which compress, then random bytes, which do not. */
    private val media = ByteArray(10 * 32768 + 1024).also { Random(6).nextBytes(it); it.fill(0, 0, 3 * 32768) }

    /** The native zlib and digests work on direct buffers, as the imager's copy buffers are. */
    private fun direct(data: ByteArray, from: Int = 0, to: Int = data.size): ByteBuffer =
        ByteBuffer.allocateDirect(to - from).put(data, from, to - from).flip()

    private fun digest(type: HashType, data: ByteArray): ByteArray =
        NativeDigest.Create(type, null).run {
            UpdateByteBuffer(direct(data), 0, data.size)
            GetFinalResult()
        }

    private fun writeE01(compressed: Boolean, firstZeroedChunk: Int = -1) {
        val info = E01ImageFileInfo("case.E01", "CASE-7", "Examiner", "EV-1", "notes", "a disk", "MODEL", "SERIAL",
                compressed, 0, 512, media.size.toLong())
        EWFFileFactory.CreateNew(Segments(), info).use { e01 ->
            e01.Write(direct(media, 0, 4 * 32768 + 5), 0)
            e01.Write(direct(media, 4 * 32768 + 5), 4 * 32768 + 5L)
            if (firstZeroedChunk >= 0) e01.Write(direct(ByteArray(2 * 32768)), firstZeroedChunk * 32768L)
            e01.SetHashes(digest(HashType.htMD5, media), digest(HashType.htSHA1, media))
        }
    }

    @Test
    fun e01ReadsBackItsDataHashesAndMetadata() {
        writeE01(compressed = true)

        EWFFileFactory.OpenExisting(Segments(), EWFType.E01).use { e01 ->
            val buffer = ByteBuffer.allocateDirect(media.size)
            assertEquals(media.size, e01.Read(buffer, 0))
            val read = ByteArray(media.size).also { buffer.get(it) }
            assertArrayEquals(media, read)
            assertEquals(media.size.toLong(), e01.Size())
            assertArrayEquals(digest(HashType.htMD5, read), e01.Md5Hash)
            assertArrayEquals(digest(HashType.htSHA1, read), e01.Sha1Hash)
            assertEquals("CASE-7", e01.main.CaseNumber)
            assertEquals("Examiner", e01.main.ExaminerName)
            assertEquals("SERIAL", e01.main.Serial)
        }
    }

    /** Two chunks stored uncompressed (random bytes) and written again with zeros, which compress, read back as zeros. */
    @Test
    fun chunksWrittenAgainReadBack() {
        writeE01(compressed = true, firstZeroedChunk = 4)

        EWFFileFactory.OpenExisting(Segments(), EWFType.E01).use { e01 ->
            val buffer = ByteBuffer.allocateDirect(media.size)
            assertEquals(media.size, e01.Read(buffer, 0))
            assertArrayEquals(media.copyOf().also { it.fill(0, 4 * 32768, 6 * 32768) }, ByteArray(media.size).also { buffer.get(it) })
        }
    }

    @Test
    fun corruptChunkFailsItsChecksum() {
        writeE01(compressed = false)
        // The first chunk's data starts after the header sections; flip a byte in the middle of
        // the random part, which is stored uncompressed with its Adler-32.
        val file = folder.resolve("case.E01")
        val bytes = Files.readAllBytes(file)
        val at = bytes.size / 2
        bytes[at] = (bytes[at] + 1).toByte()
        Files.write(file, bytes)

        EWFFileFactory.OpenExisting(Segments(), EWFType.E01).use { e01 ->
            assertThrows<EWFChecksumException> { e01.Read(ByteBuffer.allocateDirect(media.size), 0) }
        }
    }

    @Test
    fun l01HoldsTwoFiles() {
        val now = System.currentTimeMillis() / 1000
        val first = "first file".toByteArray()
        val second = media.copyOf(70000)
        EWFFileFactory.CreateNew(Segments(), L01ImageFileInfo("case.L01", "CASE-7", "Examiner", "EV-1", "", "", length = 0)).use { l01 ->
            val root = l01.logical!!.GetRootDirectory()
            root.CreateFile("first.txt", EntryInfo(false, now, now, now)).use { it.Write(direct(first), 0) }
            root.CreateFile("second.bin", EntryInfo(false, now, now, now)).use { it.Write(direct(second), 0) }
        }

        EWFFileFactory.OpenExisting(Segments(), EWFType.L01).use { l01 ->
            val root = l01.logical!!.GetRootDirectory()
            for ((name, data) in listOf("first.txt" to first, "second.bin" to second)) {
                val file = root.OpenFile(name)
                val read = ByteBuffer.allocateDirect(data.size)
                assertEquals(data.size.toLong(), file.Size())
                file.Read(read, 0)
                assertArrayEquals(data, ByteArray(data.size).also { read.get(0, it) })
            }
        }
    }
}
