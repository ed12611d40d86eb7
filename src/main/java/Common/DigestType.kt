/*
 * Lists digest algorithms with their hex string length and raw byte size, and offers
 * case-insensitive lookup by name and a sorted, comma-joined listing.
 */
package common

import java.util.Locale

enum class DigestType(val StringChecksumLength: Int, val ByteArrayChecksumSize: Int) {
    MD5(32, 16),
    SHA1(40, 20),
    SHA256(64, 32),
    SHA512(128, 64);

    companion object {
        /**
         * Matches on the constant name ignoring case and throws NoSuchElementException when
         * nothing matches.
         */
        fun FromString(s: String): DigestType =
                values().first { it.toString().toLowerCase(Locale.ROOT) == s.toLowerCase(Locale.ROOT) }

        fun CollectionToString(set: Collection<DigestType>): String {
            val sb = StringBuilder()

            // Sorting follows declaration order, so the text is the same whatever order the input
            // has.
            set.sorted().forEach {
                if (sb.isNotEmpty()) {
                    sb.append(", ")
                }

                sb.append(it.name)
            }

            return sb.toString()
        }
    }
}
