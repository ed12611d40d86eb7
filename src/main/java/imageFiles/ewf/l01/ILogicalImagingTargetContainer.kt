/*
 * Directory of a logical image that creates or opens child directories and files by path, with
 * files handed out as writable data sources, and removes a child entry.
 */
package imageFiles.ewf.l01

import common.dataSources.IWritableDataSourceHashSaver
import common.fileSystems.IEntryInfo

interface ILogicalImagingTargetContainer : AutoCloseable {
    fun CreateDirectory(path: String, entryInfo: IEntryInfo): ILogicalImagingTargetContainer

    fun OpenDirectory(path: String): ILogicalImagingTargetContainer

    fun CreateFile(path: String, entryInfo: IEntryInfo): IWritableDataSourceHashSaver

    fun OpenFile(path: String): IWritableDataSourceHashSaver

    fun RemoveChild(entry: IWritableDataSourceHashSaver)
}
