/*
 * Data source that reads into a buffer from a given offset.
 */
package common.dataSources

import java.nio.ByteBuffer

interface IReadableDataSource : IClosableDataSource, IDataSourceWithSize {
    fun Read(dstBuffer: ByteBuffer, offset: Long): Int
}
