/*
 * Snapshots a GPIO interface's port states, current meter and LED task flag into one page model.
 */
package ralmeLor.clientDataModels

import ralmeLor.common.IGpio

class CtlPageData(gpio: IGpio) {

    val ports: CtlPorts
    val isLedTaskEnabled: Boolean

    init {
        ports = CtlPorts(gpio.GetMainGpioState(), gpio.GetIdeGpioState(), gpio.currentMeter)
        isLedTaskEnabled = gpio.IsLedTaskEnabled
    }
}
