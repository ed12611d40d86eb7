/*
 * Wraps another ThreadFactory and names each thread it creates with the given name plus a counter
 * that starts at 1.
 */
package common

import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger

class NamedThreadFactory(val Name: String, private val __Factory: ThreadFactory) : ThreadFactory {
    private val __ThreadNumber = AtomicInteger(1)

    /**
     * A null from the wrapped factory passes through and uses no number.
     */
    override fun newThread(r: Runnable): Thread? =
            __Factory.newThread(r)?.apply { name = "$Name - ${__ThreadNumber.andIncrement}" }
}
