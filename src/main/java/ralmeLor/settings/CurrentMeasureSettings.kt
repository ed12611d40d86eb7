package ralmeLor.settings

data class CurrentMeasureSettings(
    val Voltage:Int,
    val MinValue:Int,
    val MaxValue:Int)
{
    /**
     * Voltage values a measurement setting can use.
     */
    companion object{
        const val V5 = 5
        const val V12 = 12
    }
}
