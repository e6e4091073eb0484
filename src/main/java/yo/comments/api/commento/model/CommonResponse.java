/*
 * Reads a generic reply, made of a message and a success flag, from a JSON object.
 */
package yo.comments.api.commento.model;

import kotlin.jvm.internal.DefaultConstructorMarker;

import kotlinx.serialization.json.JsonObject;

import rs.lib.mp.json.JsonUtils;

public final class CommonResponse {
	public static final Companion Companion = new Companion(null);
	/**
	 * May stay null: fromJson stores the getString result with no fallback, unlike the other
	 * models here.
	 */
	private String message;
	private boolean success;

	public final String getMessage() {
		return this.message;
	}

	public final boolean getSuccess() {
		return this.success;
	}

	public final void setMessage(String message) {
		this.message = message;
	}

	public final void setSuccess(boolean success) {
		this.success = success;
	}

	public static CommonResponse fromJson(JsonObject json) {
		return Companion.fromJson(json);
	}

	public static final class Companion {
		private Companion() {
		}

		public Companion(DefaultConstructorMarker constructorMarker) {
			this();
		}

		public final CommonResponse fromJson(JsonObject json) {
			CommonResponse message = new CommonResponse();
			message.setMessage(JsonUtils.getString(json, "message"));
			// success is false whenever the key is absent, so callers see a missing flag as
			// failure.
			message.setSuccess(JsonUtils.getBoolean(json, "success", false));
			return message;
		}
	}
}
