/*
 * Forwards each ticker event to the cloud field, advancing it by the ticker's deltaMs; CloudSky
 * adds it to onTick in its constructor and removes it on dispose.
 */
package app.sky.cloud.drift;

import sky.layer.SkyLayer;
import rs.lib.mp.event.LibEvent;
import rs.lib.mp.event.LibEventListener;

public final class CloudTickListener implements LibEventListener<LibEvent> {
   final SkyLayer sky;
   final CloudSky cloudSky;

   CloudTickListener(SkyLayer sky, CloudSky cloudSky) {
      this.sky = sky;
      this.cloudSky = cloudSky;
   }

   @Override
   public void onEvent(LibEvent e) {
      long dt = sky.getModel().context.ticker.deltaMs;
      cloudSky.getCloudField().tick(dt);
   }
}
