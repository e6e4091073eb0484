package yo.comments.api.commento.model;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;

import rs.lib.mp.json.JsonUtils;

/**
 * Request body carrying a commenter token, a fixed domain and a page path, written by toJson into
 * a JSON object.
 */
public class CommentApiRequestBody {
	private final String domain;
	private String path;
	private String token;

	/**
	 * The domain is set only here and has no setter; path and token start as empty strings.
	 */
	public CommentApiRequestBody() {
		this.domain = "comments.example";
		this.path = "";
		this.token = "";
	}

	public final String getDomain() {
		return this.domain;
	}

	public final String getPath() {
		return this.path;
	}

	public final String getToken() {
		return this.token;
	}

	public final void setPath(String path) {
		this.path = path;
	}

	public final void setToken(String token) {
		this.token = token;
	}

	public JsonObject toJson() {
		Map<String, JsonElement> result = new LinkedHashMap<>();
		// LinkedHashMap keeps insertion order, so keys come out as commenterToken, domain, path,
		// with the token field sent under commenterToken.
		JsonUtils.putString(result, "commenterToken", this.token);
		JsonUtils.putString(result, "domain", this.domain);
		JsonUtils.putString(result, "path", this.path);
		return new JsonObject(result);
	}
}
