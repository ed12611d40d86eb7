/*
 * Holds one current sample, with a 12 V and a 5 V reading.
 */
package gpio.measure

data class PortMeasureCurrent(val i12: Double, val i5: Double)
