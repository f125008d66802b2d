/*
 * Turns a server reply into course bytes, stores them encrypted behind a content provider URI, and
 * decrypts them into a private file on demand. parseAndStore peels nested XML and Base64 layers
 * and keeps the result in courseData, and saveCrowe must follow it to write that data. loadCrowe
 * reads the data back into course.crowe. Both directions take their key from buildCacheKey on the
 * version id, and useStreamCopy picks cipher or plain copy for both, so save and load must use the
 * same id and the same switch value.
 */
package app.crowe.store;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.valrelio.skycaddie.R;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;

import org.xmlpull.v1.XmlPullParserException;

import app.session.AesFileCipher;
import app.session.DemoCourse;
import app.preferences.AppPreferences;

public final class CroweFileHelper {

    /**
     * Shared by saveCrowe and copyToFile: true routes both through AesFileCipher, false copies
     * bytes unchanged.
     */
    private static boolean useStreamCopy = true;
    private Context context;
    private byte[] courseData;
    /**
     * Set by decodeCourses; it is true only when the reply carried a DebugMessage.
     */
    private boolean hasError;

    /**
     * The demo course lives under /demo, while every other version shares the single /latest URI,
     * so saving a new version replaces the previous one.
     */
    private static Uri buildUri(Context context, boolean demo) {
        return demo?
                Uri.parse("content://"+context.getString(R.string.content_provider_crowe)+"/demo")
                :CroweFileHelper.latestUri(context);
    }

    public static Uri latestUri(Context context) {
        return Uri.parse("content://"+context.getString(R.string.content_provider_crowe)+"/latest");
    }

    /**
     * Joins the id with its digits reversed, e.g. 123 gives "123<->321", so save and load derive
     * the same string for the same id.
     */
    private static String buildCacheKey(long courseVersionId) {
        long copy = courseVersionId;
        return courseVersionId + "<->" +  new StringBuilder(String.valueOf(copy)).reverse().toString();
    }

    public CroweFileHelper(Context context) {
        this.context = context;
    }

    /**
     * Returns the text right after the first start tag with this name. When the tag is absent or
     * the data does not parse it returns an empty string, so callers test with TextUtils.isEmpty
     * instead of catching.
     */
    private String readXmlTag(byte[] data, String tag) {
        ByteArrayInputStream in = new ByteArrayInputStream(data);
        try {
            XmlTagReader reader = new XmlTagReader(in);
            return reader.readTagText(tag);
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            // Tag not present; fall through and return an empty string
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return "";
    }

    private byte[] decodeCourses(final byte[] source) {
        // The reply has two layers: the base64Binary element holds Base64 text whose decoded bytes
        // form a second XML document.
        String base64Encoded = readXmlTag(source,"base64Binary");
        byte[] decoded = Base64.decode(base64Encoded, Base64.DEFAULT);
        // Cleared on every call so the flag describes only the latest reply.
        this.hasError = false;
        String messageText = readXmlTag(decoded, "DebugMessage");
        if (!TextUtils.isEmpty(messageText)) {
            Log.v("!!!!", "errorMessage = " + messageText);
            this.hasError = true;
            return null;
        }
        // SystemCourses also holds Base64 text, and its decoded bytes are the course data; an
        // absent or empty tag gives null.
        String systemCourses = readXmlTag(decoded, "SystemCourses");
        return!TextUtils.isEmpty(systemCourses)?
                Base64.decode(systemCourses, Base64.DEFAULT) :
                null;
    }

    /**
     * Returns true only for non-empty course bytes, which stay in courseData for the following
     * saveCrowe to write.
     */
    public boolean parseAndStore(final byte[] raw) {
        courseData = decodeCourses(raw);
        return courseData!=null && courseData.length!=0;
    }

    /**
     * Writes to course.crowe in the app's files directory, replacing any earlier copy, and returns
     * that file, or null on an I/O error.
     */
    private File copyToFile(final ParcelFileDescriptor in, final String aesKeyHex) {
        File outputFile = new File(context.getFilesDir(), "course.crowe");
        AesFileCipher cipher = new AesFileCipher(aesKeyHex);
        InputStream inStream = null;
        OutputStream outStream = null;
        try {
            inStream = new FileInputStream(in.getFileDescriptor());
            outStream = new FileOutputStream(outputFile);
            if (!useStreamCopy) {
                byte[] buf = new byte[524288];
                int len;
                while ((len = inStream.read(buf, 0, buf.length)) > 0) {
                    outStream.write(buf, 0, len);
                }
            } else {
                cipher.decrypt(inStream, outStream);
            }

            inStream.close();
            outStream.close();
            return outputFile;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            closeQuietly(inStream);
            closeQuietly(outStream);
        }
    }

    /**
     * Only the demo version or the version recorded as latest can be loaded; any other id, a
     * missing provider file or a failed copy gives null.
     */
    public File loadCrowe(long courseVersionId) {
        boolean isDemoCourse = DemoCourse.getDemoCourseVersionId(context) ==courseVersionId;

        // Demo course always fine, check version if not demo
        if (isDemoCourse || AppPreferences.getPreferences(context).getLong("latest_crowe_version_id",-1L)==courseVersionId) {
            String cacheKey = buildCacheKey(courseVersionId);
            Uri uri = buildUri(context,isDemoCourse);
            try {
                ContentResolver resolver = context.getContentResolver();
                ParcelFileDescriptor pfd = resolver.openFileDescriptor(uri, "r");
                if (pfd == null) {
                    return null;
                }
                try {
                    return copyToFile(pfd,cacheKey);
                } finally {
                    closeQuietly(pfd);
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public boolean hasErrorFlag() {
        return hasError;
    }

    private static void closeQuietly(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public Uri saveCrowe(long courseVersionId) {
        boolean isDemoCourse = DemoCourse.getDemoCourseVersionId(context) ==courseVersionId;
        if (!isDemoCourse) {
            // The version is recorded before writing, so getCachedResult and loadCrowe accept it
            // whether or not the write below succeeds.
            AppPreferences.getPreferences(context).edit().putLong("latest_crowe_version_id", courseVersionId).apply();
        }
        Log.v("!!!CroweFileHelper", "saveCroweWithCourses");
        String cacheKey = buildCacheKey(courseVersionId);
        AesFileCipher cipher = new AesFileCipher(cacheKey);

        Uri uri = buildUri(context,isDemoCourse);
        ParcelFileDescriptor pfd = null;
        FileOutputStream fileOutputStream = null;
        try {
            ContentResolver resolver = context.getContentResolver();
            pfd = resolver.openFileDescriptor(uri, "w");

            fileOutputStream = new FileOutputStream(pfd.getFileDescriptor());

            // This branch must match the one in copyToFile, or the stored bytes will not come back
            // as course data on load.
            if (useStreamCopy) {
                cipher.encrypt(courseData,fileOutputStream);
            } else {
                fileOutputStream.write(courseData, 0, courseData.length);
            }
            fileOutputStream.close();
            pfd.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Log.v("!!!CroweFileHelper", "saveCroweWithCourses FileNotFoundException ");
        } catch (IOException e) {
            e.printStackTrace();
            Log.v("!!!CroweFileHelper", "saveCroweWithCourses IOException");
        } finally {
            closeQuietly(fileOutputStream);
            closeQuietly(pfd);
        }
        // The URI is returned in every case; write errors are only logged.
        return uri;
    }

}
