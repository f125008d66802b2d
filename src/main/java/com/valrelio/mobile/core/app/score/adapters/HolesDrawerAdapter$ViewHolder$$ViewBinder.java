/*
 * Binds the single hole-number TextView of a HolesDrawerAdapter row holder, and clears it again on
 * unbind.
 */
package com.valrelio.mobile.core.app.score.adapters;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.valrelio.skycaddie.R;

public class HolesDrawerAdapter$ViewHolder$$ViewBinder implements ButterKnife.ViewBinder<HolesDrawerAdapter.ViewHolder> {
    @Override
    public void bind(ButterKnife.Finder finder, HolesDrawerAdapter.ViewHolder target, Object source) {
        View view;
        // findRequiredView fails with the quoted field description if the row layout has no
        // hole_index view, so every row layout used with this holder must contain one.
        view = (View) finder.findRequiredView(source, R.id.hole_index, "field 'holeIndex'");
        target.holeIndex = (TextView) finder.castView(view, R.id.hole_index, "field 'holeIndex'");
    }

    @Override
    public void unbind(HolesDrawerAdapter.ViewHolder target) {
        target.holeIndex = null;
    }
}
