/*
 * Builds request URLs as unbuilt Uri.Builder objects for the app's server API, one method per
 * endpoint. Every method except courseData goes through buildEndpoint and buildEndpointUrl. These
 * start from SkyApp's server URI, add a script and an action path segment, and add the fixed
 * platform, dev and gz parameters; the calling method then appends its own parameters. Static
 * methods need no session, while instance methods use the token given to the constructor, mostly
 * as a "session" parameter through buildAuthenticatedEndpoint. Callers can add more parameters
 * before calling build().
 */
package app.api;

import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.text.TextUtils;

import com.valrelio.mobile.core.SkyApp;
import com.valrelio.mobile.core.preferences.UserSettings;

import java.util.Date;
import java.util.UUID;

import app.location.LocationProvider;

public class ApiRequestBuilder {
    /**
     * Set once by the constructor and never empty. It is sent as "session" by
     * buildAuthenticatedEndpoint, as "usersessionid" by uploadImage and as "sessionKey" by
     * courseData.
     */
    private final String authToken;

    public ApiRequestBuilder(String authToken) {
        // TextUtils.isEmpty is true for both null and "", so either one throws here and no
        // instance can hold an empty token.
        if(TextUtils.isEmpty(authToken)) {
            throw new IllegalArgumentException("AuthToken should be not empty. Found instead: \""+authToken+"\"");
        }
        this.authToken = authToken;
    }

    /**
     * Static, so no session is needed. The query carries platform, dev and gz first, then username
     * and hashedpw in that order.
     */
    public static Uri.Builder sessionGuid(String username, String hashedPassword) {
        return buildEndpoint("authorization", "get_session_guid.php")
                .appendQueryParameter("username", username)
                .appendQueryParameter("hashedpw", hashedPassword);
    }

    /**
     * The email is sent under the parameter name "username".
     */
    public static Uri.Builder resetPassword(String email) {
        return buildEndpoint("account", "email_resetPassword.php")
                .appendQueryParameter("username", email);
    }

    public static Uri.Builder courseSearchByLocation(Location position, int radius, int pageSize) {
        String version;
        // Reads the installed app's versionName for the "v" parameter. The same lookup is repeated
        // in courseSearchByKeyword, saveScoreHbh and appendTrackedMarkData.
        try {
            version = SkyApp.getInstance().getPackageManager().getPackageInfo(SkyApp.getInstance().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // If the lookup fails, the URL is still built, with an empty value sent as v=.
            version = "";
        }

        // Coordinates are sent through Double.toString, so a latitude of 47.5 becomes "47.5";
        // radius and pageSize are sent as plain decimal integers.
        return buildEndpoint("courses", "search_courses.php")
                .appendQueryParameter("lat", Double.toString(position.getLatitude()))
                .appendQueryParameter("lng", Double.toString(position.getLongitude()))
                .appendQueryParameter("radius", Integer.toString(radius))
                .appendQueryParameter("page_size", Integer.toString(pageSize))
                .appendQueryParameter("v", version);
    }

    public static Uri.Builder courseSearchByKeyword(String keywords, int pageSize) {
        String version;
        try {
            version = SkyApp.getInstance().getPackageManager().getPackageInfo(SkyApp.getInstance().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            version = "";
        }

        // Uses the same search script as the location search, with keywords in place of lat, lng
        // and radius.
        return buildEndpoint("courses", "search_courses.php")
                .appendQueryParameter("keywords", keywords)
                .appendQueryParameter("page_size", Integer.toString(pageSize))
                .appendQueryParameter("v", version);
    }

    public static Uri.Builder courseDetails(long definitionId) {
        // The id is sent as course_id here, but courseFeatures sends it as definition_id.
        return buildEndpoint("courses", "get_course_details.php")
                .appendQueryParameter("course_id", Long.toString(definitionId));
    }

    public static Uri.Builder courseFeatures(long definitionId) {
        return buildEndpoint("courses", "get_course_features.php")
                .appendQueryParameter("definition_id", Long.toString(definitionId));
    }

    public Uri.Builder trackedRound(String scoreId) {
        return buildAuthenticatedEndpoint("shottracking", "get_tracked_round.php")
                .appendQueryParameter("scoreId", scoreId);
    }

    public Uri.Builder userInfo() {
        return buildAuthenticatedEndpoint("account", "get_user_info.php");
    }

    public Uri.Builder validateReceipt() {
        return buildAuthenticatedEndpoint("account", "validate_android_receipt.php");
    }

    public Uri.Builder saveStatSettings() {
        return buildAuthenticatedEndpoint("scores", "save_stat_settings.php");
    }

    public Uri.Builder syncStat() {
        return buildAuthenticatedEndpoint("scores", "sync_stat.php");
    }

    public Uri.Builder updateBag(String yardages) {
        return buildAuthenticatedEndpoint("equipment", "update_bag.php")
                .appendQueryParameter("data", yardages);
    }

    public Uri.Builder uploadImage(long scoreId, Integer holeNumber) {
        // Zero and negative ids throw before any URL is built.
        if(scoreId <=0) throw new IllegalArgumentException("serverScoreId should be valid >0");

        // Uses the plain endpoint and adds the token itself as "usersessionid", so this URL has no
        // "session" parameter.
        Uri.Builder builder = buildEndpoint("images", "upload_image.php")
                .appendQueryParameter("usersessionid", authToken)
                .appendQueryParameter("scoreid", Long.toString(scoreId));
        // holeNumber is optional and null leaves holenumber out; for example, scoreId 42 with hole
        // 7 adds scoreid=42&holenumber=7.
        if(holeNumber != null) {
            builder = builder.appendQueryParameter("holenumber", Integer.toString(holeNumber));
        }
        return builder;
    }

    public static Uri.Builder imageUrls(long scoreId) {
        if(scoreId <=0) throw new IllegalArgumentException("serverScoreId should be valid >0");

        // No token is used here; the user is identified by the userId field of the UserSettings
        // singleton, sent as a decimal string.
        int userId = UserSettings.getInstance().userId;
        return buildEndpoint("images", "get_image_urls.php")
                .appendQueryParameter("userid", Integer.toString(userId))
                .appendQueryParameter("scoreid", Long.toString(scoreId));
    }

    public Uri.Builder deleteScore(long serverScoreId) {
        return buildAuthenticatedEndpoint("scores", "delete_score.php")
                .appendQueryParameter("scoreid", Long.toString(serverScoreId));
    }

    public Uri.Builder listClubTypes() {
        // The showpenaltyclubs flag is always sent as 1, and no argument can change it.
        return buildAuthenticatedEndpoint("equipment", "list_club_types.php")
                .appendQueryParameter("showpenaltyclubs", "1");
    }

    public String getAuthToken() {
        return authToken;
    }

    private Uri.Builder buildAuthenticatedEndpoint(String script, String action) {
        // The session parameter comes after the fixed platform, dev and gz parameters and before
        // anything the caller appends.
        return buildEndpoint(script, action)
                .appendQueryParameter("session", authToken);
    }

    private static Uri.Builder buildEndpoint(String script, String action) {
        // Always passes true as getServerUri's flag, so every endpoint built through here shares
        // one base URI.
        return buildEndpointUrl(script, action, true);
    }

    private static Uri.Builder buildEndpointUrl(String script, String action, boolean platform) {
        // appendPath encodes each segment, giving base/script/action, and the three fixed query
        // parameters come first in every URL built this way.
        return SkyApp.getInstance()
                .getServerUri(platform)
                .buildUpon()
                .appendPath(script)
                .appendPath(action)
                .appendQueryParameter("platform", "android")
                .appendQueryParameter("dev", "YOUR_DEV_KEY")
                .appendQueryParameter("gz", "1");
    }

    public Uri.Builder saveScoreHbh() {
        String version;
        try {
            version = SkyApp.getInstance().getPackageManager().getPackageInfo(SkyApp.getInstance().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            version = "";
        }

        return buildAuthenticatedEndpoint("scores", "save_score_hbh.php")
                .appendQueryParameter("v", version);
    }

    /**
     * Extends saveScoreHbh, so the query ends with session, v, then fw, device and esn in that
     * order.
     */
    public Uri.Builder saveScoreHbhForDevice(String uniqueDeviceId, String deviceType, String esn) {
        return saveScoreHbh().appendQueryParameter("fw", uniqueDeviceId).appendQueryParameter("device", deviceType).appendQueryParameter("esn", esn);
    }

    public Uri.Builder scoreDetails(long serverScoreId) {
        return buildAuthenticatedEndpoint("scores", "get_score_details.php")
                .appendQueryParameter("score_id", Long.toString(serverScoreId));
    }

    public Uri.Builder scoreUpdateTime() {
        return buildAuthenticatedEndpoint("scores", "get_score_updatetime.php");
    }

    /**
     * The password is not in the URL: the caller sends it in the request's body.
     */
    public static Uri.Builder createAccount(String email, String username, boolean male, String firstName, String lastName) {
        // A male value of true maps to gender=M and false maps to F.
        return buildEndpoint("account", "create_account.php")
                .appendQueryParameter("email", email)
                .appendQueryParameter("username", username)
                .appendQueryParameter("gender", male ? "M" : "F")
                .appendQueryParameter("firstname", firstName)
                .appendQueryParameter("lastname", lastName);
    }

    public Uri.Builder saveTrackedRound() {
        return buildAuthenticatedEndpoint("shottracking", "save_tracked_round.php");
    }

    public Uri.Builder sendLogReport() {
        return buildAuthenticatedEndpoint("reporting", "send_log_report.php");
    }

    public Uri.Builder statAverages() {
        return buildAuthenticatedEndpoint("scores", "get_stat_avgs.php");
    }

    public Uri.Builder statSettings() {
        return buildAuthenticatedEndpoint("scores", "get_stat_settings.php");
    }

    public Uri.Builder autoswingSettings(String Esn, String FirmwareVersion) {
        return buildAuthenticatedEndpoint("shottracking", "get_autoswing_settings.php")
                .appendQueryParameter("esn", Esn)
                .appendQueryParameter("firmwareversion", FirmwareVersion);
    }

    public Uri.Builder deviceAppVersion(String deviceVersion, String deviceAppVersion, LocationProvider deviceType) {
        // deviceVersion is sent as esn and deviceType's toString() as devicetype, so a null
        // deviceType throws NullPointerException here.
        return buildAuthenticatedEndpoint("shottracking", "get_device_app_version.php")
                .appendQueryParameter("esn", deviceVersion)
                .appendQueryParameter("currentappversion", deviceAppVersion)
                .appendQueryParameter("devicetype", deviceType.toString());
    }

    public Uri.Builder roundsForMark(Location pos) {
        // markUTCDate is the current time in whole seconds since the epoch: getTime() gives
        // milliseconds and integer division by 1000 drops the remainder, so 5999 ms becomes 5.
        return buildAuthenticatedEndpoint("shottracking", "get_rounds_for_mark.php")
                .appendQueryParameter("markLatitude", Double.toString(pos.getLatitude()))
                .appendQueryParameter("markLongitude", Double.toString(pos.getLongitude()))
                .appendQueryParameter("markUTCDate", String.valueOf((new Date()).getTime() / 1000));
    }

    public Uri.Builder appendTrackedMarkData(String version, String deviceType, String deviceUUID ) {
        String appVersion;
        try {
            appVersion = SkyApp.getInstance().getPackageManager().getPackageInfo(SkyApp.getInstance().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            appVersion = "";
        }
        // platform=android is appended here as well as by buildEndpointUrl, so it appears twice in
        // this query. fw carries the version argument and esn carries deviceUUID. A fresh random
        // UUID and the current time in milliseconds, not seconds as in roundsForMark, make each
        // URL from this method distinct.
        return buildAuthenticatedEndpoint("shottracking", "append_tracked_mark_data.php")
                .appendQueryParameter("platform", "android")
                .appendQueryParameter("v", appVersion)
                .appendQueryParameter("fw", version)
                .appendQueryParameter("device", deviceType)
                .appendQueryParameter("esn", deviceUUID)
                .appendQueryParameter("random", UUID.randomUUID().toString())
                .appendQueryParameter("timestamp", String.valueOf((new Date()).getTime()));
    }

    public Uri.Builder courseData(long courseID) {

       // Starts from a different base, getMmsServerApi, with one path segment and no platform or
       // gz parameters; the token goes as sessionKey and the id as courseDefID.
       return SkyApp.getInstance().getMmsServerApi().buildUpon()
                .appendPath("GetCourseDataMobile")
                .appendQueryParameter("devKey", "YOUR_DEV_KEY")
                .appendQueryParameter("sessionKey", authToken)
                .appendQueryParameter("mapPackFormat", "Crowe_2.0")
                .appendQueryParameter("courseDefID", String.valueOf(courseID));
    }

    public Uri.Builder courseYardage(long lastCourseID, long lastTeeId) {
        // Both ids are sent as decimal strings, under course_id and tee_id.
        return buildAuthenticatedEndpoint("courses", "get_course_yardage.php")
                .appendQueryParameter("course_id", Long.toString(lastCourseID))
                .appendQueryParameter("tee_id", Long.toString(lastTeeId));
    }

    public Uri.Builder getBag() {
        return buildAuthenticatedEndpoint("equipment", "get_bag.php");
    }
}
