/*
 * Parses one page of comments from a JSON object: the moderator flag, the total count and the page
 * number. It builds a Comment for each element of the "comments" array and a Commenter for each
 * object-valued entry of the "commenters" object, keyed by that entry's JSON key. A fresh instance
 * starts with an empty map and an empty list.
 */
package yo.comments.api.commento.model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;

import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;

import rs.lib.mp.json.JsonUtils;

public final class CommentListResponse {
	public static final CommentListResponse.Companion Companion = new CommentListResponse.Companion(null);
	private boolean isModerator;
	private int totalCount;
	private int page;
	private Map<String, Commenter> commenters;
	private List<Comment> comments;

	/**
	 * Empty collections let the getters return non-null values before any parsing happens.
	 */
	public CommentListResponse() {
		this.commenters = MapsKt.emptyMap();
		this.comments = CollectionsKt.emptyList();
	}

	public final Map<String, Commenter> getCommenters() {
		return this.commenters;
	}

	public final List<Comment> getComments() {
		return this.comments;
	}

	public final int getPage() {
		return this.page;
	}

	public final int getTotalCount() {
		return this.totalCount;
	}

	public final boolean isModerator() {
		return this.isModerator;
	}

	public final void setCommenters(Map<String, Commenter> commenters) {
		this.commenters = commenters;
	}

	public final void setComments(List<Comment> comments) {
		this.comments = comments;
	}

	public final void setModerator(boolean isModerator) {
		this.isModerator = isModerator;
	}

	public final void setPage(int page) {
		this.page = page;
	}

	public final void setTotalCount(int totalCount) {
		this.totalCount = totalCount;
	}

	public static CommentListResponse fromJson(JsonObject json) {
		return Companion.fromJson(json);
	}

	public static final class Companion {
		private Companion() {
		}

		public Companion(DefaultConstructorMarker constructorMarker) {
			this();
		}

		public final CommentListResponse fromJson(JsonObject json) {
			CommentListResponse rsp = new CommentListResponse();
			// Passes the current field value, false, as the default when the key is absent.
			rsp.setModerator(JsonUtils.getBoolean(json, "isModerator", rsp.isModerator()));
			// The total is read from the key "totalComments", not "totalCount".
			rsp.setTotalCount(JsonUtils.getInt(json, "totalComments", 0));
			rsp.setPage(JsonUtils.getInt(json, "page", 0));
			List<Comment> items = new ArrayList<>();
			// A missing array leaves the list empty; otherwise elements keep their array order.
			Iterable commentElements = JsonUtils.getArray(json, "comments");
			if (commentElements != null) {
				Iterator commentIterator = commentElements.iterator();
				while(commentIterator.hasNext()) {
					JsonElement element = (JsonElement)commentIterator.next();
					items.add(Comment.Companion.fromJson(element));
				}
			}

			rsp.setComments(items);
			Map<String, Commenter> commenters = new LinkedHashMap<>();
			// commenters
			JsonObject commentersObject = JsonUtils.getObject(json, "commenters");
			// Entries whose value getObject does not return as an object are skipped. For example,
			// {"c1":{"name":"A"},"c2":5} yields a map holding only c1. LinkedHashMap keeps the
			// JSON key order.
			if (commentersObject != null) {
				Iterable<String> keys = commentersObject.keySet();
				if (keys != null) {
					Iterator<String> keyIterator = keys.iterator();
					while(keyIterator.hasNext()) {
						String key = keyIterator.next();
						JsonObject el = JsonUtils.getObject(commentersObject, key);
						if (el != null) {
							Commenter commenter = Commenter.Companion.fromJson(el);
							commenters.put(key, commenter);
						}
					}
				}
			}

			rsp.setCommenters(commenters);
			return rsp;
		}
	}
}
