package DalmeTix;

import Common.Result;

/**
 * A disk's S.M.A.R.T. table as sent to the client: per attribute id (0..255) the id itself, the
 * normalized, worst, raw and threshold values, with -1 for ids the disk does not report.
 */
public class SmartTableHolder
{
	private int[] __SmartAttributesId;
	private long[] __SmartNormalizedValues;
	private long[] __SmartWorstValues;
	private long[] __SmartRawValues;
	private long[] __SmartThresholds;

	/**
	 * Reads the attribute and threshold tables of the disk, with SMART switched on for the
	 * reading if it is off. Null when a read fails or the disk reports no attribute.
	 */
	public static SmartTableHolder CreateForDisk(ISmartSupportedDevice device)
	{
		if (device == null)
			throw new IllegalArgumentException("device");

		SmartTableHolder[] holder = new SmartTableHolder[1];

		SmartProccesor.Execute(device, () -> {
			Result data = device.ReadSmartFeatureReadData();
			// Taken before the next read, which may fill the same buffer (a SCSI channel's copy buffer).
			byte[] dataBytes = data.OK() ? data.Bytes() : null;
			Result thresholds = device.ReadSmartFeatureThreshold();

			if (data.OK() && thresholds.OK())
				holder[0] = SmartProccesor.GetSmartTableHolder(dataBytes, thresholds.Bytes());

			return new Result(holder[0] != null);
		});

		return holder[0];
	}

	public int[] SmartAttributesId()
	{
		return __SmartAttributesId;
	}

	public void SetSmartAttributesId(int[] value)
	{
		__SmartAttributesId = value;
	}

	public long[] SmartNormalizedValues()
	{
		return __SmartNormalizedValues;
	}

	public void SetSmartNormalizedValues(long[] value)
	{
		__SmartNormalizedValues = value;
	}

	public long[] SmartWorstValues()
	{
		return __SmartWorstValues;
	}

	public void SetSmartWorstValues(long[] value)
	{
		__SmartWorstValues = value;
	}

	public long[] SmartRawValues()
	{
		return __SmartRawValues;
	}

	public void SetSmartRawValues(long[] value)
	{
		__SmartRawValues = value;
	}

	public long[] SmartThresholds()
	{
		return __SmartThresholds;
	}

	public void SetSmartThresholds(long[] value)
	{
		__SmartThresholds = value;
	}
}
