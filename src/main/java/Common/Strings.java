package Common;

import common.ResourceOverlord;
import common.Resources;

import com.google.common.base.Preconditions;

import java.util.IllegalFormatException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Texts shown to the user, looked up by key. Keys come from the Strings bundle
 * (src/main/resources/Strings.properties) in the language chosen through ResourceOverlord, unless
 * the host has sent its own text for the key with Add.
 */
public final class Strings
{
	private static final String BUNDLE_NAME = "Strings";

	private static final Resources __Resources = new Resources(BUNDLE_NAME, Strings.class.getClassLoader(), "en");

	/**
	 * Texts sent by the host. They take the place of bundle texts with the same key.
	 */
	private static final Map<String, String> __HostStrings = new ConcurrentHashMap<>();

	private Strings()
	{
	}

	/**
	 * Returns the text for key, filled with parameters by String.format when there are any. A
	 * missing key, or a format that does not fit the parameters, gives the key itself.
	 */
	public static String Get(String key, Object... parameters)
	{
		Preconditions.checkArgument(key != null, "key");
		if (parameters == null)
		{
			parameters = new Object[0];
		}

		String hostString = __HostStrings.get(key.trim());
		if (hostString == null)
		{
			return ResourceOverlord.INSTANCE.GetString(__Resources, key, parameters);
		}

		if (parameters.length == 0)
		{
			return hostString;
		}

		try
		{
			return String.format(hostString, parameters);
		}
		catch (IllegalFormatException ex)
		{
			AtolaLogger.Write("Wrong format on string: " + key);
			AtolaLogger.Write(ex);
			return key;
		}
	}

	/**
	 * Stores texts sent by the host, keys[i] with values[i]; a key sent again gets the newer text.
	 * Both arrays must have the same length.
	 */
	public static void Add(String[] keys, String[] values)
	{
		Preconditions.checkArgument(keys != null, "keys");
		Preconditions.checkArgument(values != null, "values");
		Preconditions.checkArgument(keys.length == values.length, "keys.length != values.length");

		for (int i = 0; i < keys.length; i++)
		{
			// Null entries cannot be stored in the map and are skipped.
			if (keys[i] != null && values[i] != null)
			{
				__HostStrings.put(keys[i].trim(), values[i]);
			}
		}
	}
}
