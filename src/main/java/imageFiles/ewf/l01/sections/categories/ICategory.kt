/*
 * Finds a category block in a sequence of lines and builds it. Lines are skipped up to the one
 * equal to the id, then an optional tab-separated count line and a tab-separated types line are
 * read. The created category's Initialize consumes the remaining lines from the same iterator.
 */
package imageFiles.ewf.l01.sections.categories

import imageFiles.ewf.exceptions.internal.EWFIllegalStateException
import imageFiles.ewf.l01.exceptions.L01Exception

interface ICategory : IStringSequenceSerializable {
    companion object {
        fun <T> Parse(
            lines: Sequence<String>,
            categoryId: String,
            throws: Boolean,
            create: (List<String> /*types*/) -> T,
        ): T  where T : ICategory {
            val it = lines.dropWhile { it != categoryId }.iterator()
            if (it.hasNext().not()) {
                throw EWFIllegalStateException("${this::class.simpleName} was not found")
            }

            it.next()
            // With throws set, a line such as "2\tx" yields count 2 and the stored text x; fewer
            // than two tab-separated parts or a non-numeric count throws.
            val countLine = when {
                throws -> ParseCount(it)
                else           -> null
            }

            val types = ParseTypes(it)
            val result = create(types)
            // The count is checked only for tree categories, and other results ignore it.
            if (countLine != null && result is TreeCategory<*, *>) {
                val (count, unknown) = countLine
                result.Unknown = unknown
                result.Initialize(it)
                if (count != result.entriesCount) {
                    throw L01Exception("Entries count mismatch: expected $count, actual: ${result.entriesCount}")
                }
            } else {
                result.Initialize(it)
            }
            return result
        }

        private fun ParseCount(lines: Iterator<String>): Pair<Int, String> {
            val line = lines.next()
            val (count, unknown) = line.split('\t')
            return count.toInt() to unknown
        }

        private fun ParseTypes(lines: Iterator<String>): List<String> {
            val line = lines.next()
            return line.split('\t')
        }
    }

    val CategoryId: String
    fun Initialize(lines: Iterator<String>)
}
