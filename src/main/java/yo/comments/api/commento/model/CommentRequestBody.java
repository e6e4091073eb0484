/*
 * Request body for posting a comment: markdown text, parent hex, commenter token, fixed domain,
 * page path and language. toJson writes these as a JSON object in that key order.
 */
package yo.comments.api.commento.model;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;

import rs.lib.mp.json.JsonUtils;

public final class CommentRequestBody {
	private String comment;
	private String lang;
	private String parentHex;
	private String token;
	private final String domain;
	private String path;

	/**
	 * parentHex defaults to "root", so a post is top-level unless setParentHex is called. lang is
	 * left null, and the other strings start empty.
	 */
	public CommentRequestBody() {
		this.comment = "";
		this.parentHex = "root";
		this.token = "";
		this.domain = "comments.example";
		this.path = "";
	}

	public final String getComment() {
		return this.comment;
	}

	public final String getDomain() {
		return this.domain;
	}

	public final String getLang() {
		return this.lang;
	}

	public final String getParentHex() {
		return this.parentHex;
	}

	public final String getPath() {
		return this.path;
	}

	public final String getToken() {
		return this.token;
	}

	public final void setComment(String comment) {
		this.comment = comment;
	}

	public final void setLang(String lang) {
		this.lang = lang;
	}

	public final void setParentHex(String parentHex) {
		this.parentHex = parentHex;
	}

	public final void setPath(String path) {
		this.path = path;
	}

	public final void setToken(String token) {
		this.token = token;
	}

	public final JsonObject toJson() {
		Map<String, JsonElement> result = new LinkedHashMap<>();
		// The comment field is sent under "markdown" and the token under "commenterToken".
		// LinkedHashMap keeps the keys in this order.
		JsonUtils.putString(result, "markdown", this.comment);
		JsonUtils.putString(result, "parentHex", this.parentHex);
		JsonUtils.putString(result, "commenterToken", this.token);
		JsonUtils.putString(result, "domain", this.domain);
		JsonUtils.putString(result, "path", this.path);
		JsonUtils.putString(result, "lang", lang);
		return new JsonObject(result);
	}
}
