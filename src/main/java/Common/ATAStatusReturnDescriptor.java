package Common;

/**
 * Reads the ATA registers that an ATA PASS-THROUGH command returns in its SCSI sense data
 * (SAT ATA Status Return descriptor, code 0x09). Only the LBA is exposed.
 */
public class ATAStatusReturnDescriptor
{
	private static final int DESCRIPTOR_FORMAT_CURRENT = 0x72;
	private static final int DESCRIPTOR_FORMAT_DEFERRED = 0x73;
	private static final int FIXED_FORMAT_CURRENT = 0x70;
	private static final int FIXED_FORMAT_DEFERRED = 0x71;
	private static final int ATA_STATUS_RETURN_CODE = 0x09;
	private static final int ATA_STATUS_RETURN_LENGTH = 14;
	private static final int FIRST_DESCRIPTOR_OFFSET = 8;

	private final long __LBA;

	/**
	 * A null, empty or all-zero sense buffer, or one without the descriptor, gives LBA 0.
	 */
	public ATAStatusReturnDescriptor(byte[] senseBuffer)
	{
		__LBA = ParseLBA(senseBuffer);
	}

	/**
	 * LBA registers as returned by the device: 48 bits for extended commands, 28 otherwise.
	 * For example, a passing SMART RETURN STATUS gives mid 0x4F and high 0xC2, read as 0xC24F00.
	 */
	public long LBA()
	{
		return __LBA;
	}

	private static long ParseLBA(byte[] sense)
	{
		if (sense == null || sense.length == 0)
			return 0;

		int responseCode = sense[0] & 0x7F;

		if (responseCode == DESCRIPTOR_FORMAT_CURRENT || responseCode == DESCRIPTOR_FORMAT_DEFERRED)
			return ParseDescriptorFormat(sense);

		if (responseCode == FIXED_FORMAT_CURRENT || responseCode == FIXED_FORMAT_DEFERRED)
			return ParseFixedFormat(sense);

		return 0;
	}

	/**
	 * Walks the descriptor list, which starts at byte 8 and is "additional sense length" (byte 7)
	 * bytes long, looking for the ATA Status Return descriptor. Its LBA bytes are interleaved:
	 * 7 = bits 7..0, 9 = 15..8, 11 = 23..16 and, when EXTEND (byte 2 bit 0) is set,
	 * 6 = 31..24, 8 = 39..32, 10 = 47..40.
	 */
	private static long ParseDescriptorFormat(byte[] sense)
	{
		if (sense.length <= FIRST_DESCRIPTOR_OFFSET)
			return 0;

		int end = Math.min(sense.length, FIRST_DESCRIPTOR_OFFSET + (sense[7] & 0xFF));
		int offset = FIRST_DESCRIPTOR_OFFSET;

		while (offset + 1 < end)
		{
			int code = sense[offset] & 0xFF;
			int length = (sense[offset + 1] & 0xFF) + 2;

			if (code == ATA_STATUS_RETURN_CODE)
			{
				if (offset + ATA_STATUS_RETURN_LENGTH > sense.length)
					return 0;

				boolean extend = (sense[offset + 2] & 0x01) != 0;
				long lba = (sense[offset + 7] & 0xFFL)
						| ((sense[offset + 9] & 0xFFL) << 8)
						| ((sense[offset + 11] & 0xFFL) << 16);

				if (extend)
				{
					lba |= ((sense[offset + 6] & 0xFFL) << 24)
						| ((sense[offset + 8] & 0xFFL) << 32)
						| ((sense[offset + 10] & 0xFFL) << 40);
				}
				else
				{
					// 28-bit commands return LBA bits 27..24 in the low nibble of the device
					// register (byte 12).
					lba |= (sense[offset + 12] & 0x0FL) << 24;
				}
				return lba;
			}

			offset += length;
		}

		return 0;
	}

	/**
	 * Fixed format keeps only the low 24 LBA bits, in the command-specific bytes 9..11.
	 */
	private static long ParseFixedFormat(byte[] sense)
	{
		if (sense.length < 12)
			return 0;

		return (sense[9] & 0xFFL)
			| ((sense[10] & 0xFFL) << 8)
			| ((sense[11] & 0xFFL) << 16);
	}
}
