/*
 * Builds the JSON for one locally stored score by reading its header row and its detail rows
 * through the content resolver and passing both to a RoundJsonBuilder.
 */
package app.scorecard2;

import android.content.ContentResolver;
import android.database.Cursor;

import org.json.JSONException;
import org.json.JSONObject;

import app.util3.ProviderUriBuilder;

class LocalScoreReader {
   private ContentResolver resolver;

   LocalScoreReader(ContentResolver resolver) {
      this.resolver = resolver;
   }

   private Cursor queryDetailRows(long scoreId) {
      return this.resolver.query(ProviderUriBuilder.buildSubItemUri("score", scoreId, "detail"), null, null, null, null);
   }

   JSONObject buildScoreJson(long scoreId) throws JSONException {
      // A null header cursor returns null at once. An empty header cursor skips loadCursor, but
      // the detail rows are still added. Both cursors are closed in finally blocks even when
      // loading throws.
      Cursor headerCursor = this.resolver.query(ProviderUriBuilder.buildTableUri("score_sync_header"), null, "score._id = " + scoreId, null, null);
      if (headerCursor == null) {
         return null;
      }

      RoundJsonBuilder roundBuilder = new RoundJsonBuilder();
      try {
         if (headerCursor.moveToFirst()) {
            roundBuilder.loadCursor(headerCursor);
         }
      } finally {
         headerCursor.close();
      }

      Cursor detailCursor = this.queryDetailRows(scoreId);
      if (detailCursor != null) {
         try {
            roundBuilder.addStats(detailCursor);
         } finally {
            detailCursor.close();
         }
      }

      return roundBuilder.getRoundJson();
   }
}
