/*
 * Exposes a Moment's local time in milliseconds through the animator's generic property interface.
 * getValue returns the time boxed as a Long, and setValue accepts any Number, truncates it to a
 * long and writes it back with setLocalTimeMs.
 */
package yo.lib.mp.model.location.moment;

import rs.lib.mp.animator.PropertyAccessor;
import rs.lib.mp.time.Moment;

public final class LocalTimeProperty extends PropertyAccessor {
	LocalTimeProperty() {
		super("localTimeMs");
	}

	@Override
	public Object getValue(Object ob) {
		return this.readLocalTimeMs((Moment) ob);
	}

	@Override
	public void setValue(Object ob, Object object) {
		this.writeLocalTimeMs((Moment) ob, ((Number) object).longValue());
	}

	public Long readLocalTimeMs(Moment ob) {
		return ob.getLocalTimeMs();
	}

	public void writeLocalTimeMs(Moment ob, long object) {
		ob.setLocalTimeMs(object);
	}
}
