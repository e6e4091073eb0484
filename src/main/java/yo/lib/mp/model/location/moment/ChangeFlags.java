/*
 * Holds public flags that mark which parts of a location moment changed (all, weather, moment,
 * astro, day), plus a temperatureRange options slot; toString prints the five flags one per line
 * and leaves out temperatureRange.
 */
package yo.lib.mp.model.location.moment;

import kotlin.jvm.internal.Intrinsics;

import yo.lib.mp.model.location.LocationLoadOptions;

public final class ChangeFlags {
	public boolean all;
	public boolean astro;
	public boolean day;
	public boolean moment;
	public LocationLoadOptions temperatureRange;
	public boolean weather;

	@Override
	public String toString()
	{
		String result = "all=" + this.all + "\nweather=" + this.weather + "\nmoment=" + this.moment + "\nastro=" + this.astro + "\nday=" + this.day;
		Intrinsics.checkNotNullExpressionValue(result, "result.toString()");
		return result;
	}
}
