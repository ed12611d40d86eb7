/*
 * Maps one tab-separated value line onto the category's type names, and writes it back as id,
 * header and value lines.
 */
package imageFiles.ewf.l01.sections.categories.records

import imageFiles.ewf.l01.sections.categories.ICategory
import imageFiles.ewf.l01.sections.categories.MapBackedObject

class RecordsCategory(types: List<String> = TYPES) : MapBackedObject(types), ICategory {
    override val CategoryId = ID

    var TotalBytes by long("tb", 0L)
    var cl by string()
    var n by string()
    var fp by string()
    var pg by string()
    var lg by string()
    var ig by string()

    override fun Initialize(lines: Iterator<String>) {
        // Zip pairs values with types by position and stops at the shorter list, so with 11 types
        // and 3 values only tb, cl and n get entries.
        val data = lines.next().split('\t')
        __Data.putAll( __Types.zip(data) )
    }

    // Emits the category id, a tab-separated header of types, then the matching values (missing ones empty)
    override fun Serialize() = sequence {
        yield(CategoryId)
        yield(__Types.joinToString("\t"))
        yield(__Types.joinToString("\t") { __Data[it] ?: "" })
    }

    companion object {
        const val ID = "rec"

        /**
         * This order sets both how Initialize pairs values with types and the column order
         * Serialize writes.
         */
        val TYPES = listOf("tb", "cl", "n", "fp", "pg", "lg", "ig", "cd", "wd", "md", "ad")
    }
}
