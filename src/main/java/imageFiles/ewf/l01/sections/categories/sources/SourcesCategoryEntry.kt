/*
 * Models one entry of a sources category as a TreeEntry built from a list of type strings, with
 * every property bound through the base class's string or long delegates to a short key.
 */
package imageFiles.ewf.l01.sections.categories.sources

import imageFiles.ewf.l01.sections.categories.TreeCategory
import imageFiles.ewf.l01.sections.categories.TreeEntry

/**
 * The lambda lets the base class create further SourcesCategoryEntry instances from a type list.
 */
class SourcesCategoryEntry(types: List<String>) : TreeEntry<SourcesCategoryEntry>(types, { SourcesCategoryEntry(it) }) {

    override val FirstLineUnknown = "0"

    var Name by string("n")

    var Id by string("id")

    var EvidenceNumber by string("ev")

    var Domain by string("do")

    var Location by string("loc")

    var SerialNumber by string("se")

    var Manufacturer by string("mfr")

    var Model by string("mo")

    var TotalBytes by long("tb")

    // Both offsets are given NOT_SET_OFFSET, -1, as their default, just as the checksums below get
    // TreeCategory's not-set constants.
    var LogicalOffset by long("lo", NOT_SET_OFFSET)

    var PhysicalOffset by long("po", NOT_SET_OFFSET)

    var Md5 by string("ah", TreeCategory.MD5_NOT_SET_CHECKSUM)

    var Sha1 by string("sh", TreeCategory.SHA1_NOT_SET_CHECKSUM)

    var DeviceGUID by string("gu")

    var PrimaryDeviceGUID by string("pgu")

    var AcquisitionDateTime by string("aq")

    var IpAddress by string("ip")

    var Unknown by string("si")

    var MacAddress by string("ma")

    var DriveType by string("dt")

    companion object {
        private const val NOT_SET_OFFSET = -1L
    }
}
