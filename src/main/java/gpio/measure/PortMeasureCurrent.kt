package gpio.measure

/**
 * One sample that pairs the I12 and I5 readings together.
 */
data class PortMeasureCurrent(val I12: Double, val I5: Double)
