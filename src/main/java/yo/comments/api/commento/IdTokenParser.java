package yo.comments.api.commento;

import android.util.Base64;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Reflection;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import kotlinx.serialization.DeserializationStrategy;
import kotlinx.serialization.SerializersKt;
import kotlinx.serialization.json.Json;
import kotlinx.serialization.json.JsonKt;

import app.logging.Log2;

public final class IdTokenParser {
	/**
	 * Splits a dot-separated token and decodes only the second segment as JSON; returns null when
	 * fewer than three segments exist or when decoding or parsing fails.
	 */
	public final TokenFields parse(String idToken) {
		List<String> parts = StringsKt.split(idToken, new String[]{"."}, false, 0);
		if (parts.size() < 3) return null;

		String decoded;
		try {
			// NO_PADDING lets segments without trailing '=' decode; a malformed segment throws and
			// is caught below.
			byte[] payload = Base64.decode(parts.get(1), Base64.URL_SAFE | Base64.NO_PADDING);
			decoded = new String(payload, Charsets.UTF_8);
		} catch (Exception e) {
			Log2.INSTANCE.logTagged("IdTokenParser", Intrinsics.stringPlus("parse error ", e));
			return null;
		}

		Log2.INSTANCE.logTagged("IdTokenParser", Intrinsics.stringPlus("parse decoded fields ", decoded));
		// A fresh Json instance is built per call with three builder flags set; TokenFields is
		// decoded with it.
		Json json = JsonKt.Json(Json.Default, builder -> {
			builder.setLenient(true);
			builder.setCoerceInputValues(true);
			builder.setIgnoreUnknownKeys(true);
			return Unit.INSTANCE;
		});

		TokenFields fields = null;
		try {
			DeserializationStrategy<Object> s = SerializersKt.serializer(json.getSerializersModule(), Reflection.typeOf(TokenFields.class));
			// Unknown keys are skipped; a malformed payload raises inside the generated deserializer,
			// which lands in this catch and yields null.
			fields = (TokenFields) json.decodeFromString(s, decoded);
		} catch (Exception e) {
			Log2.INSTANCE.logTagged("IdTokenParser", Intrinsics.stringPlus("parse error ", e));
		}
		return fields;
	}
}
