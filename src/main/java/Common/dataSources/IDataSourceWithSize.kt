/*
 * Closable resource that can report its size as a Long.
 */
package common.dataSources

interface IDataSourceWithSize : AutoCloseable {
    fun Size(): Long
}
