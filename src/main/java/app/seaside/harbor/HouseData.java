/*
 * Holds one house's settings: a name, two values that HousePart turns into 'sleep' and 'wake'
 * timeline marks, a garland flag and an optional type. The shorter constructors set hasGarland to
 * false and type to null.
 */
package app.seaside.harbor;

public class HouseData {
	public float wakeChance;
	public float sleepChance;
	public String type;
	public String name;
	public boolean hasGarland;

	public HouseData(String name, float wakeChance, float sleepChance) {
		this(name, wakeChance, sleepChance, false);
	}

	public HouseData(String name, float wakeChance, float sleepChance, boolean hasGarland) {
		this(name, wakeChance, sleepChance, hasGarland, null);
	}

	public HouseData(String name, float wakeChance, float sleepChance, boolean hasGarland, String type) {
		this.name = name;
		this.wakeChance = wakeChance;
		this.sleepChance = sleepChance;
		this.hasGarland = hasGarland;
		this.type = type;
	}
}
