package Common;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Reads the S.M.A.R.T. attribute names of smartAttributes.json, a JSON array of
 * SmartAttributeInfo entries, grouped by attribute id in file order. A missing stream or an
 * unreadable file gives no names.
 */
public class SmartJsonReader
{
	private final InputStream __Stream;

	/**
	 * The stream may be null when the resource is absent.
	 */
	public SmartJsonReader(InputStream stream)
	{
		__Stream = stream;
	}

	public HashMap<Integer, List<SmartAttributeInfo>> GetSmartData()
	{
		HashMap<Integer, List<SmartAttributeInfo>> result = new HashMap<>();

		if (__Stream == null)
			return result;

		try
		{
			Reader reader = new InputStreamReader(__Stream, StandardCharsets.UTF_8);
			List<SmartAttributeInfo> entries = new Gson().fromJson(reader, new TypeToken<List<SmartAttributeInfo>>() { }.getType());

			if (entries == null)
				return result;

			for (SmartAttributeInfo entry : entries)
			{
				if (entry != null)
					result.computeIfAbsent(entry.getId(), id -> new ArrayList<>()).add(entry);
			}
		}
		catch (JsonParseException ex)
		{
			AtolaLogger.WriteError(ex);
		}

		return result;
	}

	public void Close()
	{
		if (__Stream == null)
			return;

		try
		{
			__Stream.close();
		}
		catch (IOException ex)
		{
			AtolaLogger.WriteWarning(ex);
		}
	}
}
