package mellano.epi.util;

import java.util.Calendar;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Map related utility methods.
 */
public class MapUtil 
{
	private MapUtil() 
	{}
	
	/**
	 * Returns a map as a nicely formatted string.
	 * The entries will be sorted by key, if the map is not a SortedMap
	 * already.
	 * @param map The map to convert to a string
	 * @param autoWrap Put each entry on a newline
	 * @return The string representing the map.
	 */
	public static String toString(Map map, boolean autoWrap)
	{
		if (!(map instanceof SortedMap))
		{
			// The TreeMap copy sorts by natural key order. Keys must be mutually comparable; mixed
			// types or a null key throw.
			map = new TreeMap(map);
		}
		StringBuffer buf = new StringBuffer();
		buf.append("{");
		boolean firstTime = true ;
		
		for (Iterator itr = map.entrySet().iterator(); itr.hasNext();)
		{
			Map.Entry entry = (Map.Entry) itr.next();

			if (!firstTime)
			{
				buf.append(", ");
				if (autoWrap)
				{
					// The comma comes before the newline, giving "{a=1, \nb=2}".
					buf.append("\n");
				}
			}
			buf.append(String.valueOf(entry.getKey()));
			buf.append("=");
			
			Object value = entry.getValue();
			if (value instanceof Calendar)
				value = ((Calendar) value).getTime();
			
			buf.append(String.valueOf(value));
			firstTime = false;
		}
		buf.append("}");
		return buf.toString();
	}

}
