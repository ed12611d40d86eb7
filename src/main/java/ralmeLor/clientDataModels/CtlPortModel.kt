/*
 * Port model whose power and power-fault flags are read from the main GPIO unit state at the
 * port's GPIO index.
 */
package ralmeLor.clientDataModels

import DalmeTix.GPIO.UnitState
import gpio.measure.ICurrentMeter
import ralmeLor.common.NameId

open class CtlPortModel(location: NameId.PortId, mainGpioState: UnitState, currentMeter: ICurrentMeter)
    : CtlPortModelBase(location, mainGpioState, currentMeter) {

    override val Power = mainGpioState.GetPower(Location.GPIOIndex)

    override val IsPowerFault = mainGpioState.GetPowerFault(Location.GPIOIndex)
}
