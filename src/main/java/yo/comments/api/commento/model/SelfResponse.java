/*
 * Reads the commenter/self response into success, message and an optional Commenter built by
 * Commenter's own parser.
 */
package yo.comments.api.commento.model;

import kotlinx.serialization.json.JsonObject;

import rs.lib.mp.json.JsonUtils;

/**
 * Result of commenter/self: the signed-in commenter, or success false for an unknown token.
 */
public final class SelfResponse {
	private boolean success;
	private String message;
	private Commenter commenter;

	public final boolean getSuccess() {
		return this.success;
	}

	public final String getMessage() {
		return this.message;
	}

	public final Commenter getCommenter() {
		return this.commenter;
	}

	public static SelfResponse fromJson(JsonObject json) {
		SelfResponse r = new SelfResponse();
		r.success = JsonUtils.getBoolean(json, "success", false);
		r.message = JsonUtils.getString(json, "message");
		JsonObject commenter = JsonUtils.getObject(json, "commenter");
		// Without a commenter object the field stays null, so getCommenter can return null even
		// when success is true.
		if (commenter != null) {
			r.commenter = Commenter.Companion.fromJson(commenter);
		}
		return r;
	}
}
