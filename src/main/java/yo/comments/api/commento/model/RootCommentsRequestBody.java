/*
 * Mutable request body for one page of top-level comments: setters fill token, path, paging and
 * sort, and toJson writes six keys in insertion order. The domain comes from a final field with no
 * setter.
 */
package yo.comments.api.commento.model;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;

import rs.lib.mp.json.JsonUtils;

/**
 * Body of comment/rootlist: one page (from zero) of top-level comments of a page path, newest first by default.
 */
public final class RootCommentsRequestBody {
	private String token = "";
	private final String domain = "comments.example";
	private String path = "";
	private int page = 0;
	/**
	 * perPage starts at 0 and is sent as set; nothing here checks page or perPage for range.
	 */
	private int perPage = 0;
	/**
	 * sort starts as newest and is sent verbatim; setSort accepts any string.
	 */
	private String sort = "newest";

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

	public final int getPage() {
		return this.page;
	}

	public final void setPage(int page) {
		this.page = page;
	}

	public final int getPerPage() {
		return this.perPage;
	}

	public final void setPerPage(int perPage) {
		this.perPage = perPage;
	}

	public final String getSort() {
		return this.sort;
	}

	public final void setSort(String sort) {
		this.sort = sort;
	}

	public final JsonObject toJson() {
		Map<String, JsonElement> result = new LinkedHashMap<>();
		// The token is sent under the key commenterToken.
		JsonUtils.putString(result, "commenterToken", this.token);
		JsonUtils.putString(result, "domain", this.domain);
		JsonUtils.putString(result, "path", this.path);
		// The paging values go out as JSON numbers through putInt; the other values go out as
		// strings.
		JsonUtils.putInt(result, "page", this.page);
		JsonUtils.putInt(result, "perPage", this.perPage);
		JsonUtils.putString(result, "sort", this.sort);
		return new JsonObject(result);
	}
}
