package com.valrelio.mobile.parse;

import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.os.RemoteException;

import org.json.JSONException;

/**
 * Turns a server reply into a result, usually by writing it to the app's provider.
 * Subclasses implement process; callers call parse.
 */
public abstract class JsonTask<InputType, OutputType> {

    private final Context context;

    public JsonTask(Context context) {
        this.context = context;
    }

    public OutputType parse(InputType input) throws OperationApplicationException, RemoteException, JSONException {
        return process(input);
    }

    public abstract OutputType process(InputType input) throws OperationApplicationException, RemoteException, JSONException;

    public Context getContext() {
        return context;
    }

    public ContentResolver getContentResolver() {
        return context.getContentResolver();
    }

    public ContentResolver getResolver() {
        return getContentResolver();
    }
}
