/*
 * Downloads the course data for one course version as raw bytes, then unpacks and stores it
 * through CroweFileHelper, and yields the content URI of the stored file. getCachedResult returns
 * the latest stored URI only when the recorded version matches this task's version. The parser
 * runs parseAndStore before saveCrowe because saving writes the bytes that parsing keeps.
 */
package app.course.download;

import android.app.Activity;
import android.net.Uri;

import com.valrelio.mobile.core.app.score.OutsideViewAreaActivity;

import app.api.ApiRequestBuilder;
import app.crowe.store.CroweFileHelper;
import app.session.DemoCourse;
import com.valrelio.mobile.parse.JsonTask;
import request.RequestFactory;
import server.ParsedServerTask;
import app.preferences.AppPreferences;

public final class CroweDownloadTask extends ParsedServerTask<Void,byte[],Uri> {

    private final long courseId;
    private long courseVersionId;
    private final boolean notifyOnFail;

    public CroweDownloadTask(Activity context, long courseId, long versionId, boolean nofityOnFail) {
        super(context, RequestFactory.byteArrayFactory);

        this.notifyOnFail = nofityOnFail;

        // Both ids must be positive, otherwise IllegalArgumentException is thrown, so a
        // constructed task always holds positive ids.
        if (courseId>0 && versionId > 0) {
            this.courseId = courseId;
            this.courseVersionId = versionId;
        } else {
            throw new IllegalArgumentException("courseId and courseVersionId should be >0.");
        }
    }

    @Override
    protected Uri getCachedResult() {
        boolean isDemoCourse = DemoCourse.getDemoCourseVersionId(getContext())==courseVersionId;
        if (isDemoCourse) { // 无缓存
            return null;
        } else {
            // If it's not demo course, check version
            return AppPreferences.getPreferences(getContext()).getLong("latest_crowe_version_id", -1L) == courseVersionId?
                    CroweFileHelper.latestUri(getContext()) :
                    null;
        }
    }

    @Override
    protected Uri.Builder buildUrl(ApiRequestBuilder urlBuilder) {
        return urlBuilder.courseData(courseId);
    }

    @Override
    protected JsonTask<byte[],Uri> createParser() {
        return new JsonTask<byte[],Uri>(getContext()) {

            @Override
            public Uri process(byte[] raw) {
                CroweFileHelper saver = new CroweFileHelper(getContext());
                // On failure the error flag is true only when the decoded reply carried a
                // DebugMessage, so a missing course payload returns null without starting the
                // activity.
                if (saver.parseAndStore(raw)) {
                    return saver.saveCrowe(courseVersionId);
                } else {
                    if (saver.hasErrorFlag() && notifyOnFail) {
                        OutsideViewAreaActivity.start(getContext());
                    }
                    return null;
                }
            }
        };
    }
}
