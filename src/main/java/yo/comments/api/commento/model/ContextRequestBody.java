/*
 * Wraps one comment hex and writes it as a JSON object with the single key "commentHex".
 */
package yo.comments.api.commento.model;

import java.util.Map;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;

import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonElementKt;
import kotlinx.serialization.json.JsonObject;

public final class ContextRequestBody {
	private String commentHex = "";

	public final String getCommentHex() {
		return this.commentHex;
	}

	public final void setCommentHex(String commentHex) {
		this.commentHex = commentHex;
	}

	public final JsonObject toJson() {
		// An unset body sends commentHex as "", its initial value.
		Map<String, JsonElement> result = MapsKt.mapOf(TuplesKt.to("commentHex", JsonElementKt.JsonPrimitive(commentHex)));
		return new JsonObject(result);
	}
}
