/*
 * Sends the user's bag to a tracking device, but only when a session exists and the logged-in
 * device's logger is LINXGT. Every user_clubs row becomes a record carrying the club number, its
 * tag, an upper-cased display name and the current time. The whole list is then sent in one batch
 * together with the record whose tag matches the given one.
 */
package app.club;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.valrelio.mobile.core.SkyApp;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import app.errors.DeviceException;
import app.location.LocationProvider;
import app.model.RawRecord;
import app.tracking.device.CommandSender;
import app.util3.FobDateUtils;
import app.util3.ProviderUriBuilder;

public class ClubDataLoader
{
	/**
	 * Sends the user's clubs to the device, flagging the club whose tag
	 * matches the given one as pending.
	 */
	public static void populateClubs(Context context, CommandSender session, String tag) throws DeviceException
	{
		if (session == null)
			return;
		// When nobody is logged in this is false and nothing is sent.
		final boolean doingGpsLinxv5 = SkyApp.isLoggedIn()
			? SkyApp.getSession().getDevice().logger == LocationProvider.LINXGT
			: false;
		if (!doingGpsLinxv5)
			return;
		Uri clubUri = ProviderUriBuilder.buildTableUri("user_clubs");
		Cursor clubsCursor = context.getContentResolver()
			.query(clubUri, null, null, null, null);
		List<RawRecord> input = new ArrayList<RawRecord>();
		RawRecord pending = null;

		try
		{
			if (clubsCursor.moveToFirst())
			{
				final int tagId = clubsCursor.getColumnIndex("tag");
				final int number = clubsCursor.getColumnIndex("number");
				do
				{
					RawRecord r = new RawRecord();
					r.code = clubsCursor.getInt(number);/*.........................
						 * The value is the tag
						 */
					final String uid = clubsCursor.getString(tagId);
					r.value = uid;
					Club rClub = ClubTable.findById(r.code);
					// Numbers missing from ClubTable get the label --.
					r.label = (rClub != null)
						? rClub.getName()
							.toUpperCase(Locale.ROOT)
						: "--";
					Calendar now = Calendar.getInstance();
					// The current time in Unix seconds, narrowed to int.
					r.count = (int) FobDateUtils.toUnixSeconds(now);
					String pendTag = r.value;
					// The match ignores case and a null tag matches no row; if several rows match,
					// the last one becomes pending.
					if ((pendTag != null) && pendTag.equalsIgnoreCase(tag))
					{
						pending = r;
					}
					input.add(r);
				}
				while (clubsCursor.moveToNext());
			}
		}
		finally
		{
			clubsCursor.close();
		}
		
		/*........................................................................
		 * Send the club table to the device together with the pending club
		 */
		session.sendBatch(input, pending);
	}
}
