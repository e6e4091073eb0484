/*
 * Singleton with two wrappers: one puts a texture into a CloudSheet, returned as CloudSheet2, and
 * the other into a StarFieldSprite, returned as StarSheetBase. The private constructor leaves
 * instance as the only object.
 */
package app.graphics;

import kotlin.jvm.internal.Intrinsics;

import app.sky.cloud.CloudSheet;
import app.sky.cloud.CloudSheet2;
import landscape.sky.stars.StarFieldSprite;
import landscape.sky.stars.StarSheetBase;

import rs.lib.mp.display.Texture;

public final class TextureFactory {
    public static final TextureFactory instance = new TextureFactory();

    private TextureFactory() {
    }

    public final CloudSheet2 createImageTexture(Texture texture) {
        Intrinsics.checkNotNullParameter(texture, "texture");
        return new CloudSheet(texture);
    }

    public final StarSheetBase createSpriteTexture(Texture texture) {
        Intrinsics.checkNotNullParameter(texture, "texture");
        return new StarFieldSprite(texture);
    }
}
