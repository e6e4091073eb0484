/*
 * Reads the comment/new response from a parsed JSON object into read-only fields; fromJson is the
 * only place they are set.
 */
package yo.comments.api.commento.model;

import kotlinx.serialization.json.JsonObject;

import rs.lib.mp.json.JsonUtils;

/**
 * Result of comment/new: the new comment's hex, its moderation state ("approved", "unapproved",
 * "flagged") and its rendered html.
 */
public final class NewCommentResponse {
	private boolean success;
	private String message;
	private String commentHex;
	private String state;
	private String html;

	public final boolean getSuccess() {
		return this.success;
	}

	public final String getMessage() {
		return this.message;
	}

	public final String getCommentHex() {
		return this.commentHex;
	}

	public final String getState() {
		return this.state;
	}

	public final String getHtml() {
		return this.html;
	}

	public static NewCommentResponse fromJson(JsonObject json) {
		NewCommentResponse r = new NewCommentResponse();
		// getBoolean gets false as its default, so a body without success reads as a failure; the
		// string fields get no default here.
		r.success = JsonUtils.getBoolean(json, "success", false);
		r.message = JsonUtils.getString(json, "message");
		r.commentHex = JsonUtils.getString(json, "commentHex");
		r.state = JsonUtils.getString(json, "state");
		r.html = JsonUtils.getString(json, "html");
		return r;
	}
}
