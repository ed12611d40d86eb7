/*
 * CheckType lists the checks that can be run, and each one carries a key for its user-facing text.
 * RunCheck maps a constant to its check routine and passes the CheckInteractor on to it. It
 * returns that routine's CheckResult as it is.
 */
package ralmeLor.progress

import ralmeLor.checks.ComPortChecker
import ralmeLor.checks.DisplayCheck
import ralmeLor.checks.ETHPortCheck
import ralmeLor.checks.ExtPATACheck
import ralmeLor.checks.ExtPcieCheck
import ralmeLor.checks.FanPortCheck
import ralmeLor.checks.GPIOSoundCheck
import ralmeLor.checks.IpResetButtonTest
import ralmeLor.checks.OperationLEDsCheck
import ralmeLor.checks.PortsCheck
import ralmeLor.checks.ProductionConfiguratrionCheck
import ralmeLor.checks.SDAdapterCheck
import ralmeLor.checks.ShortCircuitAndMeasuredCheck
import ralmeLor.checks.ShortCircuitAndMeasuredCheckType
import ralmeLor.checks.StressTest
import ralmeLor.checks.WriteProtectionCheck

/**
 * The type of the check
 */
enum class CheckType(val userStringKey: String) {
    /**
     * In every constant, userStringKey is the same as the constant's own name.
     */
    WriteProtection("WriteProtection"),
    ShortCircuitAndCM("ShortCircuitAndCM"),
    ExtPcie("ExtPcie"),
    Ports("Ports"),
    OperationLEDs("OperationLEDs"),
    LCDTest("LCDTest"),
    GPIOSound("GPIOSound"),
    COMPort("COMPort"),
    FANPort("FANPort"),
    EthernetPorts("EthernetPorts"),
    StressTest("StressTest"),
    ProductionConfiguration("ProductionConfiguration"),
    MicroSDAdapterCheck("MicroSDAdapterCheck"),
    IpReset("IpReset"),
    ExtPATA("ExtPATA");

    internal companion object {
        /**
         * Runs the given check and returns its result
         */
        suspend internal fun RunCheck(check: CheckType, interactor: CheckInteractor): CheckResult {
            // The when is used as an expression over the enum with no else branch, so it must
            // cover every constant. A constant added without a branch here will not compile. The
            // branch order does not have to follow the declaration order.
            return when (check) {
                WriteProtection -> WriteProtectionCheck(interactor)
                // This is the only branch that passes an extra argument. It runs the short-circuit
                // and measurement check with ALL_PORTS, so the whole port set is checked at once.
                ShortCircuitAndCM -> ShortCircuitAndMeasuredCheck(interactor,ShortCircuitAndMeasuredCheckType.ALL_PORTS)
                ExtPcie -> ExtPcieCheck(interactor)
                ExtPATA -> ExtPATACheck(interactor)
                Ports -> PortsCheck(interactor)
                OperationLEDs -> OperationLEDsCheck(interactor)
                LCDTest -> DisplayCheck(interactor)
                GPIOSound -> GPIOSoundCheck(interactor)
                COMPort -> ComPortChecker(interactor)
                MicroSDAdapterCheck -> SDAdapterCheck(interactor)
                FANPort -> FanPortCheck(interactor)
                EthernetPorts -> ETHPortCheck(interactor)
                StressTest -> StressTest(interactor)
                ProductionConfiguration -> ProductionConfiguratrionCheck(interactor)
                IpReset -> IpResetButtonTest(interactor)
            }
        }
    }
}
