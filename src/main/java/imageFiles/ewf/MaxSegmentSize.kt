/*
 * Models a segment size limit as either a positive Finite value or Unlimited, whose value reads as
 * 0; FromLong picks the case from a raw Long.
 */
package imageFiles.ewf

sealed class MaxSegmentSize {
    class Finite(override val value: Long) : MaxSegmentSize() {
        init {
            // Non-positive limits throw IllegalArgumentException here, while FromLong sends them
            // to Unlimited instead.
            require(value > 0L)
        }
        public inline operator fun div(other: Long): Long = value / other
        public inline operator fun times(other: Long): Long = value * other
        public inline operator fun plus(other: Long): Long = value + other
        public inline operator fun minus(other: Long): Long = value - other
        public inline operator fun compareTo(other: Long): Int = value.compareTo(other)
        /**
         * Equality also accepts a plain Long, so Finite(5).equals(5L) returns true.
         */
        override fun equals(other: Any?) = (other is Finite && value == other.value) || (other is Long && value == other)
        override fun hashCode() = value.hashCode()
    }
    object Unlimited : MaxSegmentSize() { override val value = 0L }

    companion object {
        /**
         * Zero and negative inputs both map to Unlimited; for example, FromLong(-1) yields
         * Unlimited, whose value is 0.
         */
        fun FromLong(value: Long) = when { value > 0L -> Finite(value) else -> Unlimited }
    }

    abstract val value: Long
}
