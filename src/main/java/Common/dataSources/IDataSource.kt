/*
 * Combines the readable and writable contracts into one data source.
 */
package common.dataSources

interface IDataSource : IReadableDataSource, IWritableDataSource
