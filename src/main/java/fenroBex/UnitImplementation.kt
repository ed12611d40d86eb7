package fenroBex

import MeltaNix.UnitCore
import ralmeLor.common.IUnitImplementation

class UnitImplementation(override val ProductVersion: String) : IUnitImplementation {
    override val GPIO = GpioImpl()
    override val Controllers = ControllersContainer(UnitCore.Instance().Mediator().GetControllers())
    override val Network = UnitNetwork()
}
