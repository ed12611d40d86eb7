/*
 * Marks a resource that can be closed and can report whether it is closed.
 */
package common.dataSources

interface IClosableDataSource : AutoCloseable {
    val IsClosed: Boolean
}
