/*
 * Immutable value holding one entry's directory flag and three timestamps, exposed through the
 * read-only IEntryInfo properties.
 */
package common.fileSystems

class EntryInfo(IsDirectory: Boolean, AccessDateTime: Long, CreateDateTime: Long, ModifyDateTime: Long) : IEntryInfo {
    override val IsDirectory: Boolean = IsDirectory
    override val AccessDateTime: Long = AccessDateTime
    override val CreateDateTime: Long = CreateDateTime
    override val ModifyDateTime: Long = ModifyDateTime
}
