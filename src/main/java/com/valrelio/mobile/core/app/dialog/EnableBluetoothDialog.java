package com.valrelio.mobile.core.app.dialog;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;

import app.dialog.ConfirmDialog;

/**
 * Asks to turn Bluetooth on; yes opens the system's enable-Bluetooth request.
 */
public class EnableBluetoothDialog extends ConfirmDialog {

    public static EnableBluetoothDialog newInstance(final String message, final String title) {
        final EnableBluetoothDialog dialog = new EnableBluetoothDialog();
        final Bundle args = new Bundle();
        args.putString("arg_message", message);
        args.putString("arg_title", title);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public CharSequence getMessage() {
        return getArguments().getString("arg_message");
    }

    @Override
    public String getTitle() {
        return getArguments().getString("arg_title");
    }

    @Override
    public void onConfirm() {
        startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
    }
}
