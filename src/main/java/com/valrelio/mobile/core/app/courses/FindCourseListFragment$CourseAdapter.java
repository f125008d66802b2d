/*
 * Binds course cursor rows to row_course views. newView inflates each row through
 * SimpleCursorAdapter and tags it with a ViewHolder. bindView reads that holder back and fills in
 * the facility and course names split from the formatted name, the location text, and an icon
 * chosen by Course.hasQuickVue and the hasHoleImage flag.
 */
package com.valrelio.mobile.core.app.courses;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleCursorAdapter;

import com.valrelio.mobile.core.db.CursorReader;
import com.valrelio.mobile.core.entities.Course;
import com.valrelio.mobile.core.listener.Logger;
import com.valrelio.skycaddie.R;

public class FindCourseListFragment$CourseAdapter extends SimpleCursorAdapter {
    
    public FindCourseListFragment$CourseAdapter(Context context, Cursor c) {
        // Empty from and to arrays give SimpleCursorAdapter no columns to bind itself, so bindView
        // does all of the filling.
        super(context, 
            R.layout.row_course, 
            c, 
            new String[]{}, 
            new int[]{}, 
            0);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Relies on newView having set the tag; a recycled row keeps the holder it was given when
        // created.
        FindCourseListFragment$CourseAdapter$ViewHolder holder = (FindCourseListFragment$CourseAdapter$ViewHolder) view.getTag();        
        // Example: "Pines:North" gives facility "Pines" and course "North". A name with no colon
        // hides the course view. With more than one colon only the first two parts are shown and
        // the raw name is logged.
        String[] splitted = CursorReader.getFormattedString(cursor, "name", 2).split(":");        
        holder.facilityName.setText(splitted[0]);

        if (splitted.length > 1) {
            holder.courseName.setVisibility(View.VISIBLE);
            holder.courseName.setText(splitted[1]);
         
            if (splitted.length > 2) {
                Logger.log("fullCourseName split name length > 2: "
                        + CursorReader.getString(cursor, "name"));
            }
        } else {
            holder.courseName.setVisibility(View.GONE);
        }
        
        holder.location.setText(CursorReader.getLocationText(cursor));
        
        boolean hasHoleImage = CursorReader.getBoolean(cursor, "hasHoleImage");
        // Course.hasQuickVue takes precedence over the hole-image flag. With neither, INVISIBLE
        // rather than GONE keeps the icon's space in the row.
        if (Course.hasQuickVue(cursor)) {
            holder.holevue_icon.setVisibility(View.VISIBLE);
            holder.holevue_icon.setImageResource(R.drawable.quickvue_icon);
        } else if (hasHoleImage) {
            holder.holevue_icon.setVisibility(View.VISIBLE);
            holder.holevue_icon.setImageResource(R.drawable.holevue_icon);
        } else {
            holder.holevue_icon.setVisibility(View.INVISIBLE);
        }

    }

    // attach a view holder to every newly created row
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = super.newView(context, cursor, parent);
        view.setTag(new FindCourseListFragment$CourseAdapter$ViewHolder(view));
        return view;
    }

}
