/*
 * Mutable request body: set the token and the comment hex, then toJson builds a JSON object whose
 * keys keep the insertion order of the LinkedHashMap.
 */
package yo.comments.api.commento.model;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;

import rs.lib.mp.json.JsonUtils;

/**
 * Body of comment/delete: the commenter token and the hex of the comment to delete.
 */
public final class DeleteCommentBody {
	private String token = "";
	private String commentHex = "";

	public final String getToken() {
		return this.token;
	}

	public final void setToken(String token) {
		this.token = token;
	}

	public final String getCommentHex() {
		return this.commentHex;
	}

	public final void setCommentHex(String commentHex) {
		this.commentHex = commentHex;
	}

	public final JsonObject toJson() {
		Map<String, JsonElement> result = new LinkedHashMap<>();
		// The token field goes out under the key commenterToken, not token.
		JsonUtils.putString(result, "commenterToken", this.token);
		JsonUtils.putString(result, "commentHex", this.commentHex);
		return new JsonObject(result);
	}
}
