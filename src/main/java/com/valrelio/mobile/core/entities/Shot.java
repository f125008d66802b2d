package com.valrelio.mobile.core.entities;

import android.content.ContentValues;
import android.database.Cursor;
import android.location.Location;

import app.database.AppDatabase;

import java.util.Date;
import java.util.Objects;

/**
 * A class to represent a shot
 * 
 *
 */
public class Shot {
	private long id;
	private long roundId;
	private int holeNumber;
	private int shotNumber;
	private int clubType;
	private int shotType;
	private Date shotTime;
	private String rfid;
	private String endRfid;
	/**
	 * Starts as 0L, not null. Objects.equals in matchesShot means a null set through setAutoId
	 * matches only another null.
	 */
	private Long autoId = 0L;
	private Location location;
	private Location targetLocation;
	private int targetTypeId;
	private String clubTypeCode;
	
	/**
	 * Create a <code>Shot</code> from a Cursor
	 * @param cursor the current cursor
	 */
	public Shot (Cursor cursor) {
		// The row id is kept here but never written back by toContentValues.
		this.id = AppDatabase.getLong(cursor, "_id");
		this.roundId = AppDatabase.getLong(cursor, "shot_tracking_round_id");
		this.holeNumber = AppDatabase.getInt(cursor, "hole_number");
		this.shotNumber = AppDatabase.getInt(cursor, "shot_number");
		this.clubType = AppDatabase.getInt(cursor, "club_type");
		this.shotType = AppDatabase.getInt(cursor, "shot_type");
		// shot_time holds epoch milliseconds as written by toContentValues, and is turned back
		// into a Date.
		this.shotTime = new Date(AppDatabase.getLong(cursor, "shot_time"));
		this.rfid =  AppDatabase.getString(cursor, "rfid");
		this.endRfid = AppDatabase.getString(cursor, "end_rfid");
		this.autoId = AppDatabase.getLong(cursor, "autoId");
		

		// Create the location
		this.location = new Location("gps");
		this.location.setLatitude(AppDatabase.getDouble(cursor, "latitude"));
		this.location.setLongitude(AppDatabase.getDouble(cursor, "longitude"));
		
		this.targetLocation = new Location("gps");
		this.targetLocation.setLatitude(AppDatabase.getDouble(cursor, "target_latitude"));
		this.targetLocation.setLongitude(AppDatabase.getDouble(cursor, "target_longitude"));
		this.targetTypeId = AppDatabase.getInt(cursor, "target_typeid");
		this.clubTypeCode =  AppDatabase.getString(cursor, "club_type_code");

	}
	
	/**
	 * Create a <code>Shot</code> with the given information
	 * @param location - Location of the shot
	 * @param clubType - Club used for the shot
	 * @param rfid - RFID of the shot
	 * @param shotTime - Time of the shot
	 * @param holeNumber - Hole the shot was on
	 */
	public Shot (Location location, int clubType, String rfid, Date shotTime, int holeNumber) {
		this.location = location;
		this.clubType = clubType;
		this.rfid = rfid;
		this.shotTime = shotTime;
		this.holeNumber = holeNumber;
		// roundId, shotNumber, shotType and targetTypeId stay 0, and the target location has an
		// empty provider with zero coordinates.
		this.targetLocation = new Location("");
	}
	
	/**
	 * Getter for getting the auto id of the shot
	 * @return the autoId
	 */
	public Long getAutoId() {
		return autoId;
	}
	
	/**
	 * Getter for getting the club type of the shot
	 * @return the clubType
	 */
	public int getClubType() {
		return clubType;
	}
	
	/**
	 * Getter for the hole number
	 * @return the holeNumber
	 */
	public int getHoleNumber() {
		return holeNumber;
	}

	/**
	 * Getter for location of shot
	 * @return the location
	 */
	public Location getLocation() {
		return location;
	}

	/**
	 * Getter for the rfid of the shot
	 * @return the rfid
	 */
	public String getRfid() {
		return rfid;
	}

	/**
	 * Getter for getting the shot round id
	 * @return the roundId
	 */
	public long getRoundId() {
		return roundId;
	}

	/**
	 * Getter for the shot number
	 * @return the shotNumber
	 */
	public int getShotNumber() {
		return shotNumber;
	}

	/**
	 * Getter for the time of the shot
	 * @return the shot time
	 */
	public Date getShotTime() {
		return shotTime;
	}

	/**
	 * Getter for shot type
	 * @return the shotType
	 */
	public int getShotType() {
		return shotType;
	} 
	
	/**
	 * Getter for target location of shot
	 * @return the targetLocation
	 */
	public Location getTargetLocation() {
		return targetLocation;
	}

	public int getTargetTypeId() {
		return targetTypeId;
	}
	
	/**
	 * Generate a set of content values which represents this shot.
	 * @return ContentValues representing this shot
	 */
	public ContentValues toContentValues() {

		// Set up the score insert
		final ContentValues values = new ContentValues();
		
		// Set up the data to insert
		values.put("shot_tracking_round_id", roundId);
		values.put("hole_number", holeNumber);
		values.put("shot_number", shotNumber);
		values.put("club_type", clubType);
		// shotTime and location must be non-null here, or this throws NullPointerException.
		values.put("shot_time", shotTime.getTime()); // Store actual MS rather than date
		
		values.put("shot_type", shotType);
		values.put("rfid", rfid);
		values.put("end_rfid", endRfid);
		values.put("autoId", autoId);
		values.put("latitude", location.getLatitude());
		values.put("longitude", location.getLongitude());
		
		// Both constructors set a target location, so this is null only after
		// setTargetLocation(null). In that case the target columns and target_typeid are left out.
		if(targetLocation != null){
			values.put("target_latitude", targetLocation.getLatitude());
			values.put("target_longitude", targetLocation.getLongitude());
			values.put("target_typeid", targetTypeId);
		}
		
		values.put("club_type_code", clubTypeCode);

		return values;
	}
	
	/**
	 * Determine if this shot matches another shot
	 * @param shot The other shot
	 * @return true if the shots match, false if they don't
	 */
	public boolean matchesShot(Shot shot) {
		// Only identity fields are compared. Location, time, shot type, target, end RFID and club
		// code are ignored. The argument must not be null.
		return (Objects.equals(shot.getAutoId(), this.autoId) &&
				shot.getClubType() == this.clubType &&
				shot.getHoleNumber() == this.holeNumber &&
				Objects.equals(shot.getRfid(), this.rfid) &&
				shot.getRoundId() == this.roundId &&
				shot.getShotNumber() == this.shotNumber);
	}

	/**
	 * Setter for the autoId field
	 * @param autoId the autoId to set
	 */
	public void setAutoId(Long autoId) {
		this.autoId = autoId;
	}

	/**
	 * Setter for the clubType field
	 * @param clubType the clubType to set
	 */
	public void setClubType(int clubType) {
		this.clubType = clubType;
	}
	
	/**
	 * Setter for the clubTypeCode field
	 * @param clubTypeCode the clubTypeCode to set
	 */
	public void setClubTypeCode(String clubTypeCode) {
		this.clubTypeCode = clubTypeCode;
	}

	/**
	 * Setter for the endRfid field
	 * @param endRfid the endRfid to set
	 */
	public void setEndRfid(String endRfid) {
		this.endRfid = endRfid;
	}
	
	/**
	 * Setter for the holeNumber field
	 * @param holeNumber the holeNumber to set
	 */
	public void setHoleNumber(int holeNumber) {
		this.holeNumber = holeNumber;
	}

	/**
	 * Setter for the location field
	 * @param location the location to set
	 */
	public void setLocation(Location location) {
		this.location = location;
	}

	/**
	 * Setter for the roundId field
	 * @param roundId the roundId to set
	 */
	public void setRoundId(long roundId) {
		this.roundId = roundId;
	}

	/**
	 * Setter for the shotNumber field
	 * @param shotNumber the shotNumber to set
	 */
	public void setShotNumber(int shotNumber) {
		this.shotNumber = shotNumber;
	}

	/**
	 * Setter for the shotType field
	 * @param shotType the shotType to set
	 */
	public void setShotType(int shotType) {
		this.shotType = shotType;
	}

	/**
	 * Setter for the target location; also sets the target type ID to 3
	 * @param loc the location of the target
	 */
	public void setTargetLocation(Location loc) {
		this.targetLocation = loc;
		// Any earlier targetTypeId is overwritten with 3. To use a different type, call
		// setTargetTypeId after this.
		this.targetTypeId = 3;
	}

	/**
	 * Setter for the targetTypeId field
	 * @param targetTypeId the targetTypeId to set
	 */
	public void setTargetTypeId(int targetTypeId) {
		this.targetTypeId = targetTypeId;
	}
	
}
