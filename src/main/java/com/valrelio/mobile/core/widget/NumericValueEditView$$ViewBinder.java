/*
 * Fills NumericValueEditView's minus button, plus button and value text fields from their layout
 * ids when ButterKnife.bind runs, and clears them again in unbind.
 */
package com.valrelio.mobile.core.widget;

import android.view.View;

import butterknife.ButterKnife.Finder;
import butterknife.ButterKnife.ViewBinder;

import com.valrelio.skycaddie.R;

public class NumericValueEditView$$ViewBinder implements ViewBinder<NumericValueEditView> {
    @Override
    public void bind(Finder finder, final NumericValueEditView target, Object source) {
        View view;
        // findRequiredView fails when the id is missing, and the quoted field name appears in that
        // error.
        view = finder.findRequiredView(source, R.id.btn_minus, "field 'mBtnMinus'");
        target.mBtnMinus = finder.castView(view, R.id.btn_minus, "field 'mBtnMinus'");
        view = finder.findRequiredView(source, R.id.btn_plus, "field 'mBtnPlus'");
        target.mBtnPlus = finder.castView(view, R.id.btn_plus, "field 'mBtnPlus'");
        view = finder.findRequiredView(source, R.id.txt_value, "field 'mTxtValue'");
        target.mTxtValue = finder.castView(view, R.id.txt_value, "field 'mTxtValue'");
    }

    @Override
    public void unbind(NumericValueEditView target) {
        target.mBtnMinus = null;
        target.mBtnPlus = null;
        target.mTxtValue = null;
    }
}
