/*
 * Forwards each display operation straight to the GPIO mediator, except ClearLine, which positions
 * and then writes text, and ConfigureForTest, which only clears.
 */
package gpio.display

import DalmeTix.GPIO.GPIOMediator

class GpioDisplay(private val __Gpio: GPIOMediator) : IDisplay {

    override fun Clear() {
        __Gpio.DisplayClear()
    }

    override fun Home() {
        __Gpio.DisplaySetHome()
    }

    override fun SetPosition(position: Byte) {
        __Gpio.DisplaySetPosition(position)
    }

    override fun WriteChar(value: Char) {
        __Gpio.DisplayWriteChar(value)
    }

    override fun WriteText(text: String) {
        __Gpio.DisplayWriteText(text)
    }

    override fun ClearLine(rowNumber: Int) {
        // Rows start 0x40 apart, so row 1 gives position 64; sixteen spaces then overwrite that
        // row.
        SetPosition((0x40 * rowNumber).toByte())
        WriteText(" ".repeat(16))
    }

    override fun WriteBytes(bytes: ByteArray) {
        __Gpio.DisplayWriteBytes(bytes)
    }

    override fun ConfigureForTest() {
        Clear()
    }

    override fun SwitchDisplayMonitoring(value: Boolean) {
        __Gpio.ShowUnitIP(value)
    }
}
