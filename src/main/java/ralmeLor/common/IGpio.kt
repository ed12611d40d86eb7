/*
 * Defines the unit's GPIO controls: write protection, a display, per-port LEDs, power switching,
 * power fault checks and current measuring. Per-port calls take a PortId. GetMainGpioState and
 * GetIdeGpioState return whole-state snapshots.
 */
package ralmeLor.common

import DalmeTix.GPIO.IdeUnitState
import DalmeTix.GPIO.UnitState

import gpio.display.IDisplay
import gpio.measure.ICurrentMeter

import ralmeLor.common.NameId.PortId

interface IGpio
{
    val IsWriteProtectionEnabled: Boolean

    val display: IDisplay

    fun SwitchLedTask(enable: Boolean)

    val IsLedTaskEnabled: Boolean

    fun SetLedState(id: PortId, isTurnedOn: Boolean)
    fun GetLedState(id: PortId): Boolean

    // Takes no PortId, so one call sets monitoring for every port at once.
    fun SwitchPowerFaultMonitoring(enable: Boolean)
    fun GetPowerFault(id: PortId): Boolean

    fun GetPower(id: PortId): Boolean
    fun SetPower(id: PortId, power: Boolean)

    val currentMeter: ICurrentMeter

    fun SwitchCurrentMeasure(id: PortId, newValue: Boolean)

    fun GetMainGpioState(): UnitState
    fun GetIdeGpioState(): IdeUnitState
}
