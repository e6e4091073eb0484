package yo.app;

import rs.lib.mp.units.UnitManager;
import rs.lib.mp.units.UnitSystem;

/**
 * One-line summary of the current units: the symbol of each aspect's unit, comma separated,
 * e.g. "°C, m/s, mbar, km".
 */
public class UnitsHelper {

    public static String getSummary() {
        UnitSystem system = UnitManager.getCurrentSystem();
        StringBuilder text = new StringBuilder();
        for (String aspectId : UnitManager.ASPECTS) {
            String unitId = system.getUnit(aspectId);
            if (unitId == null) {
                continue;
            }
            if (text.length() != 0) {
                text.append(", ");
            }
            text.append(UnitManager.getSymbol(unitId));
        }
        return text.toString();
    }
}
