/*
 * Opens or creates the data source for one segment file by index, building its name from the EWF
 * type's GenerateExtension. Create uses that name exactly as given. Open tries every upper- and
 * lower-case spelling of it until one opens, so a set of segment files is found whatever case its
 * extensions use. For L01, both paths wrap the result in CachedFileSource. close passes through to
 * the underlying factory, which this class holds for its whole life.
 */
package imageFiles.ewf.segment

import common.GetFileName
import common.dataSources.CachedFileSource
import common.dataSources.IDataSource
import common.dataSources.IDataSourceFactory

import imageFiles.ewf.enums.EWFType

import java.io.FileNotFoundException
import java.nio.file.AccessDeniedException
import java.nio.file.NoSuchFileException

class EWFSegmentDataSourceFactory(
    private val __DataSourceFactory : IDataSourceFactory,
    private val __Type : EWFType) : AutoCloseable
{
    // Used when writing: the name is taken exactly as GenerateExtension returns it, with no case
    // variants.
    fun Create(index : Int) : IDataSource
    {
        val filenamePattern = __Type.GenerateExtension(index)
        return if (__Type == EWFType.L01)
            CachedFileSource(__DataSourceFactory.Create(filenamePattern)) else
            __DataSourceFactory.Create(filenamePattern)
    }

    override fun close()
    {
        __DataSourceFactory.close()
    }

    // Every combination of upper and lower case characters of str
    private fun UpperLowerCasePermutations(str : String) : Set<String>
    {
        // Base case of the recursion. A character without case yields two equal strings, which the
        // set collapses to one. Input must have at least one character, since first() is called on
        // longer strings.
        if (str.length == 1)
            return setOf(str.uppercase(), str.lowercase())

        val firstChar = str.first()
        val rest = str.substring(1)
        // The rest's variants are computed twice, once for each case of the first character. For
        // "E01" this gives {"E01", "e01"}, with upper-case variants first because set union keeps
        // insertion order.
        return UpperLowerCasePermutations(rest)
            .map { subPermutation -> firstChar.uppercaseChar().toString() + subPermutation }
            .toSet() +
                UpperLowerCasePermutations(rest)
                    .map { subPermutation -> firstChar.lowercaseChar().toString() + subPermutation }
                    .toSet()
    }

    fun Open(index : Int) : IDataSource
    {
        val segmentExtensions = UpperLowerCasePermutations(__Type.GenerateExtension(index))
        var segmentExistingFileNotFound = ""

        // Variants are tried in set order, and the first one that opens is returned.
        for (segmentExtension in segmentExtensions)
        {
            try
            {
                return if (__Type == EWFType.L01)
                    CachedFileSource(__DataSourceFactory.Open(segmentExtension)) else
                    __DataSourceFactory.Open(segmentExtension)
            }
            catch (exception : NoSuchFileException)
            {
                // Only the name from the most recent missing variant is kept; it becomes the
                // message if no variant opens.
                segmentExistingFileNotFound = exception.file.GetFileName()
                continue
            }
            catch (exception : FileNotFoundException)
            {
                segmentExistingFileNotFound = exception.message!!.GetFileName()
                continue
            }
            catch (exception : AccessDeniedException)
            {
                // Access errors propagate unchanged instead of moving on to the next spelling.
                throw exception
            }
            catch (exception : Throwable)
            {
                // Any other failure stops the search and is wrapped in a plain Exception.
                throw Exception(exception)
            }
        }

        // Reached only when every variant was missing. Callers such as ReadSegments receive this
        // as a generic Exception.
        throw Exception(segmentExistingFileNotFound)
    }
}
