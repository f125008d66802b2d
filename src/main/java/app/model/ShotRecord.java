/*
 * Describes one recorded shot: date and time strings, a tag uid, position, hdop, fix, battery,
 * hole, course id and a club or action code, plus a validity flag. Full records come from the
 * nested builder and are always marked valid. The boolean constructor makes an empty record whose
 * validity the caller chooses. Two static checks test uids against zero-padded forms, and toString
 * lists the fields through writeFields.
 */
package app.model;

import android.text.TextUtils;

import app.util.IndentWriter;

public class ShotRecord {
   public final int battery;
   public final String clubOrAction;
   public final int courseId;
   public final String date;
   public final int fix;
   public final String hdop;
   public final int hole;
   public final double lat;
   public final double lon;
   public final String time;
   public final String uid;
   public final boolean valid;

   /**
    * Produces a record with null strings and zero numbers, so only the valid flag carries
    * information.
    */
   public ShotRecord(boolean valid) {
      this.date = null;
      this.time = null;
      this.uid = null;
      this.lat = 0.0D;
      this.lon = 0.0D;
      this.hdop = null;
      this.fix = 0;
      this.battery = 0;
      this.hole = 0;
      this.courseId = 0;
      this.clubOrAction = null;
      this.valid = valid;
   }

   protected ShotRecord(app.model.ShotRecord.ShotRecordBuilder builder) {
      this.date = builder.date;
      this.time = builder.time;
      this.uid = builder.uid;
      this.lat = builder.lat;
      this.lon = builder.lon;
      this.hdop = builder.hdop;
      this.fix = builder.fix;
      this.battery = builder.battery;
      this.hole = builder.hole;
      this.courseId = builder.courseId;
      this.clubOrAction = builder.clubOrAction;
      this.valid = true;
   }

   /**
    * Matches only the fixed zero prefix followed by a single digit from 1 to 9. For example, the
    * prefix plus "7" gives true, while the prefix plus "0" or plus "10" gives false, and null
    * never matches.
    */
   public static boolean isNullUid(String uid) {
      for(int i = 1; i <= 9; ++i) {
         if (("0000000000000" + i).equals(uid)) {
            return true;
         }
      }

      return false;
   }

   public static boolean isPlaceholderUid(String uid) {
      // Null or empty uids give false, and any other uid that starts with ten zeros gives true.
      // Because the prefix in isNullUid is longer, every uid that isNullUid accepts is also a
      // placeholder.
      return TextUtils.isEmpty(uid) ? false : uid.startsWith("0000000000");
   }

   protected void writeFields(IndentWriter writer) {
      writer.writeField("date", this.date).writeField("time", this.time).writeField("uid", this.uid).writeField("lat", this.lat).writeField("lon", this.lon).writeField("hdop", this.hdop).writeField("fix", this.fix).writeField("clubOrAction", this.clubOrAction).writeField("hole", this.hole).writeField("courseId", this.courseId).writeField("battery", this.battery);
   }

   public String toString() {
      IndentWriter writer = (new IndentWriter()).openBlock();
      this.writeFields(writer);
      return writer.closeBlock().toString();
   }

   public static class ShotRecordBuilder {
      private int battery;
      private String clubOrAction;
      /**
       * courseId starts at -1 and hole at 0, so a record built without a course has a non-positive
       * course id. ShotUploadTask treats a non-positive course id as having no course definition.
       */
      private int courseId = -1;
      private String date;
      private int fix;
      private String hdop;
      private int hole = 0;
      private double lat;
      private double lon;
      private String time;
      private String uid;

      public ShotRecordBuilder() {
      }

      public ShotRecord.ShotRecordBuilder setBattery(int battery) {
         this.battery = battery;
         return this;
      }

      public ShotRecord build() {
         return new ShotRecord(this);
      }

      public ShotRecord.ShotRecordBuilder setClubOrAction(String clubOrAction) {
         this.clubOrAction = clubOrAction;
         return this;
      }

      public ShotRecord.ShotRecordBuilder setCourseId(int courseId) {
         this.courseId = courseId;
         return this;
      }

      public ShotRecord.ShotRecordBuilder setDate(String date) {
         this.date = date;
         return this;
      }

      public ShotRecord.ShotRecordBuilder setFix(int fix) {
         this.fix = fix;
         return this;
      }

      public ShotRecord.ShotRecordBuilder setHdop(String hdop) {
         this.hdop = hdop;
         return this;
      }

      public ShotRecord.ShotRecordBuilder setHole(int hole) {
         this.hole = hole;
         return this;
      }

      public ShotRecord.ShotRecordBuilder setLat(double lat) {
         this.lat = lat;
         return this;
      }

      public ShotRecord.ShotRecordBuilder setLon(double lon) {
         this.lon = lon;
         return this;
      }

      public ShotRecord.ShotRecordBuilder setTime(String time) {
         this.time = time;
         return this;
      }

      public ShotRecord.ShotRecordBuilder setUid(String uid) {
         this.uid = uid;
         return this;
      }
   }
}
