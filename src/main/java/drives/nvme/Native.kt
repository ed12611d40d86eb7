/*
 * Declares the JNI entry points of the NVMe native library. The library loads once, when the
 * object is first used. OpenDevice returns an integer handle that the identify, command and flush
 * calls take, and CloseDevice releases it.
 */
package drives.nvme

import java.nio.ByteBuffer

object Native {
    init {
        // If the library cannot be found, this throws UnsatisfiedLinkError on the first access.
        System.loadLibrary("NVMe")
    }

    external fun OpenDevice(driveLetters: String, readMode: Boolean, writeMode: Boolean): Int
    external fun CloseDevice(deviceId: Int)

    external fun GetDeviceNamespaceId(deviceHandle: Int): Int
    external fun ResetController(controllerHandle: Int): Int

    external fun ExecuteAdminCommand(
            deviceHandle: Int,
            command: Byte,
            namespaceId: Long,
            dataLen: Long,
            dw10: Long,
            dw11: Long,
            dataBuffer: ByteBuffer
    ): ByteArray

    /**
     * Metadata may be null, and the protection tag arguments default to zero.
     */
    external fun ExecuteIoCommand(
            deviceHandle: Int,
            data: ByteBuffer,
            metadata: ByteBuffer?,
            command: Byte,
            lba: Long,
            sectorCount: Short,
            control: Short,
            datasetManagement: Int,
            logicalBlockRefTag: Int = 0,
            logicalBlockAppTagMask: Short = 0,
            logicalBlockAppTag: Short = 0
    ): Int

    external fun IdentifyCommand(deviceHandle: Int, namespaceId: Int, cns: Byte, data: ByteBuffer): Int

    external fun NvmeFlush(deviceHandle: Int, namespaceId: Int): Int

    /**
     * Check the nullable result before using it. A mapped buffer is released through
     * UnmapRegistersBuffer.
     */
    external fun MapRegistersBuffer(memoryAddress: Long): ByteBuffer?

    external fun UnmapRegistersBuffer(byteBuffer: ByteBuffer)
}
