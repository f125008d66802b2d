/*
 * Caches the name, location, facility and icon views of one course row. The constructor binds them
 * through ButterKnife from the row root, so the lookups happen once when the row is created
 * instead of on every bind.
 */
package com.valrelio.mobile.core.app.courses;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.valrelio.skycaddie.R;

class FindCourseListFragment$CourseAdapter$ViewHolder {

    @Bind(R.id.course_name)
    public TextView courseName;

    @Bind(R.id.location)
    public TextView location;

    @Bind(R.id.facility_name)
    public TextView facilityName;

    @Bind(R.id.holevue_icon)
    public ImageView holevue_icon;

    public FindCourseListFragment$CourseAdapter$ViewHolder(View root) {

        ButterKnife.bind(this, root);

    }

}
