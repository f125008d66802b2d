/*
 * Binds three view fields of FindCourseListFragment: the list's empty text (android.R.id.empty),
 * the search text field and the SearchView. bind finds each required view by id in source and
 * casts it into the target field, with the quoted field name labelling any failure; unbind sets
 * all three to null.
 */
package com.valrelio.mobile.core.app.courses;

import android.view.View;

import butterknife.ButterKnife;

import com.valrelio.skycaddie.R;

public class FindCourseListFragment$$ViewBinder implements ButterKnife.ViewBinder<FindCourseListFragment> {
  @Override public void bind(ButterKnife.Finder finder, final FindCourseListFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, android.R.id.empty, "field 'mEmptyText'");
    target.mEmptyText = finder.castView(view, android.R.id.empty, "field 'mEmptyText'");
    view = finder.findRequiredView(source, R.id.search_src_text, "field 'mSearchSrcText'");
    target.mSearchSrcText = finder.castView(view, R.id.search_src_text, "field 'mSearchSrcText'");
    view = finder.findRequiredView(source, R.id.search_view, "field 'mSearchView'");
    target.mSearchView = finder.castView(view, R.id.search_view, "field 'mSearchView'");
  }

  @Override public void unbind(FindCourseListFragment target) {
    target.mEmptyText = null;
    target.mSearchSrcText = null;
    target.mSearchView = null;
  }
}
