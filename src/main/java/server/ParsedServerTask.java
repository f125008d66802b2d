/*
 * A ServerTask whose response parsing is handed to a JsonTask that the subclass creates.
 * parseResponse is final, so subclasses change parsing only through createParser.
 */
package server;

import android.content.Context;
import android.content.OperationApplicationException;
import android.os.RemoteException;

import com.valrelio.mobile.parse.JsonTask;
import request.RequestFactory;

import org.json.JSONException;

public abstract class ParsedServerTask<SendType, ServerResponseType, EventualResultType> extends ServerTask<SendType, ServerResponseType, EventualResultType> {

    public ParsedServerTask(Context context, RequestFactory<SendType, ServerResponseType> requestGenerator) {
        super(context, requestGenerator);
    }

    /**
     * Lets a subclass choose whether an auth token is added.
     */
    protected ParsedServerTask(Context context, boolean addAuthTokenToParams, RequestFactory<SendType, ServerResponseType> requestGenerator) {
        super(context, addAuthTokenToParams, requestGenerator);
    }

    @Override
    protected final EventualResultType parseResponse(ServerResponseType response) throws OperationApplicationException, RemoteException,
            JSONException {
        // A new parser is created for every response.
        JsonTask<ServerResponseType, EventualResultType> parser = createParser();
        return parser.parse(response);
    }

    protected abstract JsonTask<ServerResponseType, EventualResultType> createParser();
}
