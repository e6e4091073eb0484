package yo.comments.api.commento.model;

import kotlinx.serialization.json.JsonObject;

import rs.lib.mp.json.JsonUtils;

/**
 * Result of comment/delete; success defaults to false and message stays null when absent.
 */
public final class DeleteCommentResponse {
	private boolean success;
	private String message;

	public final boolean getSuccess() {
		return this.success;
	}

	public final String getMessage() {
		return this.message;
	}

	public static DeleteCommentResponse fromJson(JsonObject json) {
		DeleteCommentResponse r = new DeleteCommentResponse();
		r.success = JsonUtils.getBoolean(json, "success", false);
		r.message = JsonUtils.getString(json, "message");
		return r;
	}
}
