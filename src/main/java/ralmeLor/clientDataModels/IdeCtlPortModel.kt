/*
 * Port model that takes power and power-fault from the IDE unit state, while the main unit state
 * still supplies its LED state.
 */
package ralmeLor.clientDataModels

import DalmeTix.GPIO.IdeUnitState
import DalmeTix.GPIO.UnitState
import gpio.measure.ICurrentMeter
import ralmeLor.common.NameId

class IdeCtlPortModel(location: NameId.PortId, mainGpioState: UnitState, ideGpioState: IdeUnitState,
                      currentMeter: ICurrentMeter)
    : CtlPortModelBase(location, mainGpioState, currentMeter) {

    override val Power = ideGpioState.GetPower()

    override val IsPowerFault = ideGpioState.GetPowerFault()
}
