/*
 * Holds a default voltage plus current limits; V5 and V12 name voltages.
 */
package ralmeLor.settings

data class CurrentMeasureSettings(
    val defaultV:Int,
    val minCurrent:Int,
    val maxCurrent:Int)
{
    companion object{
        const val V5 = 5
        const val V12 = 12
    }
}
