/*
 * Holds one immutable position fix: latitude, longitude, time, altitude, battery, a fix byte and
 * the name of the provider that reported it. Values are gathered in the nested builder and copied
 * once by the constructor, which subclasses reuse by passing their own builder. Static checks
 * classify a fix by comparing its provider string with fixed names. toLocation converts the fix to
 * a platform Location, and toString renders the fields through an indented writer using the
 * overridable writeFields.
 */
package app.model;

import android.location.Location;

import app.util.IndentWriter;

public class LocationFix {
   public final int battery;
   public final double lat;
   public final double lon;
   public final byte fix;
   public final String provider;
   public final long time;
   public final double altitude;

   protected LocationFix(LocationFix.LocationFixBuilder builder) {
      this.lat = builder.lat;
      this.lon = builder.lon;
      this.fix = builder.fix;
      this.provider = builder.provider;
      this.time = builder.time;
      this.altitude = builder.altitude;
      this.battery = builder.battery;
   }

   public static boolean isFileProvider(LocationFix locationFix) {
      boolean result;
      // Each provider check compares the exact, case-sensitive name and returns false for a null
      // fix or a null provider.
      if (locationFix != null && "FILE Location Provider".equals(locationFix.provider)) {
         result = true;
      } else {
         result = false;
      }

      return result;
   }

   public static boolean isGtProvider(LocationFix locationFix) {
      boolean result;
      if (locationFix != null && "GT Location Provider".equals(locationFix.provider)) {
         result = true;
      } else {
         result = false;
      }

      return result;
   }

   public static boolean isKnownProvider(LocationFix locationFix) {
      boolean result;
      // Returns true when any of the eight specific provider checks matches; a null fix fails all
      // of them and gives false.
      if (!isLinxProvider(locationFix) && !isLinxGtProvider(locationFix) && !isGtProvider(locationFix) && !isSw2Provider(locationFix) && !isSr1Provider(locationFix) && !isFileProvider(locationFix) && !isLx3Provider(locationFix) && !isLx4Provider(locationFix)) {
         result = false;
      } else {
         result = true;
      }

      return result;
   }

   public static boolean isLinxGtProvider(LocationFix locationFix) {
      boolean result;
      if (locationFix != null && "LinxGT Location Provider".equals(locationFix.provider)) {
         result = true;
      } else {
         result = false;
      }

      return result;
   }

   public static boolean isLinxProvider(LocationFix locationFix) {
      boolean result;
      if (locationFix != null && "Linx Location Provider".equals(locationFix.provider)) {
         result = true;
      } else {
         result = false;
      }

      return result;
   }

   public static boolean isLx3Provider(LocationFix locationFix) {
      boolean result;
      if (locationFix != null && "LX3 Location Provider".equals(locationFix.provider)) {
         result = true;
      } else {
         result = false;
      }

      return result;
   }

   public static boolean isLx4Provider(LocationFix locationFix) {
      boolean result;
      if (locationFix != null && "LX4 Location Provider".equals(locationFix.provider)) {
         result = true;
      } else {
         result = false;
      }

      return result;
   }

   public static boolean isSr1Provider(LocationFix locationFix) {
      boolean result;
      if (locationFix != null && "SR1 Location Provider".equals(locationFix.provider)) {
         result = true;
      } else {
         result = false;
      }

      return result;
   }

   public static boolean isSw2Provider(LocationFix locationFix) {
      boolean result;
      if (locationFix != null && "SW2 Location Provider".equals(locationFix.provider)) {
         result = true;
      } else {
         result = false;
      }

      return result;
   }

   /**
    * Subclasses override this and call it first, so the base fields always print ahead of their
    * own.
    */
   protected void writeFields(IndentWriter writer) {
      writer.writeField("provider", this.provider).writeField("latitude", this.lat).writeField("longitude", this.lon).writeField("time", this.time).writeField("altitude", this.altitude).writeField("battery", this.battery).writeField("fix", this.fix);
   }

   public Location toLocation() {
      // The provider name becomes the Location's provider; altitude is copied only when
      // hasAltitude accepts it, so an absent altitude leaves the Location without one.
      Location location = new Location(this.provider);
      location.setLatitude(this.lat);
      location.setLongitude(this.lon);
      location.setTime(this.time);
      if (this.hasAltitude()) {
         location.setAltitude(this.altitude);
      }

      return location;
   }

   public boolean hasAltitude() {
      boolean result;
      // The builder starts altitude at Double.MIN_VALUE, the smallest positive double, and the
      // strict greater-than test treats that value as absent. Zero and negative altitudes count as
      // absent too, so an altitude of 0.0 gives false.
      if (this.altitude > Double.MIN_VALUE) {
         result = true;
      } else {
         result = false;
      }

      return result;
   }

   public String toString() {
      // openBlock must come before writeFields and closeBlock after it, so that all fields land
      // inside one block.
      IndentWriter writer = (new IndentWriter()).openBlock();
      this.writeFields(writer);
      return writer.closeBlock().toString();
   }

   public static class LocationFixBuilder {
      private int battery;
      private double altitude;
      private double lat;
      private double lon;
      private byte fix;
      private String provider;
      private long time;

      public LocationFixBuilder() {
         // Altitude starts at the value that hasAltitude treats as absent, and battery starts at
         // -1. The other fields start at zero or null.
         this.altitude = Double.MIN_VALUE;
         this.battery = -1;
      }

      public LocationFix.LocationFixBuilder setBattery(int battery) {
         this.battery = battery;
         return this;
      }

      /**
       * Any field not set keeps its default, and no ranges of latitude, longitude or time are
       * checked here.
       */
      public LocationFix build() {
         return new LocationFix(this);
      }

      public LocationFix.LocationFixBuilder setFix(byte fix) {
         this.fix = fix;
         return this;
      }

      public LocationFix.LocationFixBuilder setLat(double lat) {
         this.lat = lat;
         return this;
      }

      public LocationFix.LocationFixBuilder setLon(double lon) {
         this.lon = lon;
         return this;
      }

      public LocationFix.LocationFixBuilder setProvider(String provider) {
         this.provider = provider;
         return this;
      }

      public LocationFix.LocationFixBuilder setTime(long time) {
         this.time = time;
         return this;
      }
   }
}
