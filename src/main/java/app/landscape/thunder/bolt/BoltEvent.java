/*
 * A LibEvent carrying the ThunderBolt it concerns; its type string, such as boltStart or
 * boltFinish, names the lifecycle step that ThunderModel reports.
 */
package app.landscape.thunder.bolt;

import kotlin.jvm.internal.DefaultConstructorMarker;

import rs.lib.mp.event.LibEvent;

public final class BoltEvent extends LibEvent {
	public static final Companion companion = new Companion(null);
	private final ThunderBolt bolt;

	public BoltEvent(String type, ThunderBolt bolt) {
		super(type);
		this.bolt = bolt;
	}

	public final ThunderBolt getBolt() {
		return this.bolt;
	}

	public static final class Companion {
		private Companion() {
		}

		public Companion(DefaultConstructorMarker marker) {
			this();
		}
	}
}
