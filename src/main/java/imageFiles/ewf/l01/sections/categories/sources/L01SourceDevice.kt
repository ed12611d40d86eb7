/*
 * Describes a source device, either an image file or a physical disk, by name, location and total
 * size, and turns it into a SourcesCategoryEntry. CreateSourcesCategoryEntry sets the shared
 * fields, evidence number and acquisition time, then calls the subclass hook
 * FillSourcesCategoryEntry to add subclass-specific fields. Disk adds model and serial, and
 * ImageFile adds nothing.
 */
package imageFiles.ewf.l01.sections.categories.sources

import DalmeTix.ATADisk

/**
 * The private constructor allows only the nested ImageFile and Disk to extend this class.
 */
abstract class L01SourceDevice private constructor(
    val Name : String,
    val Location : String,
    val SizeInBytes : Long
){
    companion object {

        /**
         * Builds a Disk whose name is the drive string, whose location is the disk's information
         * id, and whose size is sector count times sector size, for example 1,000,000 sectors of
         * 512 bytes giving 512,000,000.
         */
        private fun Create(drive : String, disk: ATADisk) : L01SourceDevice = Disk(
            disk.Model(),
            disk.SerialNumber(),
            drive,
            disk.GetInformationId(),
            disk.SectorCount() * disk.SectorSize()
        )

    }

    class ImageFile
        : L01SourceDevice {

        constructor(
            name: String,
            location: String,
            sizeInBytes: Long
        ) : super(
            name, location, sizeInBytes
        )

        override fun FillSourcesCategoryEntry(entry: SourcesCategoryEntry) { }

    }

    class Disk
        : L01SourceDevice {

        val Model: String
        val Serial: String

        constructor(
            model: String,
            serial: String,
            name: String,
            location: String,
            sizeInBytes: Long
        ) : super(
            name, location, sizeInBytes
        ) {
            this.Model = model
            this.Serial = serial
        }

        override fun FillSourcesCategoryEntry(entry: SourcesCategoryEntry) {
            entry.Model        = Model
            entry.SerialNumber = Serial
        }

    }

    protected abstract fun FillSourcesCategoryEntry(entry : SourcesCategoryEntry)

    fun CreateSourcesCategoryEntry(
        evidenceNumber : String,
        acquisitionDateTime : String,
        types: List<String>
    ) =
        SourcesCategoryEntry(types).also {
            it.Name             = Name
            it.Location         = Location
            it.TotalBytes       = SizeInBytes
            it.EvidenceNumber   = evidenceNumber
            it.AcquisitionDateTime = acquisitionDateTime
            // Runs last, so a subclass could overwrite any field set above.
            FillSourcesCategoryEntry(it)
        }


}
