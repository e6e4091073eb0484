/*
 * Holds one fixed commenter token and turns it into a JSON object with that single key.
 */
package yo.comments.api.commento.model;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;

import rs.lib.mp.json.JsonUtils;

/**
 * Body carrying only the commenter token, as commenter/self expects it.
 */
public final class CommenterTokenInfo {
	private final String commenterToken;

	public CommenterTokenInfo(String commenterToken) {
		this.commenterToken = commenterToken;
	}

	public final String getCommenterToken() {
		return this.commenterToken;
	}

	public final JsonObject toJson() {
		Map<String, JsonElement> result = new LinkedHashMap<>();
		// The key is commenterToken, the same key the other request bodies in this package use for
		// the token.
		JsonUtils.putString(result, "commenterToken", this.commenterToken);
		return new JsonObject(result);
	}
}
