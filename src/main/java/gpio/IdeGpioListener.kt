/*
 * Binds GpioListener to the mediator's IDE unit state and to device false, retrying
 * TryInitializeGpioIde while that device is uninitialized.
 */
package gpio

import DalmeTix.GPIO.GPIOMediator
import DalmeTix.GPIO.IUnitState

object IdeGpioListener : GpioListener("IDE GPIO Unit State monitor") {
  override fun GetUnitStateInternal(): IUnitState = GPIOMediator
    .Instance()
    .IdeUnitState()
  
  override fun IsInitialized(): Boolean = GPIOMediator.Instance().GetGpioDevice(false).IsInitialized()
  
  override fun Initialize() {
    GPIOMediator.Instance().TryInitializeGpioIde()
  }
}
