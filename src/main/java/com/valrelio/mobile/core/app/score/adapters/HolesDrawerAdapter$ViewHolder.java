package com.valrelio.mobile.core.app.score.adapters;

import android.view.View;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.valrelio.skycaddie.R;

/**
 * Stored as the row's view tag so recycled rows skip the view lookup.
 */
class HolesDrawerAdapter$ViewHolder {
    final HolesDrawerAdapter adapter;

    @Bind(R.id.hole_index)
    TextView holeIndex;

    public HolesDrawerAdapter$ViewHolder(HolesDrawerAdapter adapter, View itemView) {
        this.adapter = adapter;
        // Fills holeIndex; getView reads it right after.
        ButterKnife.bind(this, itemView);
    }
}
