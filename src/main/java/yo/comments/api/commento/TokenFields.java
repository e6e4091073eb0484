/*
 * Holds the name fields of a JSON object and converts them to and from JSON through a
 * kotlinx.serialization serializer. Decoding runs through $serializer.deserialize, which reads
 * whichever keys appear, records each one as a bit in a mask, and passes that mask to the
 * mask-taking constructor so absent fields get their defaults. Encoding runs through write$Self,
 * which writes a field only when it differs from its default or the encoder asks for defaults.
 * nonEmptyName joins whichever of the first three names are set.
 */
package yo.comments.api.commento;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import kotlinx.serialization.KSerializer;
import kotlinx.serialization.Serializable;
import kotlinx.serialization.UnknownFieldException;
import kotlinx.serialization.builtins.BuiltinSerializersKt;
import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.encoding.CompositeDecoder;
import kotlinx.serialization.encoding.CompositeEncoder;
import kotlinx.serialization.encoding.Decoder;
import kotlinx.serialization.encoding.Encoder;
import kotlinx.serialization.internal.GeneratedSerializer;
import kotlinx.serialization.internal.PluginExceptionsKt;
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor;
import kotlinx.serialization.internal.SerializationConstructorMarker;
import kotlinx.serialization.internal.StringSerializer;

@Serializable
public final class TokenFields {
	/**
	 * The companion's serializer() returns the $serializer singleton, giving callers the
	 * serializer without reflection.
	 */
	public static final Companion Companion = new Companion(null);
	private String name;
	private String familyName;
	private String givenName;
	/**
	 * Defaults to "" rather than null, and is the only field the serializer treats as
	 * non-nullable.
	 */
	private String displayName;

	/**
	 * Leaves name, familyName and givenName null; only displayName gets a value.
	 */
	public TokenFields() {
		this.displayName = "";
	}

	/**
	 * For elements 0 to 2 the default is null and for element 3 it is "". With name "Ann" and all
	 * else at default, only the name element is written, unless shouldEncodeElementDefault returns
	 * true for the other indices.
	 */
	public static final void write$Self(TokenFields self, CompositeEncoder output, SerialDescriptor serialDesc) {
		if (output.shouldEncodeElementDefault(serialDesc, 0) || self.name != null) {
			output.encodeNullableSerializableElement(serialDesc, 0, StringSerializer.INSTANCE, self.name);
		}
		if (output.shouldEncodeElementDefault(serialDesc, 1) || self.familyName != null) {
			output.encodeNullableSerializableElement(serialDesc, 1, StringSerializer.INSTANCE, self.familyName);
		}
		if (output.shouldEncodeElementDefault(serialDesc, 2) || self.givenName != null) {
			output.encodeNullableSerializableElement(serialDesc, 2, StringSerializer.INSTANCE, self.givenName);
		}
		// Compares by value, so a display name equal to "" counts as default and is skipped.
		if (output.shouldEncodeElementDefault(serialDesc, 3) || !Intrinsics.areEqual(self.displayName, "")) {
			output.encodeStringElement(serialDesc, 3, self.displayName);
		}
	}

	public static void getDisplayName$annotations() {
	}

	public static void getFamilyName$annotations() {
	}

	public static void getGivenName$annotations() {
	}

	public static void getName$annotations() {
	}

	public final String getDisplayName() {
		return this.displayName;
	}

	public final String getFamilyName() {
		return this.familyName;
	}

	public final String getGivenName() {
		return this.givenName;
	}

	public final String getName() {
		return this.name;
	}

	/**
	 * Appends name, familyName and givenName in that order, skipping nulls. A space is added only
	 * when the builder already has text, so an empty name adds no leading space. For example,
	 * null, "Doe", "Jan" gives "Doe Jan", and all null gives "".
	 */
	public final String nonEmptyName() {
		StringBuilder sb = new StringBuilder();
		String n = this.name;
		if (n != null) sb.append(n);
		String fn = this.familyName;
		if (fn != null) {
			if (sb.length() > 0) sb.append(" ");
			sb.append(fn);
		}
		String gn = this.givenName;
		if (gn != null) {
			if (sb.length() > 0) sb.append(" ");
			sb.append(gn);
		}
		String res = sb.toString();
		return res;
	}

	public final void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public final void setFamilyName(String familyName) {
		this.familyName = familyName;
	}

	public final void setGivenName(String givenName) {
		this.givenName = givenName;
	}

	public final void setName(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		// Null fields print as the text "null".
		return "n=" + this.name + ", gn=" + this.givenName + ", fn=" + this.familyName + ", dn=" + this.displayName;
	}

	public static final class Companion {
		private Companion() {
		}

		public final KSerializer<TokenFields> serializer() {
			return TokenFields.$serializer.INSTANCE;
		}

		public Companion(DefaultConstructorMarker constructorMarker) {
			this();
		}
	}

	/**
	 * Bit values 1, 2, 4 and 8 of seen1 mark name, familyName, givenName and displayName as
	 * present in the input. A clear bit puts the field's default in place of the argument. For
	 * example, seen1 = 5 keeps name and givenName, sets familyName to null and sets displayName to
	 * "".
	 */
	public TokenFields(int seen1, String name, String familyName, String givenName, String displayName, SerializationConstructorMarker serializationConstructorMarker) {
		super();
		if ((seen1 & 0) != 0) {
			PluginExceptionsKt.throwMissingFieldException(seen1, 0, TokenFields.$serializer.INSTANCE.getDescriptor());
		}

		if ((seen1 & 1) == 0) {
			this.name = null;
		} else {
			this.name = name;
		}

		if ((seen1 & 2) == 0) {
			this.familyName = null;
		} else {
			this.familyName = familyName;
		}

		if ((seen1 & 4) == 0) {
			this.givenName = null;
		} else {
			this.givenName = givenName;
		}

		if ((seen1 & 8) == 0) {
			this.displayName = "";
		} else {
			this.displayName = displayName;
		}

	}

	/**
	 * Singleton serializer whose element indices 0 to 3 must match the descriptor order, the
	 * childSerializers array, the switch in deserialize and the seen1 bits.
	 */
	public static final class $serializer implements GeneratedSerializer<TokenFields> {
		public static final $serializer INSTANCE = new $serializer();
		public static final SerialDescriptor descriptor;

		static {
			TokenFields.$serializer serializer = INSTANCE;
			PluginGeneratedSerialDescriptor serialDescriptor = new PluginGeneratedSerialDescriptor("yo.comments.api.commento.TokenFields", serializer, 4);
			// The true flag marks each element optional, so an absent key is not an error. The
			// JSON keys are snake_case while the fields are camelCase.
			serialDescriptor.addElement("name", true);
			serialDescriptor.addElement("family_name", true);
			serialDescriptor.addElement("given_name", true);
			serialDescriptor.addElement("display_name", true);
			descriptor = serialDescriptor;
		}

		private $serializer() {
		}

		@Override
		public KSerializer<?>[] childSerializers() {
			// Three nullable string serializers followed by one non-nullable serializer for
			// display_name, in index order.
			KSerializer<?>[] serializers = new KSerializer[]{BuiltinSerializersKt.getNullable(StringSerializer.INSTANCE), BuiltinSerializersKt.getNullable(StringSerializer.INSTANCE), BuiltinSerializersKt.getNullable(StringSerializer.INSTANCE), StringSerializer.INSTANCE};
			return serializers;
		}

		@Override
		public KSerializer<?>[] typeParametersSerializers() {
			return GeneratedSerializer.DefaultImpls.typeParametersSerializers(this);
		}

		@Override
		public SerialDescriptor getDescriptor() {
			return descriptor;
		}

		@Override
		public TokenFields deserialize(Decoder decoder) {
			SerialDescriptor descriptor = this.getDescriptor();
			CompositeDecoder input = decoder.beginStructure(descriptor);
			int seen1 = 0;
			String name = null;
			String familyName = null;
			String givenName = null;
			String displayName;
			KSerializer<String> stringSerializer;
			// When the decoder reports sequential decoding, every element is read once in order,
			// and all four bits (15) are marked present.
			if (input.decodeSequentially()) {
				stringSerializer = StringSerializer.INSTANCE;
				name = input.decodeNullableSerializableElement(descriptor, 0, stringSerializer, null);
				familyName = input.decodeNullableSerializableElement(descriptor, 1, stringSerializer, null);
				givenName = input.decodeNullableSerializableElement(descriptor, 2, stringSerializer, null);
				displayName = input.decodeStringElement(descriptor, 3);
				seen1 = 15;
			} else {
				byte readMore = 0;
				displayName = null;

				int index;
				do {
					do {
						// Returns the next element's index, or -1 once the object ends, which
						// exits the loop.
						index = input.decodeElementIndex(descriptor);
						if (index == -1) {
							readMore = 0;
							break;
						}

						switch(index) {
							case 0:
								stringSerializer = StringSerializer.INSTANCE;
								// A repeated key replaces the earlier value; setting its bit again
								// has no further effect.
								name = input.decodeNullableSerializableElement(descriptor, 0, stringSerializer, name);
								seen1 |= 1;
								break;
							case 1:
								stringSerializer = StringSerializer.INSTANCE;
								familyName = input.decodeNullableSerializableElement(descriptor, 1, stringSerializer, familyName);
								seen1 |= 2;
								break;
							case 2:
								stringSerializer = StringSerializer.INSTANCE;
								givenName = input.decodeNullableSerializableElement(descriptor, 2, stringSerializer, givenName);
								seen1 |= 4;
								break;
							case 3:
								displayName = input.decodeStringElement(descriptor, 3);
								seen1 |= 8;
								break;
							default:
								// Any index outside 0 to 3 raises UnknownFieldException.
								throw new UnknownFieldException(index);
						}
					} while(index != -1);

					readMore = 0;
				} while(readMore != 0);
			}

			// Closes the structure after all elements are consumed and before the object is built.
			input.endStructure(descriptor);
			return new TokenFields(seen1, name, familyName, givenName, displayName, null);
		}

		@Override
		public void serialize(Encoder encoder, TokenFields value) {
			SerialDescriptor descriptor = this.getDescriptor();
			CompositeEncoder output = encoder.beginStructure(descriptor);
			// Element writing is shared with write$Self, between beginStructure and endStructure.
			TokenFields.write$Self(value, output, descriptor);
			output.endStructure(descriptor);
		}
	}
}
