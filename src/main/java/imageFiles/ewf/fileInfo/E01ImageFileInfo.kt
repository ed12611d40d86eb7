/*
 * E01 image settings that can be copied and adapted to a source device. WithSourceSectorSize keeps
 * the case metadata, compression flag and segment size, and takes the sector size from the device.
 */
package imageFiles.ewf.fileInfo

import DalmeTix.ATADevice
import DalmeTix.ATADisk

class E01ImageFileInfo(
        name: String, caseId: String, investigator: String, evidenceNumber: String, notes: String, description: String,
        model: String = "", serial: String = "",
        compressed: Boolean = false, segmentSize: Long = 0, sectorSize: Int = 512, length: Long
) : EWFImageFileInfo(name, caseId, investigator, evidenceNumber, notes, description, model, serial,
        compressed, segmentSize, sectorSize, length
) {
    override fun WithSourceSectorSize(device: ATADevice): E01ImageFileInfo {
        // The model and serial come from the device only when it is an ATADisk and the value is
        // non-null. Otherwise the current Model and Serial are kept.
        val disk: ATADisk? = device as? ATADisk
        val model = disk?.Model() ?: Model
        val serial = disk?.SerialNumber() ?: Serial

        // Length becomes 0, which the base class documents as the value for an unknown disk
        // length.
        return E01ImageFileInfo(Name, CaseId, Investigator, EvidenceNumber, Notes, Description, model, serial,
                Compressed, SegmentSize, device.SectorSize(), 0)
    }
}
