/*
 * An immutable record of a SCSI device's identity strings, capacity, sector sizes, raw inquiry
 * bytes and capability flags, filled in once through the constructor and read through plain
 * getters.
 */
package DalmeTix.SCSI;

import com.google.common.base.Preconditions;

public class 	SCSIDeviceInfo 
{
	private		final		String															__Model;
	private		final		String															__Serial;
	private		final		String															__FirmwareRevision;
	private		final		long															__SectorsCount;
	private		final		int																__PhysicalSectorSize;
	private		final		int																__SectorSize;
	private		final		byte[]															__InquiryData;
	private		final		boolean															__IsLba48Supported;
	private		final		boolean															__IsNvmeToUsbAdapter;
	private		final		boolean															__IsSSD;

	
	public	SCSIDeviceInfo(String model, String serial, String firmware, long sectorsCount, int sectorSize, int physicalSectorSize, byte[] inquiryData, boolean isLba48Supported, boolean isNvmeToUsbAdapter, boolean isSSD)
	{
		// The three strings and the inquiry array must not be null, or checkNotNull throws
		// NullPointerException; the numeric values and flags are stored without any checks.
		__Model					= Preconditions.checkNotNull(model);
		__Serial				= Preconditions.checkNotNull(serial);
		__FirmwareRevision		= Preconditions.checkNotNull(firmware);
		__SectorsCount			= sectorsCount;
		// The logical and physical sizes are kept apart, since one physical sector may hold
		// several logical ones.
		__SectorSize			= sectorSize;
		__PhysicalSectorSize	= physicalSectorSize;
		// The array is stored as passed in and InquiryData() returns that same reference, so
		// changes made by the caller or a reader show through this object.
		__InquiryData			= Preconditions.checkNotNull(inquiryData);
		__IsLba48Supported		= isLba48Supported;
		__IsNvmeToUsbAdapter	= isNvmeToUsbAdapter;
		__IsSSD					= isSSD;
	}

	
	
	public		String			Model()						{ return __Model; }
	public		String			Serial()					{ return __Serial; }
	public		String			FirmwareRevision() 			{ return __FirmwareRevision; }
	public		long			SectorsCount()				{ return __SectorsCount; }
	public		int				SectorSize() 				{ return __SectorSize; }
	public		int				PhysicalSectorSize() 		{ return __PhysicalSectorSize; }
	public		byte[]			InquiryData() 				{ return __InquiryData; }
	public		boolean			IsLba48Supported() 			{ return __IsLba48Supported; }
	public		boolean			IsNvmeToUsbAdapter() 		{ return __IsNvmeToUsbAdapter; }
	public		boolean			IsSSD() 					{ return __IsSSD; }
}
