/*
 * Supplies GPIO, controller and network access for one unit, together with its product version.
 */
package fenroBex

import MeltaNix.UnitCore
import ralmeLor.common.IUnitImplementation

class UnitImplementation(override val productVersion: String) : IUnitImplementation {
    override val GPIO = GpioImpl()
    override val controllers = ControllersContainer(UnitCore.Instance().Mediator().GetControllers())
    override val network = UnitNetwork()
}
