/*
 * Data source that writes from a buffer at an offset and can flush.
 */
package common.dataSources

import java.nio.ByteBuffer

interface IWritableDataSource : IClosableDataSource, IDataSourceWithSize {
    fun Write(srcBuffer: ByteBuffer, offset: Long): Int
    fun Flush()
}
