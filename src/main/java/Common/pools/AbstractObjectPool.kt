/*
 * Reuses objects through a concurrent queue: Allocate polls a pooled object or calls the factory
 * when the queue is empty, and Free queues it back unchanged.
 */
package common.pools

import common.extensions.unit

import java.util.Queue
import java.util.concurrent.ConcurrentLinkedQueue

abstract class AbstractObjectPool<T>(private val factory: () -> T) {
    private val pool: Queue<T> = ConcurrentLinkedQueue<T>()

    open fun Allocate(): T = pool.poll() ?: factory()
    open fun Free(obj: T) = pool.offer(obj).unit()
    /**
     * Returns the buffer to the pool even when block throws.
     */
    inline fun <R> AllocateAndFree(block: (buffer: T) -> R): R {
        val buffer = Allocate()
        try {
            return block(buffer)
        } finally {
            Free(buffer)
        }
    }
}
