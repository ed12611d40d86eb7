/*
 * Named flags for file entries, where each Value is a single power of two.
 */
package imageFiles.ewf.l01.sections.categories.fileEntries

enum class FilesEntryFlag(val Value: Int) {
    Archive(8),
    File(4_194_304),
    Unknown1(16_777_216),
    Unknown2(33_554_432),
    Sparse(67_108_864);
    /**
     * Gives the decimal Value, so string templates write the number instead of the constant's
     * name.
     */
    override fun toString() = Value.toString()
}
