package DalmeTix;

import Common.Result;

/**
 * A device whose S.M.A.R.T. data can be read. The Read methods return the 512-byte data as a
 * bytes result.
 */
public interface ISmartSupportedDevice
{
	boolean SmartSupported();

	Result SwitchSmart(boolean switchSmart);

	Result ReadSmartFeatureReadData();

	Result ReadSmartFeatureThreshold();

	/**
	 * The SCT temperature history table.
	 */
	Result ReadSmartTemperatureHistory();
}
