package ralmeLor.settings

import ralmeLor.checks.MPrimeHelper
import ralmeLor.common.NameId
import ralmeLor.progress.CheckType

/**
 * Every field has a default, so RalmeLorSettings() gives a complete set and copy() changes
 * only the named fields. A default expression runs on each construction that omits its argument,
 * so each such construction calls MPrimeHelper.GetProcessorCriticalTemperature() again.
 * selectedChecks defaults to every CheckType in declaration order. portsSettings is a HashMap
 * exposed as a read-only Map, and a port missing from it has no entry, so a lookup returns null.
 * copy() is shallow, so copies share the same map and list instances. Equality compares every
 * field, including these collections.
 */
data class RalmeLorSettings(
    val OctopusMode: Boolean = false,

    val selectedChecks: List<CheckType> = CheckType.values().toList(),

    val ethernetMinSpeed: Int = 9000,
    val MinTabletSpeed: Int = 30,
    val MinWifiAdapterSpeed: Double = 1.5,
    val stressTestDuration: Int = 5,
    val readWriteDuration: Int = 3,
    val octopusGeneralTimeout: Int = 5,

    //значения для расчета силы тока по напряжению
    val MC5V: CurrentMeasureSettings = CurrentMeasureSettings(
        defaultV = 5,
        minCurrent = 400,
        maxCurrent = 600
    ),
    val MC12V: CurrentMeasureSettings = CurrentMeasureSettings(
        defaultV = 12,
        minCurrent = 450,
        maxCurrent = 650
    ),

    //значения для октопуса для расчета силы тока по напряжению
    val octopusMC5V_A: CurrentMeasureSettings = CurrentMeasureSettings(
        defaultV = 5,
        minCurrent = 40,
        maxCurrent = 80
    ),
    val octopusMC12V_A: CurrentMeasureSettings = CurrentMeasureSettings(
        defaultV = 12,
        minCurrent = 40,
        maxCurrent = 80
    ),
    val octopusMC5V_B: CurrentMeasureSettings = CurrentMeasureSettings(
        defaultV = 5,
        minCurrent = 350,
        maxCurrent = 450
    ),
    val octopusMC12V_B: CurrentMeasureSettings = CurrentMeasureSettings(
        defaultV = 12,
        minCurrent = 350,
        maxCurrent = 450
    ),
    val octopusMC5V_C: CurrentMeasureSettings = CurrentMeasureSettings(
        defaultV = 5,
        minCurrent = 800,
        maxCurrent = 900
    ),
    val octopusMC12V_C: CurrentMeasureSettings = CurrentMeasureSettings(
        defaultV = 12,
        minCurrent = 800,
        maxCurrent = 900
    ),

    val systemCurrentUnderLoad: CurrentMeasureSettings = CurrentMeasureSettings(
        defaultV = 0,
        minCurrent = 3500,
        maxCurrent = 5500
    ),
    val systemCurrentWithoutLoad: CurrentMeasureSettings = CurrentMeasureSettings(
        defaultV = 0,
        minCurrent = 1500,
        maxCurrent = 2300
    ),
    

    val criticalProcessorTemperature: Int = MPrimeHelper.GetProcessorCriticalTemperature(),

    // Настройка порта PCI express x4
    val extPciExpressBusGen: Int = 2,
    val extPciExpressBusWidth: Int = 4,

    val portsSettings: Map<NameId.PortId, PortSettings> = hashMapOf(
        NameId.PortId.SATA1 to PortSettings(write = 150, read = 150),
        NameId.PortId.SATA2 to PortSettings(write = 150, read = 150),
        NameId.PortId.SATA3 to PortSettings(write = 150, read = 150),
        NameId.PortId.SATA4 to PortSettings(write = 150, read = 150),
        NameId.PortId.SATA5 to PortSettings(write = 150, read = 150),
        NameId.PortId.SATA6 to PortSettings(write = 150, read = 150),
        NameId.PortId.USB1 to PortSettings(write = 150, read = 85),
        NameId.PortId.USB2 to PortSettings(write = 150, read = 85),
        NameId.PortId.IDE to PortSettings(write = 20, read = 20),
        NameId.PortId.EXT to PortSettings(write = 650, read = 650),
        NameId.PortId.IDE25PATA to PortSettings(write = 20, read = 20),
        NameId.PortId.IDE35PATA to PortSettings(write = 20, read = 20),
        NameId.PortId.IDESATA to PortSettings(write = 20, read = 20)
    ),

    val showPower: Boolean = false,
    val fanLoadCTime: Int = 100,
    val fanWaitAfterC: Int = 1000,
    val idleCaseFanRPMMin: Int = 4000,
    val idleCaseFanRPMMax: Int = 5000,
    val underLoadCaseFanRPMMin: Int = 4000,
    val underLoadCaseFanRPMMax: Int = 6000,

    )
