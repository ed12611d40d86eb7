/*
 * Lists drive port kinds and answers per kind which operations it supports, some answers for EXT
 * and USB depending on flags the caller passes.
 */
package ralmeLor.common

enum class PortType {
    SATA,
    USB,
    IDE,
    EXT;

    /**
     * USB always gets false here, while EXT defers to the flag.
     */
    fun ReadSmartAvailable(isNvmeOrSasPort: Boolean): Boolean = when (this) {
        SATA, IDE -> true
        EXT -> isNvmeOrSasPort
        else -> false
    }

    fun HasPowerManagement(isSasPort: Boolean): Boolean = when (this) {
        SATA, IDE -> true
        else -> isSasPort
    }

    fun CanDisableReadLookAhead(): Boolean = when (this) {
        SATA, IDE -> true
        else -> false
    }
}
