/*
 * Holds one comment record, filled from a JSON element by Companion.fromJson. Each field is read
 * from a key of the same name, with absent values replaced by defaults, so string fields are
 * non-null after parsing. parentHex falls back to "root", the value isRoot tests, so a comment
 * without a parent key counts as top-level.
 */
package yo.comments.api.commento.model;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import kotlinx.serialization.json.JsonElement;

import rs.lib.mp.json.JsonUtils;

public final class Comment {
	public static final Companion Companion = new Companion(null);
	private String commenterHex = "";
	private String commentHex = "";
	/**
	 * Starts equal to ROOT_PARENT_HEX, so a new comment is top-level until a parent is set.
	 */
	private String parentHex = "root";
	private String markdown = "";
	private String html = "";
	private String creationDate = "";
	private boolean deleted;
	private int direction;
	private int repliesCount;
	private int score;
	public static final String ROOT_PARENT_HEX = "root";

	public Comment() {}

	/**
	 * Stores the message as markdown; html, parentHex, the date and the counters keep their
	 * defaults.
	 */
	public Comment(String commenterHex, String commentHex, String message) {
		this();
		this.commenterHex = commenterHex;
		this.commentHex = commentHex;
		this.markdown = message;
	}

	public final String getCommentHex() {
		return this.commentHex;
	}

	public final String getCommenterHex() {
		return this.commenterHex;
	}

	public final String getCreationDate() {
		return this.creationDate;
	}

	public final boolean getDeleted() {
		return this.deleted;
	}

	public final int getDirection() {
		return this.direction;
	}

	public final String getHtml() {
		return this.html;
	}

	public final String getMarkdown() {
		return this.markdown;
	}

	public final String getParentHex() {
		return this.parentHex;
	}

	public final int getRepliesCount() {
		return this.repliesCount;
	}

	public final int getScore() {
		return this.score;
	}

	public final boolean isRoot() {
		// The constant is the first argument, so a null parentHex set through the setter gives
		// false rather than an error.
		return Intrinsics.areEqual(ROOT_PARENT_HEX, this.parentHex);
	}

	public final void setCommentHex(String commentHex) {
		this.commentHex = commentHex;
	}

	public final void setCommenterHex(String commenterHex) {
		this.commenterHex = commenterHex;
	}

	public final void setCreationDate(String creationDate) {
		this.creationDate = creationDate;
	}

	public final void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	public final void setDirection(int direction) {
		this.direction = direction;
	}

	public final void setHtml(String html) {
		this.html = html;
	}

	public final void setMarkdown(String markdown) {
		this.markdown = markdown;
	}

	public final void setParentHex(String parentHex) {
		this.parentHex = parentHex;
	}

	public final void setRepliesCount(int repliesCount) {
		this.repliesCount = repliesCount;
	}

	public final void setScore(int score) {
		this.score = score;
	}

	public static final class Companion {
		private Companion() {}

		public Companion(DefaultConstructorMarker constructorMarker) {
		   this();
		}

		/**
		 * Integers fall back to 0 and deleted falls back to false. Missing strings become "",
		 * except parentHex, which becomes "root". For example, {"commentHex":"a1","score":3} gives
		 * commentHex "a1", score 3, repliesCount 0 and parentHex "root", so isRoot() is true.
		 */
		public final Comment fromJson(JsonElement json) {
			Comment comment = new Comment();
			comment.setRepliesCount(JsonUtils.getInt(json, "repliesCount", 0));
			comment.setDeleted(JsonUtils.getBoolean(json, "deleted", false));
			comment.setDirection(JsonUtils.getInt(json, "direction", 0));
			String value = JsonUtils.getString(json, "creationDate");
			if (value == null) {
				value = "";
			}

			comment.setCreationDate(value);
			comment.setScore(JsonUtils.getInt(json, "score", 0));
			value = JsonUtils.getString(json, "html");
			if (value == null) {
				value = "";
			}

			comment.setHtml(value);
			value = JsonUtils.getString(json, "markdown");
			if (value == null) {
				value = "";
			}

			comment.setMarkdown(value);
			value = JsonUtils.getString(json, "parentHex");
			if (value == null) {
				value = "root";
			}

			comment.setParentHex(value);
			value = JsonUtils.getString(json, "commentHex");
			if (value == null) {
				value = "";
			}

			comment.setCommentHex(value);
			value = JsonUtils.getString(json, "commenterHex");
			if (value == null) {
				value = "";
			}

			comment.setCommenterHex(value);
			return comment;
		}
	}
}
