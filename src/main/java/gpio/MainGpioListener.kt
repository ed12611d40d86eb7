/*
 * Binds GpioListener to the mediator's main unit state and device true; Initialize is empty, so
 * the loop only polls for readiness.
 */
package gpio

import DalmeTix.GPIO.GPIOMediator
import DalmeTix.GPIO.UnitState

object MainGpioListener : GpioListener("GPIO Unit State monitor") {
  override fun GetUnitStateInternal(): UnitState = GPIOMediator
    .Instance()
    .UnitState()
  override fun IsInitialized(): Boolean = GPIOMediator.Instance().GetGpioDevice(true).IsInitialized()
  override fun Initialize() {}
}
