package imageFiles.ewf.fileInfo

import DalmeTix.ATADevice

/** Info about ewf image file
 *  @param Model model name of disk (only for E01 images)
 *  @param Serial serial number of disk (only for E01 images)
 *  @param Length length of physical disk if unknown (e.g. not mounted via raw device) should be set as 0
 */
abstract class EWFImageFileInfo(
        @Transient val Name: String,
        val CaseId: String,
        val Investigator: String,
        val EvidenceNumber: String,
        var Notes: String,

        val Description: String,

        var Model: String = "",
        var Serial: String = "",

        val Compressed: Boolean = false,
        val SegmentSize: Long = 0,
        val SectorSize: Int = 512,
        val Length: Long
) {
    /**
     * Returns a copy that takes its sector size from the device, with Length reset to 0.
     */
    abstract fun WithSourceSectorSize(device: ATADevice): EWFImageFileInfo
}
