/*
 * Builds the disk object that matches a channel's concrete type after detection, using the
 * identify result. Each branch uses a different part of the input: the IDE bridge also takes the
 * old device's OS id, AHCI and PCI Express take only the device info, the NVMe branch needs the
 * result to be an NvmeIdStatus, and iSCSI returns the channel's own disk. Any other channel type
 * throws UnsupportedOperationException.
 */
package DalmeTix;

import DalmeTix.AHCI.AHCIChannel;
import DalmeTix.AHCI.AHCIDisk;
import DalmeTix.Enums.ATADeviceLocation;
import DalmeTix.IDEBridge.IDEBridgeChannel;
import DalmeTix.IDEBridge.IDEBridgeDisk;
import DalmeTix.PciExpress.PciExpressChannel;
import DalmeTix.Sas.SasChannel;
import DalmeTix.Thunderbolt.ThunderboltChannel;
import DalmeTix.USB.USBChannel;

import drives.nvme.NvmeChannel;
import drives.nvme.NvmeDisk;
import drives.nvme.NvmeIdStatus;

import iscsi.IScsiChannel;

public class ATADiskHelper {

	public static ATADisk CreateDetectedDisk(ATAChannel channel, ATADeviceLocation location, ATADevice oldDevice, ATAIdentifyStatusWithData result) {

		ATADisk res;
		if (channel instanceof IDEBridgeChannel) {
			res = new IDEBridgeDisk(channel, location, oldDevice.OSDeviceId(), result.DeviceInfo());
		} else if (channel instanceof AHCIChannel) {
			res = new AHCIDisk(channel, result.DeviceInfo());
		} else if (channel instanceof USBChannel) {
			res = ((USBChannel) channel).CreateDisk(result);
        } else if (channel instanceof PciExpressChannel) {
        	res = ((PciExpressChannel) channel).CreateDisk(result.DeviceInfo());
        } else if (channel instanceof SasChannel) {
        	res = ((SasChannel) channel).CreateDisk(result);
        } else if (channel instanceof ThunderboltChannel) {
        	res = ((ThunderboltChannel) channel).CreateDisk(result);
        } else if (channel instanceof NvmeChannel) {
        	// Casts the result to NvmeIdStatus, so an NVMe channel must come with that status type
        	// or a ClassCastException follows.
        	res = new NvmeDisk(((NvmeIdStatus)result).getDrive(), (NvmeChannel) channel);
        } else if (channel instanceof IScsiChannel) {
        	// Ignores result and returns the disk the iSCSI channel already holds.
        	res = ((IScsiChannel) channel).Disk();
        } else {
			throw new UnsupportedOperationException("CreateDetectedDisk is not supported for channel - " + channel.toString());
		}
		
		return res;
	}

}
