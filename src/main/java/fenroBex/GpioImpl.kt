package fenroBex

import DalmeTix.GPIO.GPIOMediator
import DalmeTix.GPIO.IdeUnitState
import DalmeTix.GPIO.UnitState

import gpio.IdeGpioListener
import gpio.MainGpioListener
import gpio.display.GpioDisplay
import gpio.display.IDisplay
import gpio.measure.CurrentMeterImpl
import gpio.measure.ICurrentMeter

import ralmeLor.common.IGpio
import ralmeLor.common.NameId

class GpioImpl: IGpio {

    /**
     * The display is created once per GpioImpl; other members fetch GPIOMediator.Instance() on
     * each call.
     */
    override val Display: IDisplay = GpioDisplay(GPIOMediator.Instance())

	override val IsWriteProtectionEnabled: Boolean
        get() = GetMainGpioState().isWriteProtectionEnabled

    override val CurrentMeter: ICurrentMeter
        get() = CurrentMeterImpl

    /**
     * Acts as a toggle: if this port is already measured, measurement stops; otherwise any running
     * measurement stops and this port starts.
     */
    override fun SwitchCurrentMeasure(id: NameId.PortId, newValue: Boolean) {
        val currentGpioIndexForMeasure = CurrentMeter.currentGpioIndexForMeasure

        if(currentGpioIndexForMeasure == null || currentGpioIndexForMeasure != id.GPIOIndex) {
            CurrentMeterImpl.StopMeasure()
            // A null result means the start failed, which triggers the retries below.
            var measurePort = CurrentMeter.MeasurePortAsync(id.GPIOIndex, 0,0)
            var counter = 0
            // retry starting the measurement up to 10 times
            while(measurePort == null && counter++ < 10){
                // At most 10 retries 100 ms apart, about one extra second; if all fail, nothing is
                // measured and no error is raised.
                Thread.sleep(100)
                measurePort = CurrentMeter.MeasurePortAsync(id.GPIOIndex, 0,0)
            }
        }else{
            CurrentMeterImpl.StopMeasure()
        }
    }

    override fun GetMainGpioState(): UnitState
    {
        return GPIOMediator.Instance().UnitState()
    }

    override fun GetIdeGpioState(): IdeUnitState
    {
        return GPIOMediator.Instance().IdeUnitState()
    }

    override fun SwitchLedTask(enable: Boolean)
    {
        GPIOMediator.Instance().SwitchLedTask(enable)
    }

    override val IsLedTaskEnabled: Boolean
        get() = GPIOMediator.Instance().IsLedTaskEnabled()

    override fun SetLedState(id: NameId.PortId, isTurnedOn: Boolean)
    {
        GPIOMediator.Instance().SetOperationLed(id.GPIOIndex, isTurnedOn)
    }

    override fun GetLedState(id: NameId.PortId): Boolean
    {
        return GPIOMediator.Instance().GetOperationLed(id.GPIOIndex)
    }

    override fun GetPowerFault(id: NameId.PortId): Boolean
    {
        return GPIOMediator.Instance().DevicePowerFault(id.GPIOIndex)
    }

    override fun GetPower(id: NameId.PortId): Boolean {
        return GPIOMediator.Instance().DevicePower(id.GPIOIndex)
    }

    override fun SetPower(id: NameId.PortId, power: Boolean) {
        GPIOMediator.Instance().SetPower(id.GPIOIndex, power)
    }

    /**
     * The main and IDE listeners are always started or stopped together.
     */
    override fun SwitchPowerFaultMonitoring(enable: Boolean) {
        if(enable) {
            MainGpioListener.Start()
            IdeGpioListener.Start()
        }else {
            MainGpioListener.Stop()
            IdeGpioListener.Stop()
        }
    }
}
