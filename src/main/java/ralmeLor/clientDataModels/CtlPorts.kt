/*
 * Builds one port model per port from a single unit state and current meter, so all the models
 * reflect the same readings. Only the IDE port uses IdeCtlPortModel, which takes power and fault
 * from the separate IDE unit state. Every other port takes them from the main unit state.
 */
package ralmeLor.clientDataModels

import DalmeTix.GPIO.IdeUnitState
import DalmeTix.GPIO.UnitState
import gpio.measure.ICurrentMeter
import ralmeLor.common.NameId

class CtlPorts constructor(unitState: UnitState, ideGpioState: IdeUnitState, currentMeter: ICurrentMeter) {
    val sata1 = CtlPortModel(NameId.PortId.SATA1, unitState, currentMeter)
    val sata2 = CtlPortModel(NameId.PortId.SATA2, unitState, currentMeter)
    val sata3 = CtlPortModel(NameId.PortId.SATA3, unitState, currentMeter)
    val sata4 = CtlPortModel(NameId.PortId.SATA4, unitState, currentMeter)
    val sata5 = CtlPortModel(NameId.PortId.SATA5, unitState, currentMeter)
    val sata6 = CtlPortModel(NameId.PortId.SATA6, unitState, currentMeter)

    val usb1 = CtlPortModel(NameId.PortId.USB1, unitState, currentMeter)

    val usb2 = CtlPortModel(NameId.PortId.USB2, unitState, currentMeter)

    val ide1 = IdeCtlPortModel(NameId.PortId.IDE, unitState, ideGpioState, currentMeter)

    val ext1 = CtlPortModel(NameId.PortId.EXT, unitState, currentMeter)
}
