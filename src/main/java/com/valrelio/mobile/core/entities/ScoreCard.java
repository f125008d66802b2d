package com.valrelio.mobile.core.entities;

import android.content.ContentValues;
import android.database.Cursor;

import app.database.AppDatabase;

/**
 * Simple scorecard representation class.
 * 
 *
 */
public class ScoreCard {
	
	private long id;
	private long scoreCardId;
	private long scoreId;
	private long courseVersionId;
	private long golferId;
	/**
	 * customerId is an int while the other IDs are long, and it is read and written as an int.
	 */
	private int customerId;
	
	/**
	 * Create a new ScoreCard with the given params.
	 * @param scoreCardId ID of the backing score card
	 * @param courseVersionId ID of the course version
	 * @param scoreId ID of the local score associated with the course
	 * @param golferId ID of the golfer associated with the round
	 * @param customerId ID of the customer
	 */
	public ScoreCard(final long scoreCardId, final long courseVersionId, final long scoreId, final long golferId, final int customerId) {
		// This constructor leaves id at 0 until setId is called.
		this.scoreCardId = scoreCardId;
		this.courseVersionId = courseVersionId;
		this.scoreId = scoreId;
		this.golferId = golferId;
		this.customerId = customerId;
	}
	
	/**
	 * Create a new ScoreCard from a cursor.
	 * @param cursor with score card data at its current position
	 */
	public ScoreCard(final Cursor cursor) {
		// Reads the row at the cursor's current position, so the caller must have moved the cursor
		// onto a valid row first.
		this.id = AppDatabase.getLong(cursor, "_id");
		this.courseVersionId = AppDatabase.getLong(cursor, "course_version_id");
		this.customerId = AppDatabase.getInt(cursor, "customer_id");
		this.golferId = AppDatabase.getLong(cursor, "golfer_id");
		this.scoreCardId = AppDatabase.getLong(cursor, "score_card_id");
		this.scoreId = AppDatabase.getLong(cursor, "score_id");
	}

	/**
	 * Get the ID of the course version.
	 * @return course version ID
	 */
	public long getCourseVersionId() { return courseVersionId; }
	
	/**
	 * Get the ID of the golfer associated with this round.
	 * @return golfer ID
	 */
	public long getGolferId() { return golferId; }
	
	/**
	 * Get the ID of the score card.
	 * @return score card ID
	 */
	public long getId() { return id; }
	
	/**
	 * Get the ID of the backing score card used for this round.
	 * @return score card ID
	 */
	public long getScoreCardId() { return scoreCardId; }
	
	/**
	 * Get the row ID of the score associate with this round.
	 * @return associated score ID
	 */
	public long getScoreId() { return scoreId; }

	/**
	 * Generate a set of content values which represents this score.
	 * @return ContentValues representing this score
	 */
	public ContentValues toContentValues() {

		// Set up the score insert
		final ContentValues values = new ContentValues();
		
		// Set up the data to insert
		values.put("course_version_id", courseVersionId);
		// _id is not included, so the internal id never reaches the database through these values.
		// After an insert, record it with setId.
		values.put("customer_id", customerId);
		values.put("golfer_id", golferId);
		values.put("score_card_id", scoreCardId);
		values.put("score_id", scoreId);
		
		return values;
	}

	/**
	 * Set the internal ID of this score.
	 * NOTE: This doesn't automatically update the ID in the database.
	 * @param id unique ID
	 */
	public void setId(final long id) { this.id = id; }
}
