/*
 * Writable data source that also accepts pairs of digest type and string.
 */
package common.dataSources

import common.DigestType

interface IWritableDataSourceHashSaver : IWritableDataSource {
    fun SetHashes(hashes: List<Pair<DigestType, String>>)
}
