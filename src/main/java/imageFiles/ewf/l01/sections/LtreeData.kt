package imageFiles.ewf.l01.sections

import common.AtolaCharset
import imageFiles.ewf.l01.sections.categories.ICategory
import imageFiles.ewf.l01.sections.categories.fileEntries.FilesCategory
import imageFiles.ewf.l01.sections.categories.permissions.PermissionsCategory
import imageFiles.ewf.l01.sections.categories.records.RecordsCategory
import imageFiles.ewf.l01.sections.categories.sources.SourcesCategory
import imageFiles.ewf.l01.sections.categories.subjects.SubjectsCategory
import kotlin.sequences.SequenceScope
import kotlin.sequences.sequence

/**
 * Представляет блок данных ltree.
 * Содержит:
 * - records - записи учета
 * - permissions - права на доступ к записи
 * - sources - информация об источниках (носителях)
 * - subjects - информация об объекте(владельце/пользователе)
 * - fileEntries - информация по файлам в иерархии
 */
class LtreeData{
    companion object{
        val CHARSET = AtolaCharset.UTF16LE
        /**
         * Парсит секцию ltree
         */
        fun ParseLtreeData(lines: Sequence<String>): LtreeData{

            // The first line holds the category count. On an empty sequence first() throws
            // NoSuchElementException, and a non-numeric line makes toInt() throw
            // NumberFormatException.
            val categoriesCount: Int = lines.first().toInt()

            // Категории парсятся по ключевому слову
            val records = ICategory.Parse(lines, "rec", throws = false, ::RecordsCategory)

            val permissions = ICategory.Parse(lines, "perm", throws = true, ::PermissionsCategory)

            val sources = ICategory.Parse(lines, "srce", throws = true, ::SourcesCategory)

            val subjects = ICategory.Parse(lines, "sub", throws = true, ::SubjectsCategory)

            // Ленивая загрузка файловой иерархии
            val files = lazy{
                // This runs only on the first read of fileEntries, so lines must still be readable
                // at that point, not just while ParseLtreeData runs.
                ICategory.Parse(lines, "entry", true, ::FilesCategory)
            }

            return LtreeData(
                categoriesCount,
                records, permissions, sources, subjects, files
            )
        }
    }

    constructor(categoriesCount: Int,
                records: RecordsCategory,
                permissions: PermissionsCategory,
                sources: SourcesCategory,
                subjects: SubjectsCategory,
                fileEntries: Lazy<FilesCategory>) {
        this.categoriesCount = categoriesCount
        this.records = records
        this.permissions = permissions
        this.sources = sources
        this.subjects = subjects
        this.fileEntriesLazy = fileEntries
    }

    /**
     * Отдает информацию по файлам в иерархии
     */
    val fileEntries: FilesCategory
    get(){
        // Kotlin's default lazy is synchronized, so the entry parse runs once, even with
        // concurrent first reads.
        return this.fileEntriesLazy.value
    }

    /**
     * Количество категорий
     */
    val categoriesCount: Int

    /**
     * Информация по записям учета
     */
    val records: RecordsCategory

    /**
     * Разрешения на доступ к записи
     */
    val permissions: PermissionsCategory

    /**
     * Ссылка на объект носителя
     */
    val sources: SourcesCategory

    /**
     * Объект владельца/пользователя
     */
    val subjects: SubjectsCategory

    /**
     * Лениво загружаемая информация по файлам
     */
    private val fileEntriesLazy: Lazy<FilesCategory>

    constructor(){
        // Matches the five categories this object always holds.
        categoriesCount = 5

        records = RecordsCategory()
        permissions = PermissionsCategory()
        sources = SourcesCategory()
        subjects = SubjectsCategory()
        fileEntriesLazy = lazy{
            FilesCategory()
        }
    }

    /**
     * Генерация выходной структуры
     * Порядок категорий соответствует парсингу
     */
    fun Serialize(): Sequence<String> = sequence {
        // Same category order as ParseLtreeData. Each category, including the last, is followed by
        // an empty line. Reading fileEntries here forces the lazy entry parse.
        yield(categoriesCount.toString())
        yieldAll(records.Serialize())
        yieldLine()
        yieldAll(permissions.Serialize())
        yieldLine()
        yieldAll(sources.Serialize())
        yieldLine()
        yieldAll(subjects.Serialize())
        yieldLine()
        yieldAll(fileEntries.Serialize())
        yieldLine()
    }

    private suspend fun SequenceScope<String>.yieldLine(){
        yield("")
    }
}
