/*
 * Holds one weather observation for ReportWeatherWorker and converts it to and from WorkManager
 * Data. toWorkerData writes fixed keys that the package reads by name: utc_observed and holdFor
 * drive the age check in DataAgeCheckTask, and send uploads the other non-NaN values.
 * fromWorkerData reverses the mapping, filling defaults for absent keys.
 */
package yo.host.worker;

import androidx.work.Data;

public final class WeatherWorkerData {
   public static final WeatherWorkerData.Companion companion = new WeatherWorkerData.Companion();
   /**
    * Longest time in milliseconds the observation may wait before sending. It is stored under
    * holdFor, which send leaves out of the upload.
    */
   private long keepWeatherMs;
   private String locationId;
   private double altitude;
   private double longitude;
   private double latitude;
   /**
    * Observation time in milliseconds, compared with Clock.now() and stored under utc_observed.
    */
   private long gmt;
   /**
    * NaN marks an unknown accuracy. send drops NaN values, so the parameter is then not uploaded.
    */
   private float accuracy = Float.NaN;
   private String weather = "";

   public final float getAccuracy() {
      return this.accuracy;
   }

   public final double getAltitude() {
      return this.altitude;
   }

   public final long getGmt() {
      return this.gmt;
   }

   public final long getKeepWeatherMs() {
      return this.keepWeatherMs;
   }

   public final double getLatitude() {
      return this.latitude;
   }

   public final String getLocationId() {
      return this.locationId;
   }

   public final double getLongitude() {
      return this.longitude;
   }

   public final void setAccuracy(float accuracy) {
      this.accuracy = accuracy;
   }

   public final void setAltitude(double altitude) {
      this.altitude = altitude;
   }

   public final void setGmt(long gmt) {
      this.gmt = gmt;
   }

   public final void setKeepWeatherMs(long keepWeatherMs) {
      this.keepWeatherMs = keepWeatherMs;
   }

   public final void setLatitude(double latitude) {
      this.latitude = latitude;
   }

   public final void setLocationId(String locationId) {
      this.locationId = locationId;
   }

   public final void setLongitude(double longitude) {
      this.longitude = longitude;
   }

   public final void setWeather(String weather) {
      this.weather = weather;
   }

   /**
    * Each field except locationId is written on every call. A null locationId is omitted, so the
    * key is absent and fromWorkerData reads null for it.
    */
   public final Data toWorkerData() {
      Data.Builder builder = new Data.Builder()
         .putString("weather", this.weather)
         .putLong("utc_observed", this.gmt)
         .putDouble("lat", this.latitude)
         .putDouble("lon", this.longitude)
         .putDouble("altitude", this.altitude)
         .putFloat("accuracy", this.accuracy)
         .putLong("holdFor", this.keepWeatherMs);
      String locationId = this.locationId;
      if(locationId != null) {
         builder.putString("locationId", locationId);
      }

      Data data = builder.build();
      return data;
   }

   public static final class Companion {
      private Companion() {
      }

      /**
       * Absent keys fall back to empty weather, zero for the numbers including accuracy, and null
       * locationId. A holdFor of 0 makes any positive age fail the check in DataAgeCheckTask.
       */
      public final WeatherWorkerData fromWorkerData(Data data) {
         WeatherWorkerData result = new WeatherWorkerData();
         String weather = data.getString("weather");
         result.setWeather(weather == null ? "" : weather);
         result.setKeepWeatherMs(data.getLong("holdFor", 0L));
         result.setGmt(data.getLong("utc_observed", 0L));
         result.setLatitude(data.getDouble("lat", 0.0D));
         result.setLongitude(data.getDouble("lon", 0.0D));
         result.setAltitude(data.getDouble("altitude", 0.0D));
         result.setAccuracy(data.getFloat("accuracy", 0.0F));
         result.setLocationId(data.getString("locationId"));
         return result;
      }
   }
}
