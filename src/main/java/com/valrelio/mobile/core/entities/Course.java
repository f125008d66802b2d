/*
 * Value object for one course row: identifiers plus image and mapping flags, filled either from
 * explicit ids or from the current row of a cursor through AppDatabase column readers.
 */
package com.valrelio.mobile.core.entities;

import android.database.Cursor;

import app.database.AppDatabase;

public class Course {

	private long rowId;
	private long courseVersionId;
	private long courseDefinitionId;

	private boolean hasHoleImage;
	private boolean isMapped;
	private boolean isMemberMapped;
	private boolean isProfessionallyMapped;
	private String name;

	/**
	 * Only the ids are set. The flags stay false and the name null, so isMappedWithoutImage
	 * returns false.
	 */
	public Course(long rowId, long courseVersionId, long courseDefinitionId) {
		this.rowId = rowId;
		this.courseVersionId = courseVersionId;
		this.courseDefinitionId = courseDefinitionId;
	}

	public Course(Cursor cursor) {
		rowId = AppDatabase.getLong(cursor, "_id");
		courseVersionId = AppDatabase.getLong(cursor, "courseVersionId");
		courseDefinitionId = AppDatabase.getLong(cursor, "courseDefId");
		hasHoleImage = AppDatabase.getBoolean(cursor, "hasHoleImage");
		isMapped = AppDatabase.getBoolean(cursor, "isMapped");
		isMemberMapped = AppDatabase.getBoolean(cursor, "isMemberMapped");
		isProfessionallyMapped = AppDatabase.getBoolean(cursor,
				"isProfessionallyMapped");
		name = AppDatabase.getString(cursor, "name");
	}

	/**
	 * Same rule as isMappedWithoutImage, read straight from the cursor's current row. It is true
	 * when there is no hole image and at least one mapping flag is set: hasHoleImage false with
	 * isMemberMapped true gives true, while hasHoleImage true gives false whatever the other flags
	 * are.
	 */
	public static boolean isCourseMappedWithoutImage(Cursor courseDetail) {
		return !AppDatabase.getBoolean(courseDetail, "hasHoleImage")
				&& (AppDatabase.getBoolean(courseDetail, "isMapped")
						|| AppDatabase.getBoolean(courseDetail, "isMemberMapped")
						|| AppDatabase.getBoolean(courseDetail,
								"isProfessionallyMapped"));
	}

	public long getCourseDefinitionId() {
		return this.courseDefinitionId;
	}

	public long getRowId() {
		return this.rowId;
	}

	public long getCourseVersionId() {
		return this.courseVersionId;
	}

	public String getName() {
		return this.name;
	}

	public boolean hasHoleImage() {
		return this.hasHoleImage;
	}

	public boolean isMappedWithoutImage() {
		return !this.hasHoleImage
				&& (this.isMapped || this.isMemberMapped || this.isProfessionallyMapped);
	}
}
