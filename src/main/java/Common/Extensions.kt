/*
 * Adds a shorthand that reads a Guava Stopwatch in whole milliseconds.
 */
package common

import com.google.common.base.Stopwatch
import java.util.concurrent.TimeUnit

fun Stopwatch.ElapsedMS(): Long =
        elapsed(TimeUnit.MILLISECONDS)
