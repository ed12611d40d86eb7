package Common;

import java.util.ArrayList;
import java.util.List;

/**
 * One entry of smartAttributes.json: the name a S.M.A.R.T. attribute id has on the drives whose
 * model matches one of the regular expressions of its device info. Read with Gson, so the field
 * names are the JSON keys: {"id": 183, "name": "Runtime_Bad_Block", "deviceInfo": {"models":
 * ["WDC WD100.*"]}}.
 */
public class SmartAttributeInfo
{
	/**
	 * The drives an entry applies to.
	 */
	public static class DeviceInfo
	{
		private List<String> models = new ArrayList<>();

		public List<String> getModels()
		{
			return models == null ? new ArrayList<>() : models;
		}
	}

	private int id;
	private String name;
	private DeviceInfo deviceInfo = new DeviceInfo();

	public int getId()
	{
		return id;
	}

	public String getName()
	{
		return name == null ? "" : name;
	}

	public DeviceInfo getDeviceInfo()
	{
		return deviceInfo == null ? new DeviceInfo() : deviceInfo;
	}
}
