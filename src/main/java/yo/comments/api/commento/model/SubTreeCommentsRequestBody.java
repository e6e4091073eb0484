/*
 * Mutable request body for the replies under one comment: setters fill token, path and parent hex,
 * and toJson writes them with the fixed domain as four string keys in insertion order.
 */
package yo.comments.api.commento.model;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;

import rs.lib.mp.json.JsonUtils;

/**
 * Body of comment/subtreelist: all replies under one comment of a page path.
 */
public final class SubTreeCommentsRequestBody {
	private String token = "";
	private final String domain = "comments.example";
	private String path = "";
	/**
	 * Until setParentHex runs, the literal string root is sent as the parent.
	 */
	private String parentHex = "root";

	public final String getToken() {
		return this.token;
	}

	public final void setToken(String token) {
		this.token = token;
	}

	public final String getDomain() {
		return this.domain;
	}

	public final String getPath() {
		return this.path;
	}

	public final void setPath(String path) {
		this.path = path;
	}

	public final String getParentHex() {
		return this.parentHex;
	}

	public final void setParentHex(String parentHex) {
		this.parentHex = parentHex;
	}

	public final JsonObject toJson() {
		Map<String, JsonElement> result = new LinkedHashMap<>();
		// The key is commenterToken, as in the other bodies, though the field is named token.
		JsonUtils.putString(result, "commenterToken", this.token);
		JsonUtils.putString(result, "domain", this.domain);
		JsonUtils.putString(result, "path", this.path);
		JsonUtils.putString(result, "parentHex", this.parentHex);
		return new JsonObject(result);
	}
}
