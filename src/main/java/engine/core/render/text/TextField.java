package engine.core.render.text;

import rs.lib.mp.font.FontSpec;
import rslib.android.sprite.text.TextSprite;

/**
 * Text field of the weather inspectors: a {@link TextSprite} with the inspector's font style.
 */
public class TextField extends TextSprite {
    public TextField(FontSpec fontStyle) {
        super(fontStyle);
    }
}
