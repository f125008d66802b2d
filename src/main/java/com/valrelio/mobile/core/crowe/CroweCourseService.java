/*
 * Loads a course from its stored map file in the background and hands it to the caller through a
 * callback. Clients bind in-process, get the service object from LocalBinder and call loadCourse;
 * an AsyncTask runs readCourse off the main thread and delivers the result in onPostExecute.
 * readCourse asks CroweFileHelper for the file, opens a FileDataSource and walks the reader's
 * packs until one has a course. Parse messages go to logcat through the shared ErrorListener.
 */
package com.valrelio.mobile.core.crowe;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import app.crowe.store.CroweFileHelper;
import golf.Course;
import golf.course.CourseFileReader;
import golf.course.ErrorListener;
import golf.course.FormatException;
import golf.io.FileDataSource;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Bound service that reads the stored course map of a course version into a golf.Course, off the
 * main thread.
 */
public class CroweCourseService extends Service {

    private static final String TAG = "CroweCourseService";

    /**
     * Gets the loaded course on the main thread, or null when it could not be read.
     */
    public interface CourseCallback {
        void onCourseLoaded(Course course);
    }

    /**
     * Works only within the app's process: the binder hands back the service object itself rather
     * than a proxy.
     */
    public class LocalBinder extends Binder {
        CroweCourseService getService() {
            return CroweCourseService.this;
        }
    }

    private final IBinder binder = new LocalBinder();

    /**
     * Routes CourseFileReader messages to logcat at the matching level; readCourse also reports
     * the no-course case through it.
     */
    private final ErrorListener errorListener = new ErrorListener() {
        @Override
        public void onError(String message) {
            Log.e(TAG, message);
        }

        @Override
        public void onWarning(String message) {
            Log.w(TAG, message);
        }

        @Override
        public void onInfo(String message) {
            Log.i(TAG, message);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Reads the first course of the stored file; the file holds the map of one course version.
     */
    private Course readCourse(long courseVersionId) {
        File file = new CroweFileHelper(this).loadCrowe(courseVersionId);
        // A version with no stored file yields null, the same result as a read failure, so a
        // callback cannot tell the two apart.
        if (file == null) {
            return null;
        }
        FileDataSource source = null;
        try {
            source = new FileDataSource(file);
            CourseFileReader reader = new CourseFileReader(source, errorListener);
            // Takes the first course id of the first pack that has any; for example, pack A with
            // no courses and pack B with courses [7, 9] give course 7 of B.
            for (long packId : reader.getPackIds()) {
                List<Long> courseIds = reader.getCourseIds(packId);
                if (!courseIds.isEmpty()) {
                    return reader.getCourse(packId, courseIds.get(0));
                }
            }
            errorListener.onError("No course in " + file);
        } catch (FormatException | IOException e) {
            Log.e(TAG, "Cannot read course " + courseVersionId, e);
        } finally {
            // The source is still null if the FileDataSource constructor threw, so only an opened
            // source is closed; a failure while closing is ignored.
            if (source != null) {
                try {
                    source.close();
                } catch (IOException ignored) {
                }
            }
        }
        return null;
    }

    public void loadCourse(final long courseVersionId, final CourseCallback callback) {
        // Each call starts a new task, so several requests can be in flight at once.
        new AsyncTask<Void, Void, Course>() {
            @Override
            protected Course doInBackground(Void... params) {
                return readCourse(courseVersionId);
            }

            @Override
            protected void onPostExecute(Course course) {
                // Runs on the main thread; the callback is called with null on any failure.
                callback.onCourseLoaded(course);
            }
        }.execute();
    }
}
