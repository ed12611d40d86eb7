/*
 * Names two power rails; each prints as its bare voltage number.
 */
package ralmeLor

enum class PowerRail
{
    V5,
    V12
    ;

    override fun toString(): String
    {
        val rv =
            when (this)
            {
                V5   -> "5"
                V12  -> "12"
            }

        return rv
    }

}
