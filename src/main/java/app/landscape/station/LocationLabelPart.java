/*
 * Draws the current location's city name as a text sprite on a sign, using the light material.
 * doAttach creates and styles the sprite from the UI theme's medium font and adds it to the
 * container. doUpdate sets the text, centers it in the sign area and tints it by sky light, and
 * doDetach removes it. doUpdate and doDetach read the sprite that doAttach creates, so attach must
 * have run first.
 */
package app.landscape.station;

import kotlin.jvm.internal.Intrinsics;
import yo.lib.gl.stage.landscape.parts.StaticObjectPart;
import yo.lib.mp.model.location.LocationInfo;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.font.FontSpec;
import rs.lib.mp.gl.ui.UiTheme;
import rs.lib.mp.color.ColorTransforms;
import rslib.android.sprite.text.TextSprite;
import app.landscape.region.context.LandscapeContext;
import app.landscape.region.context.LandscapeDelta;

public final class LocationLabelPart extends StaticObjectPart {
   private TextSprite label;
   /**
    * A reused buffer that drawSkyDefault fills on each update and that is multiplied into the
    * text's own transform; it starts as the identity.
    */
   private float[] colorTransform;
   /**
    * Maps the theme font size to 14 vector units; it stays 1 until attach computes it.
    */
   private float textScale;

   public LocationLabelPart(String path, float distance) {
      super(path, distance);
      Intrinsics.checkNotNullParameter(path, "path");
      this.colorTransform = ColorTransforms.identity();
      this.textScale = 1.0F;
      this.setMaterial("light");
   }

   protected void doAttach() {
      UiTheme theme = this.getStage().getUiManager().getTheme();
      // A missing theme throws IllegalStateException before any sprite is created.
      if (theme == null) {
         throw new IllegalStateException("Required value was null.");
      } else {
         FontSpec fontStyle = theme.getMediumFontStyle();
         this.label = new TextSprite(fontStyle);
         float fontSize = fontStyle.getSize();
         float targetSize = 14.0f * this.getVectorScale();
         // For example, vector scale 2 and font size 28 give a target of 28 and a text scale of 1.
         this.textScale = targetSize / fontSize;
         TextSprite text = this.label;
         if (text == null) {
            Intrinsics.throwUninitializedPropertyAccessException("myTxt");
            text = null;
         }

         text.setScaleX(this.textScale);
         text = this.label;
         if (text == null) {
            Intrinsics.throwUninitializedPropertyAccessException("myTxt");
            text = null;
         }

         text.setScaleY(this.textScale);
         text = this.label;
         if (text == null) {
            Intrinsics.throwUninitializedPropertyAccessException("myTxt");
            text = null;
         }

         text.setFiltering(4);
         TextSprite outlined = this.label;
         if (outlined == null) {
            Intrinsics.throwUninitializedPropertyAccessException("myTxt");
            outlined = null;
         }

         // Dividing by textScale cancels the sprite's own scale, so the drawn outline stays 1.5
         // vector units wide; with vector scale 2 and textScale 0.5 the width set is 6.
         outlined.setOutlineWidth(this.getVectorScale() * 1.5F / this.textScale);
         text = this.label;
         if (text == null) {
            Intrinsics.throwUninitializedPropertyAccessException("myTxt");
            text = null;
         }

         // The same color value is applied again as a tint on every update.
         text.setColor(7829367);
         DisplayObjectContainer container = this.getContainer();
         TextSprite child = this.label;
         if (child == null) {
            Intrinsics.throwUninitializedPropertyAccessException("myTxt");
            child = null;
         }

         container.addChild(child);
         // The sprite is in the container before the inherited attach runs.
         super.doAttach();
      }
   }

   protected void doDetach() {
      DisplayObjectContainer container = this.getContainer();
      TextSprite text = this.label;
      if (text == null) {
         Intrinsics.throwUninitializedPropertyAccessException("myTxt");
         text = null;
      }

      // The sprite is removed before the inherited detach runs, mirroring the attach order.
      container.removeChild(text);
      super.doDetach();
   }

   protected void doLandscapeContextChange(LandscapeDelta delta) {
      Intrinsics.checkNotNullParameter(delta, "delta");
      super.doLandscapeContextChange(delta);
   }

   protected void doUpdate() {
      super.doUpdate();
      // The text falls back to "?" when the location info or its city name is null.
      String cityName = "?";
      LocationInfo info = this.getContext().getLocation().getInfo();
      if (info != null) {
         String name = info.getCityName();
         if (name != null) {
            cityName = name;
         }
      }

      TextSprite text = this.label;
      if (text == null) {
         Intrinsics.throwUninitializedPropertyAccessException("myTxt");
         text = null;
      }

      text.setText(cityName);
      text = this.label;
      if (text == null) {
         Intrinsics.throwUninitializedPropertyAccessException("myTxt");
         text = null;
      }

      // center the scaled text on the sign
      float center = this.getVectorScale() * 201.5F / 2.0F;
      TextSprite measured = this.label;
      if (measured == null) {
         Intrinsics.throwUninitializedPropertyAccessException("myTxt");
         measured = null;
      }

      // The width is multiplied by textScale, so it is taken as unscaled; with vector scale 1,
      // width 100 and textScale 1, x is 100.75 - 50 = 50.75.
      text.setX(center - measured.getWidth() * this.textScale / 2.0F);
      text = this.label;
      if (text == null) {
         Intrinsics.throwUninitializedPropertyAccessException("myTxt");
         text = null;
      }

      center = this.getVectorScale() * 18.95F / 2.0F;
      TextSprite measuredHeight = this.label;
      if (measuredHeight == null) {
         Intrinsics.throwUninitializedPropertyAccessException("myTxt");
         measuredHeight = null;
      }

      // Vertical centering works the same way within the 18.95-unit height.
      text.setY(center - measuredHeight.getHeight() * this.textScale / 2.0F);
      TextSprite colored = this.label;
      if (colored == null) {
         Intrinsics.throwUninitializedPropertyAccessException("myTxt");
         colored = null;
      }

      // The color is rebuilt on every update: the sprite's transform is tinted with the attach
      // color, then multiplied by the sky light for this distance and the light material.
      float[] colors = colored.requestColorTransform();
      ColorTransforms.tint(colors, 7829367);
      this.getContext().drawSkyDefault(this.colorTransform, this.getDistance(), "light");
      ColorTransforms.multiply(colors, this.colorTransform);
      TextSprite current = this.label;
      if (current == null) {
         Intrinsics.throwUninitializedPropertyAccessException("myTxt");
         current = null;
      }

      // Storing the transform back on the sprite applies the combined color.
      current.setColorTransform(colors);
   }
}
