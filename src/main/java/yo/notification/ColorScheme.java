/*
 * Maps a theme name to notification colors. The "day" and "night" themes set the background, text
 * and accent colors. Any other name sets only a transparent background and leaves the text and
 * accent colors null.
 */
package yo.notification;

import android.graphics.Color;

public class ColorScheme {
  private ColorScheme() {
  }
  public static ColorScheme forTheme(String theme) {
    ColorScheme result = new ColorScheme();
    switch (theme) {
      case "day":
        result.backgroundColor = Color.WHITE;
        result.textColor = 0xDE000000;
        result.accentColor = 0x8A000000;
        break;
      case "night":
        result.backgroundColor = Color.BLACK;
        result.textColor = Color.WHITE;
        result.accentColor = 0xB3FFFFFF;
        break;
      default:
        result.backgroundColor = Color.TRANSPARENT;
        break;
    }
    return result;
  }

  public Integer backgroundColor;
  public Integer textColor;
  public Integer accentColor;
}
