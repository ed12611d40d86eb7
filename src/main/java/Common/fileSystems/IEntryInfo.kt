/*
 * Read-only contract for an entry's directory flag and three timestamps.
 */
package common.fileSystems

interface IEntryInfo {
    val IsDirectory: Boolean
    val AccessDateTime: Long
    val CreateDateTime: Long
    val ModifyDateTime: Long
}
