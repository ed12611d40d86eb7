/*
 * Exception that carries the IScsiConnectionError explaining why an iSCSI connection failed.
 */
package iscsi

class ISCSIConnetionException(val Error : IScsiConnectionError) : Exception() {
}
