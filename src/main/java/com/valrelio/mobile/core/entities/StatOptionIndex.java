package com.valrelio.mobile.core.entities;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.util.SparseArray;

import app.database.AppDatabase;
import app.util3.ProviderUriBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * Utility structure for displaying stat type information.
 * 
 *
 */
public class StatOptionIndex {

	private final SparseArray<List<StatOption>> optionsByType = new SparseArray<List<StatOption>>();

	/**
	 * Create a new StatOptionIndex backed by the database.
	 * @param context for accessing the database
	 */
	public StatOptionIndex(final Context context) {
		final ContentResolver contentResolver = context.getContentResolver();

		// Read all the option information from the content provider.
		// Order by type ascending then weight ascending.
		final Cursor cursor = contentResolver.query(ProviderUriBuilder.buildTableUri("stat_option"), null, null, null, "stat_type_id ASC, weight ASC");
		
		try {
			List<StatOption> options;
	
			// With the stat type options ordered by type ascending, iterate through
			// and add them to the stat type specific lists while also preserving their weight ordering.
			while(cursor.moveToNext()) {
				final int typeId = AppDatabase.getInt(cursor, "stat_type_id");
				options = optionsByType.get(typeId);
				
				// If the options haven't been added for this type yet, add them
				if(options == null) {
					options = new ArrayList<StatOption>();
					
					optionsByType.put(typeId, options);
				  
					// Add a "--" placeholder option first
					options.add(new StatOption(-1, typeId, -1));
				}
	
				options.add(new StatOption(cursor));
			}
		} finally {
			cursor.close();
		}
	}

	/**
	 * Returns null for a stat type with no option rows. Otherwise it returns the index's own list,
	 * so changes to it show up for every caller.
	 */
	public List<StatOption> getOptions(final int statTypeId) {
		return optionsByType.get(statTypeId);
	}
	
	public final static class StatOption {

		public final int id;
		public final int statTypeId;
		private final int value;
		public final int weight;
		public final String name;
		public final String detailDisplay;
		public final long lastModified;
	
		public StatOption(int statTypeId, int value) {
			this.id = 0;
			this.statTypeId = statTypeId;
			this.value = value;
			this.weight = 0;
			this.name = "--";
			this.detailDisplay = null;
			this.lastModified = 0;
		}

        public StatOption(int id, int statTypeId, int value) {
            this.id = id;
            this.statTypeId = statTypeId;
            this.value = value;
            this.weight = 0;
            this.name = "--";
            this.detailDisplay = null;
            this.lastModified = 0;
        }

		public StatOption(final Cursor cursor) {
			this.id = AppDatabase.getInt(cursor, "_id");
			this.statTypeId = AppDatabase.getInt(cursor, "stat_type_id");
			this.value = AppDatabase.getInt(cursor, "value");
			this.weight = AppDatabase.getInt(cursor, "weight");
			this.name = AppDatabase.getString(cursor, "name");
			this.detailDisplay = AppDatabase.getString(cursor, "detail_display");
			this.lastModified = AppDatabase.getLong(cursor, "last_modified");
		}
	
		public int getValue() {
			return this.value;
		}

		@Override
		public boolean equals(Object o) {
			if(this == o) return true;
			if(!(o instanceof StatOption)) return false;

			final StatOption other = (StatOption) o;
			if(this.statTypeId != other.statTypeId ) return false;
			if(this.value != other.value) return false;

			return true;
		}
		
		@Override
		public int hashCode() {
			int result = this.statTypeId;
			// Consistent with equals. For example, type 2 with value 5 hashes to 31 * 2 + 5 = 67.
			result = 31 * result + this.value;
			
			return result;
		}
	
		@Override
		public String toString() {
			// The display text is the name column, or "--" for placeholders.
			return name;
		}
	}
}
