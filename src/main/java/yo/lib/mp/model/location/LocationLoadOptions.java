/*
 * Carries the flags and weather options of a location load. toString prints each field on its own
 * line as name=value, and a null weather prints as 'null'.
 */
package yo.lib.mp.model.location;

import yo.lib.mp.model.location.weather.WeatherOptions;

public final class LocationLoadOptions {
    public boolean all;
    public boolean info;
    public WeatherOptions weather;
    public boolean home;
    public boolean switched;

    @Override
    public String toString() {
        String result = "all=" + this.all + "\ninfo=" + this.info + "\nweather=" + this.weather + "\nhome=" + this.home + "\nswitched=" + this.switched;
        return result;
    }
}
