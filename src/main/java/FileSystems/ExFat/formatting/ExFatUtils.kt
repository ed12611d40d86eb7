/*
 * Ceiling division and round-up to a multiple: DivRoundUp(10, 4) = 3, RoundUp(10, 4) = 12.
 */
package fileSystems.exFat.formatting

fun DivRoundUp(x: Long, d: Int): Long
{
    return (x + d - 1) / d
}

fun RoundUp(x: Long, d: Int): Long
{
    return DivRoundUp(x, d) * d
}
