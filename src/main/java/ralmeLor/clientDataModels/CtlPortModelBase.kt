/*
 * Base port model that reads its values once, at construction, from the given unit state and
 * current meter, keyed by the port's GPIO index. Subclasses decide where the power and power-fault
 * flags come from.
 */
package ralmeLor.clientDataModels

import DalmeTix.GPIO.UnitState
import gpio.measure.ICurrentMeter
import ralmeLor.common.NameId

abstract class CtlPortModelBase constructor(portId: NameId.PortId, mainGpioState: UnitState, currentMeter: ICurrentMeter) {
    val Location = portId
    val IsSource = portId.IsSource

    val IsMeasureEnabled = currentMeter.IsMeasureEnabled(portId.GPIOIndex)

    val IsOperationLedOn = mainGpioState.GetLedState(portId.GPIOIndex)
    val I5Calibration = currentMeter.GetCalibrationData(true, portId.GPIOIndex)
    val I12Calibration = currentMeter.GetCalibrationData(false, portId.GPIOIndex)
    abstract val Power: Boolean
    abstract val IsPowerFault: Boolean
}
