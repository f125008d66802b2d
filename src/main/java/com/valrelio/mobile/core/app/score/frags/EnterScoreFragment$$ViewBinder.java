/*
 * Binds the fragment's mListView to the platform list id and clears it on unbind.
 */
package com.valrelio.mobile.core.app.score.frags;

import android.view.View;
import android.widget.ListView;

import butterknife.ButterKnife;

public class EnterScoreFragment$$ViewBinder implements ButterKnife.ViewBinder<EnterScoreFragment> {
    @Override
    public void bind(ButterKnife.Finder finder, EnterScoreFragment target, Object source) {
        View view;
        // Uses android.R.id.list, so the fragment's layout must declare a view with that framework
        // id or binding fails.
        view = finder.findRequiredView(source, android.R.id.list, "field 'mListView'");
        target.mListView = (ListView) finder.castView(view, android.R.id.list, "field 'mListView'");
    }

    @Override
    public void unbind(EnterScoreFragment target) {
        target.mListView = null;
    }
}
