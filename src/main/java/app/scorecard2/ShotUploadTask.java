/*
 * Uploads shot marks as a JSON array in a form field named data, and reports whether the server
 * listed this task's score among the scores it modified. The array either arrives ready-made or is
 * built from ShotRecords. When it is built, unusable records are skipped and shots are tagged with
 * club, course and score ids. Two static helpers append a single shot, from a record or from a
 * plain Location, to any array. buildUrl uses the device id, session token and version stored by
 * setCredentials, so setCredentials must be called before the request is built.
 */
package app.scorecard2;

import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.api.ApiRequestBuilder;
import app.model.ShotRecord;
import app.util3.FobDateUtils;
import request.RequestFactory;
import server.ServerTask;

public class ShotUploadTask extends ServerTask<Map<String, String>, JSONObject, Boolean> {
   private HashMap<String, Integer> clubTypes;
   private final long courseVersionId;
   private String deviceId;
   private String sessionToken;
   private final JSONArray shots;
   private final long scoreId;
   private final long scoreStartTime;
   private String version;

   public ShotUploadTask(Context context, JSONArray shots, long scoreId) {
      super(context, RequestFactory.mapBodyFactory);
      this.shots = shots;
      this.scoreId = scoreId;
      // Shots are taken as given; scoreStartTime and courseVersionId are zero and clubTypes stays
      // null.
      this.scoreStartTime = 0L;
      this.courseVersionId = 0L;
   }

   public ShotUploadTask(Context context, List<ShotRecord> records, long scoreId, long courseVersionId, long scoreStartTime, HashMap<String, Integer> clubTypes) {
      super(context, RequestFactory.mapBodyFactory);
      this.courseVersionId = courseVersionId;
      this.scoreStartTime = scoreStartTime;
      this.scoreId = scoreId;
      this.clubTypes = clubTypes;
      // The fields that buildShotJson reads are assigned before this call, so the call must stay
      // last.
      this.shots = this.buildShotJson(records);
   }

   public static void appendShotRecord(JSONArray shots, ShotRecord record, Integer clubTypeId, long courseVersionId, long scoreId, Location target) {
      JSONObject shot = new JSONObject();

      try {
         // record.uid must be non-null because it is trimmed unconditionally. If any put throws,
         // the partly filled shot is still appended.
         long timestamp = FobDateUtils.parseFobDateTime(record.date, record.time);
         shot.put("rfID", record.uid.trim());
         shot.put("latitude", record.lat);
         shot.put("longitude", record.lon);
         shot.put("utcTimeStamp", timestamp);
         shot.put("fobBattery", record.battery);
         shot.put("satFix", record.fix);
         shot.put("hdop", record.hdop);
         shot.put("shotType", 5);
         shot.put("clubTypeCode", record.clubOrAction);
         if (clubTypeId != null) {
            shot.put("clubTypeId", clubTypeId);
         }

         int courseId = record.courseId;
         // A positive course id on the record wins and is sent as courseDefId. Only otherwise is a
         // positive courseVersionId sent, and neither is sent when both are non-positive.
         if (courseId > 0) {
            shot.put("courseDefId", courseId);
         } else if (courseVersionId > 0L) {
            shot.put("courseVersionId", courseVersionId);
         }

         if (scoreId > 0L) {
            shot.put("scoreId", scoreId);
         }

         // The target type 3 and the target coordinates are added only when a target is given.
         if (target != null) {
            shot.put("targetTypeId", 3);
            shot.put("targetLatitude", target.getLatitude());
            shot.put("targetLongitude", target.getLongitude());
         }

         shot.put("holeNumber", record.hole);
      } catch (JSONException e) {
         e.printStackTrace();
      }

      shots.put(shot);
   }

   public static void appendLocationShot(JSONArray shots, Location location, long timestamp, Integer clubTypeId, int holeNumber, long courseVersionId, long scoreId, Location target) {
      JSONObject shot = new JSONObject();

      try {
         shot.put("rfID", "");
         shot.put("latitude", location.getLatitude());
         shot.put("longitude", location.getLongitude());
         shot.put("utcTimeStamp", timestamp);
         shot.put("shotType", 2);
         shot.put("clubTypeCode", "");
         if (clubTypeId != null) {
            shot.put("clubTypeId", clubTypeId);
         }

         // Unlike appendShotRecord, this writes course version, score id and target
         // unconditionally, so target must not be null.
         shot.put("courseVersionId", courseVersionId);
         shot.put("scoreId", scoreId);
         shot.put("targetTypeId", 3);
         shot.put("targetLatitude", target.getLatitude());
         shot.put("targetLongitude", target.getLongitude());
         shot.put("holeNumber", holeNumber);
      } catch (JSONException e) {
         e.printStackTrace();
      }

      shots.put(shot);
   }

   protected Boolean parseResponse(JSONObject response) {
      if (response == null) {
         return null;
      }

      try {
         // A null response yields null, and so does a missing modifiedScoreIds array, because it
         // throws. An empty array, or one without scoreId, yields FALSE. For example, [4, 9] with
         // scoreId 9 yields TRUE.
         JSONArray modifiedIds = response.getJSONArray("modifiedScoreIds");
         if (modifiedIds != null && modifiedIds.length() != 0) {
            for (int i = 0; i < modifiedIds.length(); i++) {
               if (modifiedIds.getLong(i) == this.scoreId) {
                  return Boolean.TRUE;
               }
            }
            return Boolean.FALSE;
         }
         return Boolean.FALSE;
      } catch (JSONException e) {
         return null;
      }
   }

   protected Map<String, String> buildBody() {
      Map<String, String> body = new HashMap<>();
      body.put("data", this.shots.toString());
      return body;
   }

   public void setCredentials(String deviceId, String sessionToken, String version) {
      this.deviceId = deviceId;
      this.sessionToken = sessionToken;
      this.version = version;
   }

   protected Uri.Builder buildUrl(ApiRequestBuilder builder) {
      // Nulls are passed through when setCredentials was never called.
      return builder.appendTrackedMarkData(this.deviceId, this.sessionToken, this.version);
   }

   JSONArray buildShotJson(List<ShotRecord> records) {
      JSONArray shotArray = new JSONArray();

      for (ShotRecord record : records) {
         // A record is dropped when it is null, invalid or without a uid, or when its trimmed uid
         // equals "I-GPS Location" ignoring case.
         if (record != null && record.valid && !TextUtils.isEmpty(record.uid) && !record.uid.trim().equalsIgnoreCase("I-GPS Location")) {
            // isMarkAfterOn is true only when the trimmed uid is "A-PowerOn", in any case.
            boolean markAfterOn = record.uid.trim().equalsIgnoreCase("A-PowerOn");
            JSONObject shot = new JSONObject();

            try {
               long timestamp = FobDateUtils.parseFobDateTime(record.date, record.time);
               shot.put("rfID", record.uid.trim());
               shot.put("isMarkAfterOn", markAfterOn);
               shot.put("latitude", record.lat);
               shot.put("longitude", record.lon);
               shot.put("utcTimeStamp", timestamp);
               shot.put("clubTypeCode", record.clubOrAction);
               shot.put("shotType", 5);
               shot.put("holeNumber", record.hole);
               // clubTypes is keyed by the trimmed uid; when there is no mapping, no clubTypeId is
               // sent.
               if (this.clubTypes != null && this.clubTypes.get(record.uid.trim()) != null) {
                  shot.put("clubTypeId", this.clubTypes.get(record.uid.trim()));
               }

               // course and score ids are attached only to shots later than scoreStartTime
               if (timestamp > this.scoreStartTime) {
                  // For example, with scoreStartTime 1000, a shot stamped 900 gets no course or
                  // score ids, while one stamped 1001 gets them; a shot stamped exactly 1000 is
                  // excluded. Inside this branch, courseDefId takes precedence over
                  // courseVersionId, the same rule as in appendShotRecord.
                  if (record.courseId > 0) {
                     shot.put("courseDefId", record.courseId);
                  } else if (this.courseVersionId > 0L) {
                     shot.put("courseVersionId", this.courseVersionId);
                  }

                  if (this.scoreId > 0L) {
                     shot.put("scoreId", this.scoreId);
                  }
               }
            } catch (JSONException e) {
               e.printStackTrace();
            }

            shotArray.put(shot);
         }
      }

      return shotArray;
   }
}
