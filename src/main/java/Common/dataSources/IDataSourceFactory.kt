/*
 * Opens or creates data sources by extension; both calls may throw IOException.
 */
package common.dataSources

import java.io.IOException

interface IDataSourceFactory : AutoCloseable {
    @Throws(IOException::class)
    fun Open(extension: String): IDataSource

    @Throws(IOException::class)
    fun Create(extension: String): IDataSource
}
