/*
 * Parses a reply that locates a comment's root parent: its hex, its position and a success flag,
 * each with a fallback when the key is absent.
 */
package yo.comments.api.commento.model;

import kotlin.jvm.internal.DefaultConstructorMarker;

import kotlinx.serialization.json.JsonObject;

import rs.lib.mp.json.JsonUtils;

public final class ContextResponse {
	public static final Companion Companion = new Companion(null);
	private String rootParentHex = "";
	/**
	 * -1 is both the initial value and the fromJson fallback, so a missing position reads as -1
	 * rather than 0.
	 */
	private int rootParentPosition = -1;
	private boolean success;

	public final String getRootParentHex() {
		return this.rootParentHex;
	}

	public final int getRootParentPosition() {
		return this.rootParentPosition;
	}

	public final boolean getSuccess() {
		return this.success;
	}

	public final void setRootParentHex(String rootParentHex) {
		this.rootParentHex = rootParentHex;
	}

	public final void setRootParentPosition(int rootParentPosition) {
		this.rootParentPosition = rootParentPosition;
	}

	public final void setSuccess(boolean success) {
		this.success = success;
	}

	public static ContextResponse fromJson(JsonObject json) {
		return Companion.fromJson(json);
	}

	public static final class Companion {
		private Companion() {
		}

		public Companion(DefaultConstructorMarker constructorMarker) {
      this();
		}

		public final ContextResponse fromJson(JsonObject json) {
			ContextResponse rsp = new ContextResponse();
			// An absent rootParentHex becomes "", keeping the field non-null.
			String value = JsonUtils.getString(json, "rootParentHex");
			if (value == null) {
				value = "";
			}

			rsp.setRootParentHex(value);
			rsp.setRootParentPosition(JsonUtils.getInt(json, "rootParentPosition", -1));
			rsp.setSuccess(JsonUtils.getBoolean(json, "success", false));
			return rsp;
		}
	}
}
