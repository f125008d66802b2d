/*
 * Loads hole data for a round: it requests yardage for the round's course and tee, and
 * HolesSyncTask turns the JSON into a ScoreCard for that round.
 */
package app.request3;

import android.content.Context;
import android.net.Uri;

import org.json.JSONObject;

import app.api.ApiRequestBuilder;
import app.round.ScoreCard;
import com.valrelio.mobile.core.entities.ScoreRef;
import com.valrelio.mobile.parse.JsonTask;
import golf.sync.HolesSyncTask;
import request.RequestFactory;
import server.ParsedServerTask;

public class RoundRequest extends ParsedServerTask<Void, JSONObject, ScoreCard> {

    private ScoreRef round;

    public RoundRequest(Context context, ScoreRef round) {
        super(context, RequestFactory.jsonCacheMemory);
        this.round = round;
    }

    @Override
    protected Uri.Builder buildUrl(ApiRequestBuilder apiBuilder) {
        return apiBuilder.courseYardage(round.getCourseId(), round.getTeeId());
    }

    @Override
    protected JsonTask<JSONObject, ScoreCard> createParser() {
        return new HolesSyncTask(getContext(), round);
    }

    /**
     * A ScoreCard built from the local score ID counts as cached only when hasTotal is true;
     * otherwise null is returned.
     */
    @Override
    protected ScoreCard getCachedResult() {
        final ScoreCard scoreCard = new ScoreCard(round.getLocalScoreId());
        return scoreCard.hasTotal() ? scoreCard : null;
    }
}
