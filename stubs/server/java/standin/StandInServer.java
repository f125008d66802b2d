/*
 * Stand-in for the app's server, which can't be had here: the HTTPS API at
 * https://<server_address>/api4/<script>/<action>.php and the course-map service at
 * <mms_server_api>/GetCourseDataMobile. A JDK HttpsServer on 127.0.0.1 with one request router;
 * every answer comes from the in-memory State (seeded from stubs/server/data), none is canned.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Each request goes through handle, which reads the query string first and then a form or
 * multipart body; both use putIfAbsent, so a query value wins over a body value of the same name.
 * Paths under /api4/ go to dispatch. Its first switch serves the actions that need no session. Its
 * second resolves the session through State.userFor before acting. A State.ApiFailure or an
 * unparsable value becomes the JSON error envelope, and any other exception becomes an HTTP 500.
 * The SSLContext is built once and kept in a static field, so the first data directory given fixes
 * the certificate for every later server and client in the JVM.
 */
public final class StandInServer implements HttpHandler {

    /** The self-signed certificate (CN=localhost, SAN localhost and 127.0.0.1), made once with keytool. */
    public static final String KEYSTORE_FILE = "standin.p12";
    public static final String KEYSTORE_PASSWORD = "standin";

    private static SSLContext sslContext;

    private final HttpsServer server;
    private final ExecutorService executor;
    private final State state;

    private StandInServer(File dataDir, int port) throws IOException {
        this.state = new State(dataDir);
        this.server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        this.server.setHttpsConfigurator(new HttpsConfigurator(sslContext(dataDir)));
        this.server.createContext("/", this);
        this.executor = Executors.newFixedThreadPool(4);
        this.server.setExecutor(executor);
    }

    /** Starts on a free port with the data directory from dataDir(). */
    public static StandInServer start() throws IOException {
        return start(dataDir(), 0);
    }

    public static StandInServer start(File dataDir, int port) throws IOException {
        StandInServer s = new StandInServer(dataDir, port);
        s.server.start();
        return s;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** Value for the app's "server_address" preference. */
    public String getServerAddress() {
        return "127.0.0.1:" + getPort();
    }

    /** Value for the app's "mms_server_api" preference. */
    public String getMmsServerApi() {
        return "https://127.0.0.1:" + getPort() + "/mms";
    }

    public State getState() {
        return state;
    }

    /** stubs/server/data, or the directory in the system property "standin.data". */
    public static File dataDir() {
        return new File(System.getProperty("standin.data", "stubs/server/data"));
    }

    /** Path of the keystore, usable as javax.net.ssl.trustStore (type PKCS12, password "standin"). */
    public static File trustStorePath() {
        return new File(dataDir(), KEYSTORE_FILE);
    }

    /**
     * One SSLContext that serves the stand-in's certificate and trusts only it. Also used by
     * clients: see trustStandIn().
     */
    public static synchronized SSLContext sslContext(File dataDir) {
        if (sslContext == null) {
            try (InputStream in = new FileInputStream(new File(dataDir, KEYSTORE_FILE))) {
                KeyStore ks = KeyStore.getInstance("PKCS12");
                ks.load(in, KEYSTORE_PASSWORD.toCharArray());
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(ks, KEYSTORE_PASSWORD.toCharArray());
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init(ks);
                SSLContext ctx = SSLContext.getInstance("TLS");
                ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
                sslContext = ctx;
            } catch (Exception e) {
                throw new IllegalStateException("Cannot load " + KEYSTORE_FILE + " from " + dataDir, e);
            }
        }
        return sslContext;
    }

    public static SSLContext sslContext() {
        return sslContext(dataDir());
    }

    /**
     * Makes HttpsURLConnection (Volley's HurlStack, Picasso, URL.openStream) trust the stand-in's
     * certificate. Call once in the test JVM before the app's first request.
     */
    public static void trustStandIn() {
        SSLContext ctx = sslContext();
        HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());
        SSLContext.setDefault(ctx);
    }

    /** java standin.StandInServer [port] [dataDir] */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8443;
        File data = args.length > 1 ? new File(args[1]) : dataDir();
        StandInServer s = start(data, port);
        System.out.println("Stand-in server on https://" + s.getServerAddress()
                + " (server_address=" + s.getServerAddress() + ", mms_server_api=" + s.getMmsServerApi() + ")");
    }

    // ---- the request router ----

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> params = new HashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), params);
            byte[] body = readAll(ex.getRequestBody());
            String contentType = ex.getRequestHeaders().getFirst("Content-Type");
            Map<String, byte[]> files = new HashMap<>();
            if (contentType != null && contentType.startsWith("multipart/form-data")) {
                parseMultipart(body, contentType, params, files);
            } else if (body.length > 0) {
                parseForm(new String(body, StandardCharsets.UTF_8), params);
            }
            String base = "https://" + ex.getRequestHeaders().getFirst("Host");

            if (path.startsWith("/api4/")) {
                String route = path.substring("/api4/".length());
                if (route.equals("images/get_image.php")) {
                    State.Image image = state.image(Long.parseLong(params.get("image_id")));
                    if (image == null) {
                        send(ex, 404, "text/plain", "No such image".getBytes(StandardCharsets.UTF_8));
                    } else {
                        send(ex, 200, "image/jpeg", image.scaled(ex.getRequestURI().getRawQuery()));
                    }
                    return;
                }
                sendJson(ex, api(route, params, files, base));
            } else if (path.equals("/mms/GetCourseDataMobile")) {
                send(ex, 200, "text/xml; charset=utf-8", courseDataXml(params).getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/firmware/")) {
                byte[] image = state.firmwareFile(path.substring("/firmware/".length()));
                send(ex, image == null ? 404 : 200, "application/octet-stream", image == null ? new byte[0] : image);
            } else {
                send(ex, 404, "text/plain", ("No such page: " + path).getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The JSON envelope: {code:0, data} or {code, status, message}, always with HTTP 200. */
    private JSONObject api(String route, Map<String, String> p, Map<String, byte[]> files, String base) throws JSONException {
        JSONObject reply = new JSONObject();
        try {
            reply.put("data", dispatch(route, p, files, base));
            reply.put("code", 0);
        } catch (State.ApiFailure f) {
            reply = error(f.code, f.getMessage());
        } catch (JSONException | NumberFormatException e) {
            reply = error(1001, "Invalid request: " + e.getMessage());
        }
        return reply;
    }

    private static JSONObject error(int code, String message) throws JSONException {
        return new JSONObject().put("code", code).put("status", "error").put("message", message);
    }

    private JSONObject dispatch(String route, Map<String, String> p, Map<String, byte[]> files, String base) throws JSONException {
        switch (route) {
            case "authorization/get_session_guid.php":
                return state.login(req(p, "username"), req(p, "hashedpw"));
            case "account/create_account.php":
                return state.createAccount(req(p, "email"), req(p, "username"), req(p, "password"), req(p, "gender"),
                        req(p, "firstname"), req(p, "lastname"));
            case "account/email_resetPassword.php":
                return state.resetPassword(req(p, "username"));
            case "courses/search_courses.php":
                return state.searchCourses(p.get("keywords"), p.get("lat"), p.get("lng"), p.get("radius"),
                        p.get("page_size"), p.get("page"));
            case "courses/get_course_details.php":
                return state.courseDetails(num(p, "course_id"));
            case "courses/get_course_features.php":
                return state.courseFeatures(num(p, "definition_id"));
            case "images/get_image_urls.php":
                return state.imageUrls(num(p, "userid"), num(p, "scoreid"), base);
            case "images/upload_image.php": {
                int user = state.userFor(p.get("usersessionid"));
                return state.uploadImage(user, num(p, "scoreid"), p.containsKey("holenumber") ? (int) num(p, "holenumber") : null,
                        files.get("image"), base);
            }
            default:
                break;
        }
        // Everything else needs a session.
        int user = state.userFor(p.get("session"));
        switch (route) {
            case "account/get_user_info.php":
                return state.userInfo(user);
            case "account/validate_android_receipt.php":
                return state.validateReceipt(user, req(p, "receipt"), req(p, "signature"), req(p, "customerid"));
            case "courses/get_course_yardage.php":
                return state.courseYardage(num(p, "course_id"), num(p, "tee_id"));
            case "scores/sync_stat.php":
                return state.statTypes();
            case "scores/get_stat_settings.php":
                return state.statSettings(user);
            case "scores/save_stat_settings.php":
                return state.saveStatSettings(user, req(p, "data"));
            case "scores/get_stat_avgs.php":
                return state.statAverages(user);
            case "scores/get_score_updatetime.php":
                return state.scoreUpdateTimes(user);
            case "scores/get_score_details.php":
                return state.scoreDetails(user, num(p, "score_id"));
            case "scores/save_score_hbh.php":
                return state.saveScore(user, new JSONObject(req(p, "data")).getJSONObject("score"));
            case "scores/delete_score.php":
                return state.deleteScore(user, num(p, "scoreid"));
            case "shottracking/get_rounds_for_mark.php":
                return state.roundsForMark(user, dbl(p, "markLatitude"), dbl(p, "markLongitude"), num(p, "markUTCDate"));
            case "shottracking/save_tracked_round.php":
                return state.saveTrackedRound(user, new JSONObject(req(p, "data")));
            case "shottracking/get_tracked_round.php":
                return state.trackedRound(user, num(p, "scoreId"));
            case "shottracking/append_tracked_mark_data.php":
                return state.appendMarks(user, req(p, "data"), p.get("esn"));
            case "shottracking/get_autoswing_settings.php":
                return state.autoswingSettings(req(p, "esn"));
            case "shottracking/get_device_app_version.php":
                return state.deviceAppVersion(p.get("devicetype"), p.get("currentappversion"), base);
            case "equipment/list_club_types.php":
                return state.clubTypes("1".equals(p.get("showpenaltyclubs")));
            case "equipment/get_bag.php":
                return state.bag(user);
            case "equipment/update_bag.php":
                return state.updateBag(user, req(p, "data"));
            case "reporting/send_log_report.php":
                return state.logReport(user, p.get("log"), p.get("note"));
            default:
                throw new State.ApiFailure(1, "Unknown action " + route);
        }
    }

    /**
     * The course-map service's XML: base64Binary holds base64 of an inner XML document with
     * SystemCourses (base64 of the Crowe_2.0 file) or DebugMessage (the error the app handles).
     */
    private String courseDataXml(Map<String, String> p) throws JSONException {
        String inner;
        try {
            if (!"Crowe_2.0".equals(p.get("mapPackFormat"))) {
                throw new State.ApiFailure(1, "Unsupported map pack format " + p.get("mapPackFormat"));
            }
            state.userFor(p.get("sessionKey"));
            byte[] crowe = state.courseMap(num(p, "courseDefID"));
            inner = "<CourseData><SystemCourses>" + Base64.getEncoder().encodeToString(crowe) + "</SystemCourses></CourseData>";
        } catch (State.ApiFailure f) {
            inner = "<CourseData><DebugMessage>" + escapeXml(f.getMessage()) + "</DebugMessage></CourseData>";
        }
        String encoded = Base64.getEncoder().encodeToString(
                ("<?xml version=\"1.0\" encoding=\"utf-8\"?>" + inner).getBytes(StandardCharsets.UTF_8));
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<base64Binary>" + encoded + "</base64Binary>";
    }

    // ---- small helpers ----

    private static String req(Map<String, String> p, String name) {
        String v = p.get(name);
        if (v == null || v.isEmpty()) {
            throw new State.ApiFailure(1001, "Missing parameter " + name);
        }
        return v;
    }

    private static long num(Map<String, String> p, String name) {
        try {
            return Long.parseLong(req(p, name).trim());
        } catch (NumberFormatException e) {
            throw new State.ApiFailure(1001, "Invalid parameter " + name);
        }
    }

    private static double dbl(Map<String, String> p, String name) {
        try {
            return Double.parseDouble(req(p, name).trim());
        } catch (NumberFormatException e) {
            throw new State.ApiFailure(1001, "Invalid parameter " + name);
        }
    }

    private static String escapeXml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void sendJson(HttpExchange ex, JSONObject json) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** application/x-www-form-urlencoded; a repeated name keeps its first value. */
    private static void parseForm(String form, Map<String, String> into) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            into.putIfAbsent(name, value);
        }
    }

    /** multipart/form-data: text parts go to params, parts with a filename to files. */
    private static void parseMultipart(byte[] body, String contentType, Map<String, String> params, Map<String, byte[]> files) {
        String boundary = null;
        for (String part : contentType.split(";")) {
            part = part.trim();
            if (part.startsWith("boundary=")) {
                boundary = part.substring("boundary=".length()).replace("\"", "");
            }
        }
        if (boundary == null) {
            return;
        }
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            start += 2; // CRLF after the delimiter
            int next = indexOf(body, delimiter, start);
            if (next < 0) {
                break;
            }
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headersEnd < 0 || headersEnd > next) {
                break;
            }
            String headers = new String(body, start, headersEnd - start, StandardCharsets.ISO_8859_1);
            int contentStart = headersEnd + 4;
            int contentEnd = next - 2; // CRLF before the next delimiter
            byte[] content = java.util.Arrays.copyOfRange(body, contentStart, Math.max(contentStart, contentEnd));
            String name = headerParam(headers, "name");
            if (name != null) {
                if (headerParam(headers, "filename") != null) {
                    files.put(name, content);
                } else {
                    params.putIfAbsent(name, new String(content, StandardCharsets.UTF_8));
                }
            }
            pos = next;
        }
    }

    private static String headerParam(String headers, String name) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + name + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
