package app.task;

import android.os.AsyncTask;

/**
 * Work off the main thread with its result delivered on the main thread.
 */
public abstract class BackgroundTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
}
