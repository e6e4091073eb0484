package yo.comments.api.commento.model;

import kotlinx.serialization.json.JsonObject;

import rs.lib.mp.json.JsonUtils;

/**
 * Result of commenter/token/new: a fresh anonymous commenter token, to be bound to an account by
 * the OAuth callback.
 */
public final class NewTokenResponse {
	private boolean success;
	private String message;
	private String commenterToken;

	public final boolean getSuccess() {
		return this.success;
	}

	public final String getMessage() {
		return this.message;
	}

	public final String getCommenterToken() {
		return this.commenterToken;
	}

	public static NewTokenResponse fromJson(JsonObject json) {
		NewTokenResponse r = new NewTokenResponse();
		r.success = JsonUtils.getBoolean(json, "success", false);
		r.message = JsonUtils.getString(json, "message");
		r.commenterToken = JsonUtils.getString(json, "commenterToken");
		return r;
	}
}
