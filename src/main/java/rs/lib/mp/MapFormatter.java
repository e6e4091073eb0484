package rs.lib.mp;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public final class MapFormatter {
	/**
	 * Prints one "key: value" line per entry, in the map's iteration order; an empty map gives "".
	 */
	public static final String format(Map<String, String> ob) {
		String result = "";
		Set entries = ob.entrySet();
		Iterator for_iterator = entries.iterator();
		while (for_iterator.hasNext()) {
			Map.Entry item = (Map.Entry)for_iterator.next();
			String controlVar = (String)item.getKey();
			result = result + controlVar + ": " + (String)item.getValue() + "\n";
		}
		return result;
	}
}
