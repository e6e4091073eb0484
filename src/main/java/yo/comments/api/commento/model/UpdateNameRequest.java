/*
 * Mutable request body for renaming a commenter: set the token and the name, then toJson writes
 * them as two string keys, commenterToken first.
 */
package yo.comments.api.commento.model;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;

import rs.lib.mp.json.JsonUtils;

/**
 * Body of commenter/update-name: the commenter token and the new display name.
 */
public final class UpdateNameRequest {
	private String commenterToken = "";
	private String name = "";

	public final String getCommenterToken() {
		return this.commenterToken;
	}

	public final void setCommenterToken(String commenterToken) {
		this.commenterToken = commenterToken;
	}

	public final String getName() {
		return this.name;
	}

	public final void setName(String name) {
		// The name is stored and sent as given; no trimming or length check happens here.
		this.name = name;
	}

	public final JsonObject toJson() {
		Map<String, JsonElement> result = new LinkedHashMap<>();
		JsonUtils.putString(result, "commenterToken", this.commenterToken);
		JsonUtils.putString(result, "name", this.name);
		return new JsonObject(result);
	}
}
