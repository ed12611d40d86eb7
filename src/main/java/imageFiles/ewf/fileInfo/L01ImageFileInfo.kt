/*
 * L01 image settings. The model and serial always passed to the base class are empty strings, and
 * the Digests choice is held beside the shared fields.
 */
package imageFiles.ewf.fileInfo

import DalmeTix.ATADevice

class L01ImageFileInfo(
        name: String, caseId: String, investigator: String, evidenceNumber: String, notes: String, description: String,
        compressed: Boolean = false, segmentSize: Long = 0, sectorSize: Int = 512, length: Long,
        val Digests: L01HashingDigestType = L01HashingDigestType.Md5Sha1
) : EWFImageFileInfo(name, caseId, investigator, evidenceNumber, notes, description, "", "",
        compressed, segmentSize, sectorSize, length) {
    override fun WithSourceSectorSize(device: ATADevice): L01ImageFileInfo {
        // The copy takes the device's sector size, resets Length to 0 and carries Digests over.
        // Unlike the E01 version, it reads nothing else from the device.
        return L01ImageFileInfo(Name, CaseId, Investigator, EvidenceNumber, Notes, Description,
                Compressed, SegmentSize, device.SectorSize(), 0, Digests
        )
    }
}
