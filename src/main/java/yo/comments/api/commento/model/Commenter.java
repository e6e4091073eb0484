/*
 * Holds one commenter's name, hex id and moderator flag. Companion.fromJson reads them from a JSON
 * element, using "" and false as fallbacks. toJson writes them back out as a JSON text string
 * rather than as a JsonObject.
 */
package yo.comments.api.commento.model;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.jvm.internal.DefaultConstructorMarker;

import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;

import rs.lib.mp.json.JsonUtils;

public final class Commenter {
	public static final Companion Companion = new Companion(null);
	private String name = "";
	private String commenterHex = "";
	private boolean isModerator;

	public Commenter() {}
	
	/**
	 * Sets only the name; commenterHex stays "" and isModerator stays false.
	 */
	public Commenter(String name) {
		this();
		this.name = name;
	}

	public final String getCommenterHex() {
		return this.commenterHex;
	}

	public final String getName() {
		return this.name;
	}

	public final boolean isModerator() {
		return this.isModerator;
	}

	public final void setCommenterHex(String commenterHex) {
		this.commenterHex = commenterHex;
	}

	public final void setModerator(boolean isModerator) {
		this.isModerator = isModerator;
	}

	public final void setName(String name) {
		this.name = name;
	}

	/**
	 * Builds the object in the order name, commenterHex, isModerator, then turns it into a string
	 * through JsonUtils.toJsonString.
	 */
	public final String toJson() {
		Map<String, JsonElement> result = new LinkedHashMap<>();
		JsonUtils.putString(result, "name", this.name);
		JsonUtils.putString(result, "commenterHex", this.commenterHex);
		JsonUtils.putBoolean(result, "isModerator", this.isModerator, false);
		return JsonUtils.toJsonString(new JsonObject(result));
	}

	public static final class Companion {
		private Companion() {
		}

		public Companion(DefaultConstructorMarker constructorMarker) {
			this();
		}

		/**
		 * A missing name or commenterHex becomes "", and a missing isModerator becomes false, so
		 * both string fields are non-null after parsing.
		 */
		public final Commenter fromJson(JsonElement json) {
			Commenter c = new Commenter();
			String value = JsonUtils.getString(json, "name");
			if (value == null) {
				value = "";
			}

			c.setName(value);
			value = JsonUtils.getString(json, "commenterHex");
			if (value == null) {
				value = "";
			}

			c.setCommenterHex(value);
			c.setModerator(JsonUtils.getBoolean(json, "isModerator", false));
			return c;
		}
	}
}
