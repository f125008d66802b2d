/*
 * Fills the four view fields of a course-row holder. bind looks up each required view by id under
 * source, casts it to the field's type and assigns it, using the quoted name in the error when a
 * view is absent. unbind nulls all four fields so the holder no longer refers to the row's views.
 */
package com.valrelio.mobile.core.app.courses;

import android.view.View;

import butterknife.ButterKnife;

import com.valrelio.skycaddie.R;

public class FindCourseListFragment$CourseAdapter$ViewHolder$$ViewBinder
    implements ButterKnife.ViewBinder<FindCourseListFragment$CourseAdapter$ViewHolder> {
  @Override public void bind(ButterKnife.Finder finder, final FindCourseListFragment$CourseAdapter$ViewHolder target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.course_name, "field 'courseName'");
    target.courseName = finder.castView(view, R.id.course_name, "field 'courseName'");
    view = finder.findRequiredView(source, R.id.location, "field 'location'");
    target.location = finder.castView(view, R.id.location, "field 'location'");
    view = finder.findRequiredView(source, R.id.facility_name, "field 'facilityName'");
    target.facilityName = finder.castView(view, R.id.facility_name, "field 'facilityName'");
    view = finder.findRequiredView(source, R.id.holevue_icon, "field 'holevue_icon'");
    target.holevue_icon = finder.castView(view, R.id.holevue_icon, "field 'holevue_icon'");
  }

  @Override public void unbind(FindCourseListFragment$CourseAdapter$ViewHolder target) {
    target.courseName = null;
    target.location = null;
    target.facilityName = null;
    target.holevue_icon = null;
  }
}
