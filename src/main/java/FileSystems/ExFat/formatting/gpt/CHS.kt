/*
 * Holds a fixed cylinder/head/sector triple, either the starting value or the all-255 overflow
 * value, and writes it as head, sector, cylinder bytes.
 */
package fileSystems.exFat.formatting.gpt

import common.extensions.putUByte
import java.nio.ByteBuffer

class CHS private constructor(val Cylinder: UByte, val Head: UByte, val Sector: UByte){
    companion object {
        val Starting = CHS(0u,0u,2u)
        val Overflowed = CHS(255u,255u,255u)
    }

    fun PutInBuffer(buffer : ByteBuffer){
        buffer.putUByte(Head)
        buffer.putUByte(Sector)
        buffer.putUByte(Cylinder)
    }
}
