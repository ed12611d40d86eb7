/*
 * Declares the display operations: clearing, cursor positioning, character, text and byte output,
 * test setup and monitoring toggling.
 */
package gpio.display

interface IDisplay {
    fun Clear()
    fun Home()
    fun SetPosition(position: Byte)
    fun WriteChar(value: Char)
    fun WriteText(text: String)
    fun ClearLine(rowNumber: Int)
    fun WriteBytes(bytes: ByteArray)
    fun ConfigureForTest()
    fun SwitchDisplayMonitoring(value: Boolean)
}
