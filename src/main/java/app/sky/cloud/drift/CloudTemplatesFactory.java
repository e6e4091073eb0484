/*
 * A zero-argument Kotlin lambda that CloudSky's lazy property runs to build its template map; each
 * invoke returns a new map with three modes.
 */
package app.sky.cloud.drift;

import java.util.HashMap;

import kotlin.jvm.internal.Lambda;

/**
 * Creates the cloud templates by clouds mode.
 */
final class CloudTemplatesFactory extends Lambda<HashMap<String, CloudTemplate>> implements kotlin.jvm.functions.Function0<HashMap<String, CloudTemplate>> {
   public static final CloudTemplatesFactory INSTANCE = new CloudTemplatesFactory();

   @Override
   public final HashMap<String, CloudTemplate> invoke() {
      HashMap<String, CloudTemplate> settings = new HashMap<>();
      // Density rises tenfold to partlyCloudy and doubles to mostlyCloudy, whose 1.5 is the
      // largest value setDensity accepts.
      settings.put("fair", new CloudTemplate(10.0F, 0.075F));
      settings.put("partlyCloudy", new CloudTemplate(10.0F, 0.75F));
      settings.put("mostlyCloudy", new CloudTemplate(52.0F, 1.5F));
      return settings;
   }

   CloudTemplatesFactory() {
      super(0);
   }
}
