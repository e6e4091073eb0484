/*
 * Renders a map as one "key: value" line per entry, in the map's iteration order; {a=1} gives "a:
 * 1\n" and an empty map gives "".
 */
package rs.lib.mp;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public final class MapFormatter {
	public static final String format(Map<String, String> ob) {
		String result = "";
		Set entries = ob.entrySet();
		Iterator iterator = entries.iterator();
		while (iterator.hasNext()) {
			Map.Entry item = (Map.Entry)iterator.next();
			String key = (String)item.getKey();
			result = result + key + ": " + (String)item.getValue() + "\n";
		}
		return result;
	}
}
