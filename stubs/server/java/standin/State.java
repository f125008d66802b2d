/*
 * Stand-in for the app's server: its whole state, kept in memory and seeded from the data files in
 * stubs/server/data (accounts, course catalogue, stat types, club types, device firmware). Every
 * answer of the stand-in is computed here from this state. All methods are synchronized, as the
 * server answers on several threads.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.imageio.ImageIO;

public final class State {

    /** An error the app receives as {code, status, message}. */
    public static final class ApiFailure extends RuntimeException {
        final int code;

        ApiFailure(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** An uploaded photo. */
    public static final class Image {
        final int userId;
        final long scoreId;
        final Integer holeNum;
        final byte[] bytes;

        Image(int userId, long scoreId, Integer holeNum, byte[] bytes) {
            this.userId = userId;
            this.scoreId = scoreId;
            this.holeNum = holeNum;
            this.bytes = bytes;
        }

        /**
         * The bytes for a URL the app built: "&scaling=fit" alone is the photo as uploaded;
         * maxwidth/maxheight with a last scaling=crop fill that box and crop the overflow, with
         * scaling=fit they fit into it. Bytes that are no decodable image are served as they are.
         */
        byte[] scaled(String rawQuery) {
            Map<String, String> last = new LinkedHashMap<>();
            for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    last.put(pair.substring(0, eq), pair.substring(eq + 1));
                }
            }
            if (!last.containsKey("maxwidth") || !last.containsKey("maxheight")) {
                return bytes;
            }
            try {
                BufferedImage src = ImageIO.read(new ByteArrayInputStream(bytes));
                if (src == null) {
                    return bytes;
                }
                int w = Integer.parseInt(last.get("maxwidth"));
                int h = Integer.parseInt(last.get("maxheight"));
                boolean crop = "crop".equals(last.get("scaling"));
                double sx = (double) w / src.getWidth();
                double sy = (double) h / src.getHeight();
                double scale = crop ? Math.max(sx, sy) : Math.min(sx, sy);
                int sw = Math.max(1, (int) Math.round(src.getWidth() * scale));
                int sh = Math.max(1, (int) Math.round(src.getHeight() * scale));
                int outW = crop ? w : sw;
                int outH = crop ? h : sh;
                BufferedImage out = new BufferedImage(outW, outH, BufferedImage.TYPE_INT_RGB);
                Graphics2D g = out.createGraphics();
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                g.drawImage(src, (outW - sw) / 2, (outH - sh) / 2, sw, sh, null);
                g.dispose();
                ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
                ImageIO.write(out, "jpg", jpeg);
                return jpeg.toByteArray();
            } catch (IOException | RuntimeException e) {
                return bytes;
            }
        }
    }

    private static final double YARDS_PER_DEGREE_LAT = 111320.0 / 0.9144;
    private static final int PUTTER = 26;
    private static final int DRIVER = 1;
    private static final int OUT_OF_BOUNDS = 33;

    private final File dataDir;
    private final Map<Integer, JSONObject> users = new LinkedHashMap<>();
    private final Map<String, Integer> sessions = new LinkedHashMap<>();
    private final List<JSONObject> courses = new ArrayList<>();
    private final JSONArray statTypes;
    private final JSONArray clubTypes;
    private final JSONObject defaultBag;
    private final JSONObject devices;
    private final Map<Integer, Map<Integer, JSONObject>> statSettings = new LinkedHashMap<>();
    private final Map<Integer, JSONObject> bags = new LinkedHashMap<>();
    private final Map<Long, JSONObject> scores = new LinkedHashMap<>();
    private final Map<Long, JSONObject> trackedRounds = new LinkedHashMap<>();
    private final Map<Integer, JSONArray> marks = new LinkedHashMap<>();
    private final Map<Long, Image> images = new LinkedHashMap<>();
    private final Map<Integer, List<JSONObject>> logReports = new LinkedHashMap<>();
    private final Map<Integer, List<JSONObject>> receipts = new LinkedHashMap<>();
    private final List<String> passwordResets = new ArrayList<>();
    private final Map<String, JSONObject> autoswing = new LinkedHashMap<>();
    private long nextScoreId = 50001;
    private long nextImageId = 1;
    private long nextReportId = 1;
    private int nextBagId = 301;

    public State(File dataDir) throws IOException {
        this.dataDir = dataDir;
        try {
            JSONArray accounts = read("accounts.json").getJSONArray("accounts");
            for (int i = 0; i < accounts.length(); i++) {
                JSONObject a = accounts.getJSONObject(i);
                users.put(a.getInt("id"), a);
            }
            JSONArray catalogue = read("courses.json").getJSONArray("courses");
            for (int i = 0; i < catalogue.length(); i++) {
                courses.add(catalogue.getJSONObject(i));
            }
            statTypes = read("stat_types.json").getJSONArray("stats");
            JSONObject clubs = read("clubs.json");
            clubTypes = clubs.getJSONArray("clubs");
            defaultBag = clubs.getJSONObject("default_bag");
            devices = read("devices.json");
        } catch (JSONException e) {
            throw new IOException("Bad seed data in " + dataDir, e);
        }
    }

    private JSONObject read(String name) throws IOException, JSONException {
        return new JSONObject(new String(Files.readAllBytes(new File(dataDir, name).toPath()), StandardCharsets.UTF_8));
    }

    // ---- accounts and sessions ----

    /** The user of a session token; 1018 without one, 1015 for an unknown or ended one. */
    public synchronized int userFor(String token) {
        if (token == null || token.isEmpty()) {
            throw new ApiFailure(1018, "A session is required");
        }
        Integer user = sessions.get(token);
        if (user == null) {
            throw new ApiFailure(1015, "The session has expired, please sign in again");
        }
        return user;
    }

    /** A new session for a user, as a sign-in gives; for tests that start signed in. */
    public synchronized String newSession(int userId) {
        String token = UUID.randomUUID().toString();
        sessions.put(token, userId);
        return token;
    }

    public synchronized Integer findUserId(String usernameOrEmail) {
        for (JSONObject u : users.values()) {
            if (u.optString("username").equalsIgnoreCase(usernameOrEmail)
                    || u.optString("email").equalsIgnoreCase(usernameOrEmail)) {
                return u.optInt("id");
            }
        }
        return null;
    }

    synchronized JSONObject login(String username, String hashedpw) throws JSONException {
        Integer id = findUserId(username);
        if (id == null || !users.get(id).getString("hashedpw").equalsIgnoreCase(hashedpw)) {
            throw new ApiFailure(1000, "Wrong username or password");
        }
        return new JSONObject().put("session-guid", newSession(id));
    }

    public synchronized JSONObject createAccount(String email, String username, String password, String gender,
                                          String firstName, String lastName) throws JSONException {
        if (!gender.equals("M") && !gender.equals("F")) {
            throw new ApiFailure(1001, "Gender must be M or F");
        }
        if (!email.contains("@")) {
            throw new ApiFailure(1001, "Invalid e-mail address");
        }
        if (findUserId(username) != null) {
            throw new ApiFailure(1002, "The username " + username + " is already taken");
        }
        if (findUserId(email) != null) {
            throw new ApiFailure(1003, "An account with this e-mail already exists");
        }
        int id = 1;
        for (int existing : users.keySet()) {
            id = Math.max(id, existing + 1);
        }
        JSONObject u = new JSONObject()
                .put("id", id).put("username", username).put("hashedpw", md5Hex(password))
                .put("email", email).put("firstName", firstName).put("lastName", lastName).put("gender", gender)
                .put("member_level", 0).put("is_private", false).put("is_premium", false).put("is_trial", false)
                .put("expire_date", JSONObject.NULL).put("unit_of_measure", "yards").put("handicap", JSONObject.NULL)
                .put("avatar", new JSONObject().put("width", 64).put("height", 64).put("src", ""));
        users.put(id, u);
        return new JSONObject().put("session-guid", newSession(id)).put("id", id).put("username", username);
    }

    synchronized JSONObject resetPassword(String usernameOrEmail) throws JSONException {
        Integer id = findUserId(usernameOrEmail);
        if (id == null) {
            throw new ApiFailure(1001, "No account with the username or e-mail " + usernameOrEmail);
        }
        String email = users.get(id).getString("email");
        passwordResets.add(email);
        return new JSONObject().put("message", "Instructions to reset your password were sent to " + email);
    }

    /** The e-mail addresses a password reset was sent to, oldest first. */
    public synchronized List<String> passwordResets() {
        return new ArrayList<>(passwordResets);
    }

    /** The user JSON that UserSettings reads. A premium membership ends at its expire_date. */
    synchronized JSONObject userInfo(int userId) throws JSONException {
        JSONObject u = users.get(userId);
        long expires = u.isNull("expire_date") ? 0 : u.getLong("expire_date");
        boolean premium = u.getBoolean("is_premium") && (expires == 0 || expires > now());
        JSONObject out = new JSONObject();
        for (String key : new String[]{"id", "username", "email", "firstName", "lastName", "gender", "member_level",
                "is_private", "is_trial", "expire_date", "unit_of_measure", "handicap", "avatar"}) {
            out.put(key, u.opt(key) == null ? JSONObject.NULL : u.opt(key));
        }
        out.put("is_premium", premium);
        out.put("avg_score", averageScore(userId));
        return out;
    }

    /** The products the app sells (billing.BillingHelper). */
    private static final List<String> PRODUCTS = Arrays.asList("scmpremium0318", "skycaddiepro01");

    /**
     * Records a purchase receipt for the user; the user is premium for a year from the purchase. Only a
     * purchased receipt of a product the app sells, signed as the billing stand-in signs (the SHA-256
     * digest of the receipt, base64), is taken.
     */
    synchronized JSONObject validateReceipt(int userId, String receipt, String signature, String customerId) throws JSONException {
        if (!customerId.equals(String.valueOf(userId))) {
            throw new ApiFailure(1001, "The customer id does not match the session");
        }
        JSONObject purchase;
        try {
            purchase = new JSONObject(receipt);
        } catch (JSONException e) {
            throw new ApiFailure(1001, "The receipt is not a purchase");
        }
        if (!signature.equals(signatureOf(receipt))) {
            throw new ApiFailure(1001, "The receipt's signature is not valid");
        }
        if (purchase.optInt("purchaseState", -1) != 0) {
            throw new ApiFailure(1001, "The receipt is not a completed purchase");
        }
        String product = null;
        JSONArray productIds = purchase.optJSONArray("productIds");
        for (int i = 0; productIds != null && i < productIds.length(); i++) {
            if (PRODUCTS.contains(productIds.optString(i))) {
                product = productIds.getString(i);
            }
        }
        if (product == null) {
            throw new ApiFailure(1001, "The receipt is not for a membership");
        }
        String token = purchase.optString("purchaseToken", receipt);
        for (Map.Entry<Integer, List<JSONObject>> e : receipts.entrySet()) {
            for (JSONObject r : e.getValue()) {
                if (e.getKey() != userId && r.getString("purchaseToken").equals(token)) {
                    throw new ApiFailure(1001, "The receipt belongs to another account");
                }
            }
        }
        long purchased = purchase.optLong("purchaseTime", now() * 1000) / 1000;
        long expires = purchased + 365L * 24 * 3600;
        receipts.computeIfAbsent(userId, k -> new ArrayList<>()).add(new JSONObject()
                .put("receipt", receipt).put("signature", signature).put("purchaseToken", token)
                .put("productId", product).put("expire_date", expires));
        JSONObject u = users.get(userId);
        u.put("is_premium", true).put("is_trial", false).put("member_level", Math.max(2, u.getInt("member_level")))
                .put("expire_date", Math.max(expires, u.isNull("expire_date") ? 0 : u.getLong("expire_date")));
        return new JSONObject().put("valid", true).put("productId", product)
                .put("expire_date", u.getLong("expire_date"));
    }

    private static String signatureOf(String receipt) {
        try {
            return Base64.getEncoder().encodeToString(
                    MessageDigest.getInstance("SHA-256").digest(receipt.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Test hook: the user is a premium member until expireDate (seconds), as a validated purchase leaves him. */
    public synchronized void makePremium(int userId, long expireDate) throws JSONException {
        JSONObject u = users.get(userId);
        u.put("is_premium", true).put("is_trial", false).put("member_level", Math.max(2, u.getInt("member_level")))
                .put("expire_date", expireDate);
    }

    /** Puts the user on a trial membership that ends at expireDate (seconds), as the site's sign-up offer does. */
    public synchronized void startTrial(int userId, long expireDate) throws JSONException {
        users.get(userId).put("is_trial", true).put("expire_date", expireDate);
    }

    public synchronized List<JSONObject> receipts(int userId) {
        return new ArrayList<>(receipts.getOrDefault(userId, new ArrayList<>()));
    }

    // ---- courses ----

    private JSONObject courseById(long id) {
        for (JSONObject c : courses) {
            if (c.optLong("id") == id) {
                return c;
            }
        }
        return null;
    }

    private JSONObject courseByDefinition(long defId) {
        for (JSONObject c : courses) {
            if (c.optLong("courseDefId") == defId) {
                return c;
            }
        }
        return null;
    }

    private JSONObject courseOfTee(long teeId) throws JSONException {
        for (JSONObject c : courses) {
            if (teeOf(c, teeId) != null) {
                return c;
            }
        }
        return null;
    }

    private static JSONObject teeOf(JSONObject course, long teeId) throws JSONException {
        JSONArray tees = course.getJSONArray("tees");
        for (int i = 0; i < tees.length(); i++) {
            if (tees.getJSONObject(i).getLong("id") == teeId) {
                return tees.getJSONObject(i);
            }
        }
        return null;
    }

    private static JSONObject hole(JSONObject course, int num) throws JSONException {
        JSONArray holes = course.getJSONArray("hole_list");
        return num >= 1 && num <= holes.length() ? holes.getJSONObject(num - 1) : null;
    }

    private static String courseName(JSONObject c) {
        return c.optString("facility") + ":" + c.optString("course");
    }

    private static JSONObject mapInfo(JSONObject c) throws JSONException {
        return new JSONObject().put("version_id", c.getLong("courseVersionId")).put("hole_images", c.getInt("hole_images"));
    }

    private static JSONArray teeList(JSONObject c) throws JSONException {
        JSONArray out = new JSONArray();
        JSONArray tees = c.getJSONArray("tees");
        for (int i = 0; i < tees.length(); i++) {
            out.put(new JSONObject().put("id", tees.getJSONObject(i).getLong("id")).put("name", tees.getJSONObject(i).getString("name")));
        }
        return out;
    }

    /** A course as the search lists it: course table columns plus tees and map. */
    private static JSONObject courseEntry(JSONObject c) throws JSONException {
        JSONObject e = new JSONObject();
        for (String key : new String[]{"id", "courseDefId", "courseVersionId", "facility_id", "city", "state", "latitude",
                "longitude", "holes", "rating", "isMapped", "isMemberMapped", "isProfessionallyMapped"}) {
            e.put(key, c.get(key));
        }
        e.put("name", courseName(c));
        e.put("hasHoleImage", c.getInt("hole_images"));
        e.put("tees", teeList(c));
        e.put("map", mapInfo(c));
        return e;
    }

    /** Keywords (every word must occur) or a circle (radius in miles, nearest first); paged. */
    synchronized JSONObject searchCourses(String keywords, String lat, String lng, String radius, String pageSize,
                                          String page) throws JSONException {
        List<JSONObject> found = new ArrayList<>();
        final Map<JSONObject, Double> distance = new LinkedHashMap<>();
        if (keywords != null) {
            String[] words = keywords.trim().toLowerCase(Locale.US).split("\\s+");
            for (JSONObject c : courses) {
                String text = (c.optString("facility") + " " + c.optString("course") + " " + c.optString("city") + " "
                        + c.optString("state") + " " + c.optString("zip")).toLowerCase(Locale.US);
                boolean all = true;
                for (String w : words) {
                    all &= text.contains(w);
                }
                if (all) {
                    found.add(c);
                }
            }
        } else {
            if (lat == null || lng == null) {
                throw new ApiFailure(1001, "Missing parameter keywords or lat and lng");
            }
            double la = Double.parseDouble(lat), lo = Double.parseDouble(lng);
            double miles = radius == null ? 10 : Double.parseDouble(radius);
            for (JSONObject c : courses) {
                double d = yards(la, lo, c.getDouble("latitude"), c.getDouble("longitude")) / 1760.0;
                if (d <= miles) {
                    found.add(c);
                    distance.put(c, d);
                }
            }
            found.sort((a, b) -> Double.compare(distance.get(a), distance.get(b)));
        }
        int size = pageSize == null ? 50 : Math.max(1, Integer.parseInt(pageSize));
        int pageNo = page == null ? 1 : Math.max(1, Integer.parseInt(page));
        JSONArray list = new JSONArray();
        for (int i = (pageNo - 1) * size; i < Math.min(found.size(), pageNo * size); i++) {
            list.put(courseEntry(found.get(i)));
        }
        return new JSONObject().put("courses", list).put("total", found.size()).put("page", pageNo).put("page_size", size);
    }

    synchronized JSONObject courseDetails(long courseId) throws JSONException {
        JSONObject c = courseById(courseId);
        if (c == null) {
            throw new ApiFailure(1001, "No course " + courseId);
        }
        JSONObject e = courseEntry(c);
        for (String key : new String[]{"phone", "address1", "zip"}) {
            e.put(key, c.get(key));
        }
        e.put("is_mapped", c.getInt("isMapped"));
        JSONObject details = c.getJSONObject("details");
        for (Iterator<String> it = details.keys(); it.hasNext(); ) {
            String key = it.next();
            e.put(key, details.get(key));
        }
        return new JSONObject().put("course", e);
    }

    /** A course definition's ids and hole geometry (tee, green front/centre/back, hazards). */
    synchronized JSONObject courseFeatures(long definitionId) throws JSONException {
        JSONObject c = courseByDefinition(definitionId);
        if (c == null) {
            throw new ApiFailure(1001, "No course definition " + definitionId);
        }
        JSONObject e = new JSONObject().put("id", c.getLong("id")).put("name", courseName(c))
                .put("courseDefId", c.getLong("courseDefId")).put("courseVersionId", c.getLong("courseVersionId"))
                .put("map", mapInfo(c)).put("tees", teeList(c))
                .put("holes", new JSONArray(c.getJSONArray("hole_list").toString()));
        return new JSONObject().put("course", e);
    }

    /** One tee's holes as score_hole rows: num, pars, handicaps and the tee's distance in yards. */
    synchronized JSONObject courseYardage(long courseId, long teeId) throws JSONException {
        JSONObject c = courseById(courseId);
        JSONObject tee = c == null ? null : teeOf(c, teeId);
        if (tee == null) {
            throw new ApiFailure(1001, "No tee " + teeId + " on course " + courseId);
        }
        JSONArray holes = new JSONArray();
        JSONArray holeList = c.getJSONArray("hole_list");
        for (int i = 0; i < holeList.length(); i++) {
            JSONObject h = holeList.getJSONObject(i);
            holes.put(new JSONObject().put("num", h.getInt("num"))
                    .put("men_par", h.getInt("par")).put("women_par", h.getInt("par"))
                    .put("men_handicap", h.getInt("handicap")).put("women_handicap", h.getInt("handicap"))
                    .put("distance", tee.getJSONArray("yards").getInt(i)));
        }
        JSONObject t = new JSONObject().put("id", teeId).put("name", tee.getString("name")).put("holes", holes);
        return new JSONObject().put("course", new JSONObject().put("id", courseId).put("tee", new JSONArray().put(t)));
    }

    /** Course definition ids whose map files were asked for, in order. */
    private final List<Long> courseMapRequests = new ArrayList<>();

    public synchronized List<Long> courseMapRequests() {
        return new ArrayList<>(courseMapRequests);
    }

    /** The Crowe_2.0 map file of a mapped course definition. */
    synchronized byte[] courseMap(long definitionId) throws JSONException {
        courseMapRequests.add(definitionId);
        JSONObject c = courseByDefinition(definitionId);
        if (c == null) {
            throw new ApiFailure(1001, "Course definition " + definitionId + " is not available");
        }
        if (c.getInt("isMapped") == 0) {
            throw new ApiFailure(1001, "Course definition " + definitionId + " has no map");
        }
        return CroweFileMaker.make(c);
    }

    // ---- stats ----

    synchronized JSONObject statTypes() throws JSONException {
        JSONArray out = new JSONArray();
        for (int i = 0; i < statTypes.length(); i++) {
            JSONObject s = new JSONObject(statTypes.getJSONObject(i).toString());
            s.remove("default_track_mobile");
            s.remove("default_show_details");
            out.put(s);
        }
        return new JSONObject().put("stats", out);
    }

    private Map<Integer, JSONObject> settingsOf(int userId) throws JSONException {
        Map<Integer, JSONObject> settings = statSettings.get(userId);
        if (settings == null) {
            settings = new LinkedHashMap<>();
            for (int i = 0; i < statTypes.length(); i++) {
                JSONObject s = statTypes.getJSONObject(i);
                settings.put(s.getInt("id"), new JSONObject().put("stat_type_id", s.getInt("id")).put("user_id", userId)
                        .put("track_mobile", s.getInt("default_track_mobile")).put("track_pc", s.getInt("default_track_mobile"))
                        .put("show_details", s.getInt("default_show_details")).put("show_mygame", s.getInt("default_show_details")));
            }
            statSettings.put(userId, settings);
        }
        return settings;
    }

    synchronized JSONObject statSettings(int userId) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject s : settingsOf(userId).values()) {
            out.put(new JSONObject(s.toString()));
        }
        return new JSONObject().put("settings", out);
    }

    /** data: a JSON array of {stat_type_id, track_mobile?, track_pc?, show_details?, show_mygame?}. */
    synchronized JSONObject saveStatSettings(int userId, String data) throws JSONException {
        JSONArray changes = new JSONArray(data);
        Map<Integer, JSONObject> settings = settingsOf(userId);
        for (int i = 0; i < changes.length(); i++) {
            JSONObject change = changes.getJSONObject(i);
            JSONObject s = settings.get(change.getInt("stat_type_id"));
            if (s == null) {
                throw new ApiFailure(1001, "No stat type " + change.getInt("stat_type_id"));
            }
            for (String key : new String[]{"track_mobile", "track_pc", "show_details", "show_mygame"}) {
                if (change.has(key)) {
                    s.put(key, change.getInt(key));
                }
            }
        }
        return statSettings(userId);
    }

    /**
     * Averages over the user's scores: strokes on par 3, 4 and 5 holes, putts per 18 holes, and
     * the share (percent) of greens in regulation on par 3, 4 and 5 holes. null without data.
     */
    synchronized JSONObject statAverages(int userId) throws JSONException {
        double[] strokes = new double[6], strokeHoles = new double[6], gir = new double[6], girHoles = new double[6];
        double putts = 0, puttHoles = 0;
        for (JSONObject s : scoresOf(userId)) {
            JSONObject course = courseById(s.getLong("course_id"));
            Map<Integer, Integer> score = holeValues(s, 1), putt = holeValues(s, 3);
            for (int h : score.keySet()) {
                JSONObject hole = hole(course, h);
                if (hole == null) {
                    continue;
                }
                int par = hole.getInt("par");
                strokes[par] += score.get(h);
                strokeHoles[par]++;
                if (putt.containsKey(h)) {
                    gir[par] += score.get(h) - putt.get(h) <= par - 2 ? 1 : 0;
                    girHoles[par]++;
                }
            }
            for (int p : putt.values()) {
                putts += p;
                puttHoles++;
            }
        }
        JSONObject stats = new JSONObject();
        for (int par = 3; par <= 5; par++) {
            stats.put("par" + par, strokeHoles[par] == 0 ? JSONObject.NULL : round2(strokes[par] / strokeHoles[par]));
            stats.put("gir" + par, girHoles[par] == 0 ? JSONObject.NULL : round2(100 * gir[par] / girHoles[par]));
        }
        stats.put("putts", puttHoles == 0 ? JSONObject.NULL : round2(18 * putts / puttHoles));
        return new JSONObject().put("stats", stats);
    }

    /** Mean total of the user's complete 18-hole scores, or null. */
    private Object averageScore(int userId) throws JSONException {
        double sum = 0;
        int n = 0;
        for (JSONObject s : scoresOf(userId)) {
            if (isComplete(s) && !s.optBoolean("nine_hole") && s.has("total_score")) {
                sum += s.getDouble("total_score");
                n++;
            }
        }
        return n == 0 ? JSONObject.NULL : round2(sum / n);
    }

    // ---- scores ----

    private List<JSONObject> scoresOf(int userId) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject s : scores.values()) {
            if (s.getInt("user_id") == userId) {
                out.add(s);
            }
        }
        return out;
    }

    private JSONObject ownScore(int userId, long scoreId) throws JSONException {
        JSONObject s = scores.get(scoreId);
        if (s == null || s.getInt("user_id") != userId) {
            throw new ApiFailure(1001, "No score " + scoreId);
        }
        return s;
    }

    private static boolean isComplete(JSONObject s) {
        String v = String.valueOf(s.opt("is_complete"));
        return v.equals("1") || v.equals("true");
    }

    /** hole number -> value of one stat type of a stored score. */
    private static Map<Integer, Integer> holeValues(JSONObject score, int statTypeId) throws JSONException {
        Map<Integer, Integer> values = new LinkedHashMap<>();
        JSONArray stats = score.getJSONArray("stats");
        for (int i = 0; i < stats.length(); i++) {
            JSONObject st = stats.getJSONObject(i);
            if (st.getInt("stat_type_id") == statTypeId) {
                for (int h = 1; h <= 18; h++) {
                    if (!st.isNull("h" + h)) {
                        values.put(h, st.getInt("h" + h));
                    }
                }
            }
        }
        return values;
    }

    public synchronized List<JSONObject> scores(int userId) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject s : scoresOf(userId)) {
            out.add(new JSONObject(s.toString()));
        }
        return out;
    }

    synchronized JSONObject scoreUpdateTimes(int userId) throws JSONException {
        JSONArray list = new JSONArray();
        for (JSONObject s : scoresOf(userId)) {
            list.put(new JSONObject().put("id", s.getLong("id")).put("last_modified", s.getLong("last_modified")));
        }
        return new JSONObject().put("scores", list);
    }

    synchronized JSONObject scoreDetails(int userId, long scoreId) throws JSONException {
        return new JSONObject().put("score", new JSONObject(ownScore(userId, scoreId).toString()));
    }

    /**
     * Stores a round as the app uploads it (a new one without "id"). The course comes from the
     * tee; each stat gets its total (sum of h1..h18) and tracked (holes with a value), the round
     * its total_score and total_par. Returns the stored round, with its id, as get_score_details.
     */
    public synchronized JSONObject saveScore(int userId, JSONObject round) throws JSONException {
        long id = round.optLong("id", 0);
        if (id > 0) {
            ownScore(userId, id);
        }
        long teeId = round.getLong("tee_id");
        JSONObject course = courseOfTee(teeId);
        if (course == null) {
            throw new ApiFailure(1001, "No tee " + teeId);
        }
        if (id <= 0) {
            id = nextScoreId++;
        }
        JSONObject s = new JSONObject(round.toString());
        s.put("id", id).put("user_id", userId).put("course_id", course.getLong("id"))
                .put("courseDefId", course.getLong("courseDefId")).put("courseVersionId", course.getLong("courseVersionId"))
                .put("facility_id", course.getLong("facility_id")).put("last_modified", now());
        if (!s.has("date")) {
            s.put("date", now());
        }
        s.put("tee", new JSONObject().put("name", teeOf(course, teeId).getString("name")).put("course_name", courseName(course)));
        JSONArray stats = s.optJSONArray("stats") == null ? new JSONArray() : s.getJSONArray("stats");
        for (int i = 0; i < stats.length(); i++) {
            JSONObject st = stats.getJSONObject(i);
            st.put("stat_type_id", st.getInt("stat_type_id"));
            int total = 0, tracked = 0;
            for (int h = 1; h <= 18; h++) {
                if (!st.isNull("h" + h)) {
                    total += st.getInt("h" + h);
                    tracked++;
                }
            }
            st.put("total", total).put("tracked", tracked);
        }
        s.put("stats", stats);
        scores.put(id, s);
        Map<Integer, Integer> strokes = holeValues(s, 1);
        if (!strokes.isEmpty()) {
            int total = 0, par = 0;
            for (int h : strokes.keySet()) {
                total += strokes.get(h);
                par += hole(course, h) == null ? 0 : hole(course, h).getInt("par");
            }
            s.put("total_score", total).put("total_par", par);
        }
        return scoreDetails(userId, id);
    }

    synchronized JSONObject deleteScore(int userId, long scoreId) throws JSONException {
        ownScore(userId, scoreId);
        scores.remove(scoreId);
        trackedRounds.remove(scoreId);
        images.values().removeIf(image -> image.scoreId == scoreId);
        return new JSONObject().put("scoreid", scoreId).put("deleted", true);
    }

    // ---- shot tracking ----

    /**
     * The user's rounds on courses within 5 miles of a device mark, played from a day before the
     * mark to an hour after it. 1046 when no course is near the mark.
     */
    synchronized JSONObject roundsForMark(int userId, double lat, double lon, long markUtc) throws JSONException {
        Map<Long, Double> near = new LinkedHashMap<>();
        for (JSONObject c : courses) {
            double miles = yards(lat, lon, c.getDouble("latitude"), c.getDouble("longitude")) / 1760.0;
            if (miles <= 5) {
                near.put(c.getLong("id"), miles);
            }
        }
        if (near.isEmpty()) {
            throw new ApiFailure(1046, "The mark is outside the view area of every course");
        }
        JSONArray rounds = new JSONArray();
        for (JSONObject s : scoresOf(userId)) {
            long date = s.getLong("date");
            if (!near.containsKey(s.getLong("course_id")) || date < markUtc - 24 * 3600 || date > markUtc + 3600) {
                continue;
            }
            long lastShot = date;
            JSONObject tracked = trackedRounds.get(s.getLong("id"));
            if (tracked != null) {
                for (JSONObject shot : shotsOf(tracked)) {
                    lastShot = Math.max(lastShot, shot.getLong("startTime"));
                }
            }
            rounds.put(new JSONObject().put("scoreId", s.getLong("id")).put("scoreCardId", s.getLong("course_id"))
                    .put("courseDefId", s.getLong("courseDefId")).put("courseVersionId", s.getLong("courseVersionId"))
                    .put("isScoreComplete", isComplete(s))
                    .put("GeoResults", new JSONObject().put("matchLastShotTime", lastShot)
                            .put("distanceToCourse", round2(near.get(s.getLong("course_id"))))));
        }
        return new JSONObject().put("Rounds", rounds);
    }

    private static List<JSONObject> shotsOf(JSONObject tracked) throws JSONException {
        List<JSONObject> shots = new ArrayList<>();
        JSONArray holes = tracked.getJSONArray("Holes");
        for (int i = 0; i < holes.length(); i++) {
            JSONArray hs = holes.getJSONObject(i).getJSONArray("Shots");
            for (int j = 0; j < hs.length(); j++) {
                shots.add(hs.getJSONObject(j));
            }
        }
        return shots;
    }

    /** Replaces the tracked round of a score with the uploaded one; returns it with hole stats. */
    synchronized JSONObject saveTrackedRound(int userId, JSONObject round) throws JSONException {
        long scoreId = round.getLong("scoreId");
        JSONObject score = ownScore(userId, scoreId);
        JSONObject stored = new JSONObject().put("scoreId", scoreId).put("scoreCardId", score.getLong("course_id"))
                .put("courseVersionId", score.getLong("courseVersionId")).put("golferId", round.opt("golferId"))
                .put("Holes", new JSONArray());
        JSONArray holes = round.optJSONArray("Holes") == null ? new JSONArray() : round.getJSONArray("Holes");
        for (int i = 0; i < holes.length(); i++) {
            JSONObject h = holes.getJSONObject(i);
            JSONArray shots = h.optJSONArray("Shots") == null ? new JSONArray() : h.getJSONArray("Shots");
            for (int j = 0; j < shots.length(); j++) {
                addShot(stored, h.getInt("holeNumber"), new JSONObject(shots.getJSONObject(j).toString()));
            }
        }
        trackedRounds.put(scoreId, stored);
        return trackedRoundJson(stored);
    }

    public synchronized JSONObject trackedRound(int userId, long scoreId) throws JSONException {
        JSONObject score = ownScore(userId, scoreId);
        JSONObject stored = trackedRounds.get(scoreId);
        if (stored == null) {
            return new JSONObject().put("scoreId", scoreId).put("scoreCardId", score.getLong("course_id"))
                    .put("courseVersionId", score.getLong("courseVersionId")).put("Holes", new JSONArray());
        }
        return trackedRoundJson(stored);
    }

    /** Adds a shot to a hole, unless one with the same time and tag is there; keeps holes and shots in order. */
    private static boolean addShot(JSONObject tracked, int holeNumber, JSONObject shot) throws JSONException {
        if (!shot.has("startRFId") || shot.isNull("startRFId")) {
            shot.put("startRFId", "");
        }
        shot.put("clubType", shot.optInt("clubType", 0));
        JSONArray holes = tracked.getJSONArray("Holes");
        JSONObject hole = null;
        for (int i = 0; i < holes.length(); i++) {
            if (holes.getJSONObject(i).getInt("holeNumber") == holeNumber) {
                hole = holes.getJSONObject(i);
            }
        }
        if (hole == null) {
            hole = new JSONObject().put("holeNumber", holeNumber).put("Shots", new JSONArray());
            List<JSONObject> sorted = new ArrayList<>();
            for (int i = 0; i < holes.length(); i++) {
                sorted.add(holes.getJSONObject(i));
            }
            sorted.add(hole);
            sorted.sort((a, b) -> Integer.compare(a.optInt("holeNumber"), b.optInt("holeNumber")));
            tracked.put("Holes", new JSONArray(sorted));
        }
        List<JSONObject> shots = new ArrayList<>();
        JSONArray existing = hole.getJSONArray("Shots");
        for (int i = 0; i < existing.length(); i++) {
            JSONObject s = existing.getJSONObject(i);
            if (s.getLong("startTime") == shot.getLong("startTime") && s.getString("startRFId").equals(shot.getString("startRFId"))) {
                return false;
            }
            shots.add(s);
        }
        shots.add(shot);
        shots.sort((a, b) -> Long.compare(a.optLong("startTime"), b.optLong("startTime")));
        for (int i = 0; i < shots.size(); i++) {
            shots.get(i).put("shotNumber", i + 1);
        }
        hole.put("Shots", new JSONArray(shots));
        return true;
    }

    /** The tracked round with each hole's stats worked out from its shots and the course geometry. */
    private JSONObject trackedRoundJson(JSONObject stored) throws JSONException {
        JSONObject out = new JSONObject(stored.toString());
        JSONObject course = courseById(stored.getLong("scoreCardId"));
        JSONArray holes = out.getJSONArray("Holes");
        for (int i = 0; i < holes.length(); i++) {
            JSONObject h = holes.getJSONObject(i);
            JSONObject geometry = course == null ? null : hole(course, h.getInt("holeNumber"));
            holeStats(h, geometry);
        }
        return out;
    }

    /**
     * score (swings plus penalty strokes), putts (putter shots), penaltyStrokes, obPenalties,
     * clubTypeOffTee, distanceOffTee and drivingDistance (yards to the next shot), fairwayResult
     * (Hit within 20 yards of the tee-to-green line, else Left/Right; par 4 and 5),
     * firstPuttDistance (feet to the green centre), holeStartTime and holeEndTime.
     */
    private static void holeStats(JSONObject h, JSONObject geometry) throws JSONException {
        JSONArray shots = h.getJSONArray("Shots");
        if (shots.length() == 0) {
            return;
        }
        int swings = 0, penalties = 0, putts = 0, ob = 0;
        JSONObject firstPutt = null;
        for (int i = 0; i < shots.length(); i++) {
            JSONObject s = shots.getJSONObject(i);
            int club = s.optInt("clubType");
            if (s.optBoolean("isPenaltyShot") || (club >= 32 && club <= 34)) {
                penalties += Math.max(1, s.optInt("penaltyStrokeCount"));
                ob += club == OUT_OF_BOUNDS ? 1 : 0;
                continue;
            }
            swings++;
            if (club == PUTTER) {
                putts++;
                if (firstPutt == null) {
                    firstPutt = s;
                }
            }
        }
        JSONObject first = shots.getJSONObject(0);
        h.put("score", swings + penalties).put("putts", putts).put("penaltyStrokes", penalties).put("obPenalties", ob);
        h.put("holeStartTime", first.getLong("startTime"))
                .put("holeEndTime", shots.getJSONObject(shots.length() - 1).getLong("startTime"));
        if (first.optInt("clubType") > 0) {
            h.put("clubTypeOffTee", first.getInt("clubType"));
        }
        if (shots.length() > 1 && first.optInt("clubType") != PUTTER) {
            JSONObject second = shots.getJSONObject(1);
            double lat1 = first.getDouble("startLatitude"), lon1 = first.getDouble("startLongitude");
            double lat2 = second.getDouble("startLatitude"), lon2 = second.getDouble("startLongitude");
            long drive = Math.round(yards(lat1, lon1, lat2, lon2));
            h.put("distanceOffTee", drive);
            if (first.optInt("clubType") == DRIVER) {
                h.put("drivingDistance", drive);
            }
            if (geometry != null && geometry.getInt("par") > 3) {
                JSONObject green = geometry.getJSONObject("green").getJSONObject("center");
                double side = crossTrackYards(lat1, lon1, green.getDouble("lat"), green.getDouble("lon"), lat2, lon2);
                h.put("fairwayResult", Math.abs(side) <= 20 ? "Hit" : side > 0 ? "Right" : "Left");
            }
        }
        if (firstPutt != null && geometry != null) {
            JSONObject green = geometry.getJSONObject("green").getJSONObject("center");
            h.put("firstPuttDistance", Math.round(3 * yards(firstPutt.getDouble("startLatitude"),
                    firstPutt.getDouble("startLongitude"), green.getDouble("lat"), green.getDouble("lon"))));
        }
    }

    /**
     * Device marks (a JSON array as ShotUploadTask sends). Every mark is kept for the user; a club
     * mark naming one of the user's scores becomes a shot of that score's tracked round.
     */
    synchronized JSONObject appendMarks(int userId, String data, String esn) throws JSONException {
        JSONArray list = new JSONArray(data);
        Set<Long> modified = new LinkedHashSet<>();
        JSONArray kept = marks.computeIfAbsent(userId, k -> new JSONArray());
        for (int i = 0; i < list.length(); i++) {
            JSONObject mark = list.getJSONObject(i);
            kept.put(new JSONObject(mark.toString()).put("esn", esn == null ? JSONObject.NULL : esn).put("received", now()));
            long scoreId = mark.optLong("scoreId", 0);
            String uid = mark.optString("rfID");
            int holeNumber = mark.optInt("holeNumber");
            JSONObject score = scores.get(scoreId);
            if (score != null && holeNumber < 1) {
                // A unit that knows no hole (GT): the hole whose tee-to-green line is nearest the mark.
                holeNumber = nearestHole(courseById(score.getLong("course_id")), mark.getDouble("latitude"), mark.getDouble("longitude"));
            }
            if (score == null || score.getInt("user_id") != userId || mark.optBoolean("isMarkAfterOn")
                    || uid.startsWith("A-") || uid.startsWith("I-") || holeNumber < 1 || holeNumber > 18) {
                continue;
            }
            JSONObject tracked = trackedRounds.get(scoreId);
            if (tracked == null) {
                tracked = new JSONObject().put("scoreId", scoreId).put("scoreCardId", score.getLong("course_id"))
                        .put("courseVersionId", score.getLong("courseVersionId")).put("Holes", new JSONArray());
                trackedRounds.put(scoreId, tracked);
            }
            JSONObject shot = new JSONObject().put("clubType", mark.has("clubTypeId") ? mark.getInt("clubTypeId")
                            : clubNumber(mark.optString("clubTypeCode")))
                    .put("clubTypeCode", mark.optString("clubTypeCode"))
                    .put("startLatitude", mark.getDouble("latitude")).put("startLongitude", mark.getDouble("longitude"))
                    .put("startTime", mark.getLong("utcTimeStamp")).put("startRFId", uid)
                    .put("shotType", mark.optInt("shotType", 5));
            if (mark.has("targetLatitude") && mark.has("targetLongitude")) {
                shot.put("targetLatitude", mark.getDouble("targetLatitude"))
                        .put("targetLongitude", mark.getDouble("targetLongitude"))
                        .put("targetTypeId", mark.optInt("targetTypeId", 3));
            }
            if (addShot(tracked, holeNumber, shot)) {
                modified.add(scoreId);
            }
        }
        return new JSONObject().put("modifiedScoreIds", new JSONArray(modified)).put("received", list.length());
    }

    /** The number of the course's hole whose tee-to-green segment lies nearest the position; 0 without a course. */
    private static int nearestHole(JSONObject course, double lat, double lon) throws JSONException {
        int nearest = 0;
        double best = Double.MAX_VALUE;
        JSONArray holes = course == null ? new JSONArray() : course.getJSONArray("hole_list");
        for (int i = 0; i < holes.length(); i++) {
            JSONObject tee = holes.getJSONObject(i).getJSONObject("tee");
            JSONObject green = holes.getJSONObject(i).getJSONObject("green").getJSONObject("center");
            double d = segmentYards(tee.getDouble("lat"), tee.getDouble("lon"), green.getDouble("lat"), green.getDouble("lon"), lat, lon);
            if (d < best) {
                best = d;
                nearest = holes.getJSONObject(i).getInt("num");
            }
        }
        return nearest;
    }

    /** Distance in yards of p from the segment a-b. */
    private static double segmentYards(double aLat, double aLon, double bLat, double bLon, double pLat, double pLon) {
        double k = YARDS_PER_DEGREE_LAT * Math.cos(Math.toRadians(aLat));
        double bx = (bLon - aLon) * k, by = (bLat - aLat) * YARDS_PER_DEGREE_LAT;
        double px = (pLon - aLon) * k, py = (pLat - aLat) * YARDS_PER_DEGREE_LAT;
        double len2 = bx * bx + by * by;
        double t = len2 == 0 ? 0 : Math.max(0, Math.min(1, (px * bx + py * by) / len2));
        return Math.hypot(px - t * bx, py - t * by);
    }

    public synchronized JSONArray marks(int userId) throws JSONException {
        return new JSONArray(marks.getOrDefault(userId, new JSONArray()).toString());
    }

    /** A club number from a device's club code: the number itself or a short name of the catalogue. */
    private int clubNumber(String code) throws JSONException {
        if (code.matches("\\d+")) {
            return Integer.parseInt(code);
        }
        for (int i = 0; i < clubTypes.length(); i++) {
            if (clubTypes.getJSONObject(i).getString("type").equalsIgnoreCase(code.trim())) {
                return clubTypes.getJSONObject(i).getInt("id");
            }
        }
        return 0;
    }

    /** The command lists of a device; an ESN gets the seeded set the first time it asks. */
    synchronized JSONObject autoswingSettings(String esn) throws JSONException {
        JSONObject settings = autoswing.get(esn);
        if (settings == null) {
            settings = new JSONObject(devices.getJSONObject("autoswing").toString());
            autoswing.put(esn, settings);
        }
        return new JSONObject(settings.toString());
    }

    synchronized JSONObject deviceAppVersion(String deviceType, String currentVersion, String base) throws JSONException {
        JSONObject firmware = devices.getJSONObject("firmware");
        JSONObject release = firmware.optJSONObject(deviceType == null ? "" : deviceType);
        if (release == null) {
            release = firmware.getJSONObject("default");
        }
        return new JSONObject().put("app_version", release.getString("app_version"))
                .put("download_url", base + "/firmware/" + release.getString("file"))
                .put("notes", release.getString("notes"));
    }

    /** A firmware image listed in devices.json, or null. */
    synchronized byte[] firmwareFile(String name) throws IOException, JSONException {
        JSONObject firmware = devices.getJSONObject("firmware");
        for (Iterator<String> it = firmware.keys(); it.hasNext(); ) {
            if (firmware.getJSONObject(it.next()).getString("file").equals(name)) {
                return Files.readAllBytes(new File(dataDir, name).toPath());
            }
        }
        return null;
    }

    // ---- clubs ----

    /** {number: {id, type, class, long_name, distance, sortorder}}; penalty clubs only when asked. */
    synchronized JSONObject clubTypes(boolean withPenalty) throws JSONException {
        JSONObject out = new JSONObject();
        for (int i = 0; i < clubTypes.length(); i++) {
            JSONObject c = clubTypes.getJSONObject(i);
            if (withPenalty || !c.getString("class").equals("penalty")) {
                out.put(String.valueOf(c.getInt("id")), new JSONObject(c.toString()));
            }
        }
        return out;
    }

    private JSONObject clubByType(String typeOrNumber) throws JSONException {
        for (int i = 0; i < clubTypes.length(); i++) {
            JSONObject c = clubTypes.getJSONObject(i);
            if (c.getString("type").equalsIgnoreCase(typeOrNumber) || String.valueOf(c.getInt("id")).equals(typeOrNumber)) {
                return c;
            }
        }
        return null;
    }

    private JSONObject bagOf(int userId) throws JSONException {
        JSONObject bag = bags.get(userId);
        if (bag == null) {
            JSONObject clubs = new JSONObject();
            JSONArray types = defaultBag.getJSONArray("clubs");
            for (int i = 0; i < types.length(); i++) {
                JSONObject c = clubByType(types.getString(i));
                clubs.put(String.valueOf(c.getInt("id")), new JSONObject().put("type", c.getString("type"))
                        .put("rfid", "").put("range", c.isNull("distance") ? JSONObject.NULL : c.get("distance")));
            }
            bag = new JSONObject().put("id", nextBagId++).put("name", defaultBag.getString("name")).put("clubs", clubs);
            bags.put(userId, bag);
        }
        return bag;
    }

    public synchronized JSONObject bag(int userId) throws JSONException {
        return new JSONObject(bagOf(userId).toString());
    }

    /**
     * data: the whole bag in get_bag's form, {id, name, clubs: {number: {type, rfid, range}}}, as
     * the app's clubs sync sends it: the stored bag takes its name and exactly these clubs.
     */
    synchronized JSONObject updateBag(int userId, String data) throws JSONException {
        JSONObject change = new JSONObject(data);
        JSONObject bag = bagOf(userId);
        bag.put("name", change.getString("name"));
        JSONObject sent = change.getJSONObject("clubs");
        JSONObject inBag = new JSONObject();
        for (Iterator<String> it = sent.keys(); it.hasNext(); ) {
            JSONObject club = sent.getJSONObject(it.next());
            JSONObject c = clubByType(club.getString("type"));
            if (c == null) {
                throw new ApiFailure(1001, "No club type " + club.getString("type"));
            }
            inBag.put(String.valueOf(c.getInt("id")), new JSONObject().put("type", c.getString("type"))
                    .put("rfid", club.optString("rfid", "")).put("range", club.isNull("range") ? JSONObject.NULL : club.getInt("range")));
        }
        bag.put("clubs", inBag);
        return bag(userId);
    }

    // ---- photos ----

    synchronized JSONObject uploadImage(int userId, long scoreId, Integer holeNum, byte[] bytes, String base) throws JSONException {
        ownScore(userId, scoreId);
        if (bytes == null || bytes.length == 0) {
            throw new ApiFailure(1001, "No image");
        }
        long id = nextImageId++;
        images.put(id, new Image(userId, scoreId, holeNum, bytes));
        return new JSONObject().put("image_id", id).put("url", imageUrl(base, id))
                .put("HoleNum", holeNum == null ? JSONObject.NULL : holeNum);
    }

    /** {"0": {HoleNum, url}, "1": ...} for one user's score, in upload order. */
    synchronized JSONObject imageUrls(long userId, long scoreId, String base) throws JSONException {
        JSONObject out = new JSONObject();
        int i = 0;
        for (Map.Entry<Long, Image> e : images.entrySet()) {
            Image image = e.getValue();
            if (image.userId == userId && image.scoreId == scoreId) {
                out.put(String.valueOf(i++), new JSONObject().put("url", imageUrl(base, e.getKey()))
                        .put("HoleNum", image.holeNum == null ? JSONObject.NULL : image.holeNum));
            }
        }
        return out;
    }

    private static String imageUrl(String base, long id) {
        return base + "/api4/images/get_image.php?image_id=" + id;
    }

    synchronized Image image(long id) {
        return images.get(id);
    }

    // ---- log reports ----

    synchronized JSONObject logReport(int userId, String log, String note) throws JSONException {
        if (log == null && note == null) {
            throw new ApiFailure(1001, "Missing parameter log");
        }
        long id = nextReportId++;
        logReports.computeIfAbsent(userId, k -> new ArrayList<>()).add(new JSONObject().put("id", id)
                .put("log", log == null ? "" : log).put("note", note == null ? "" : note).put("received", now()));
        return new JSONObject().put("report_id", id);
    }

    public synchronized List<JSONObject> logReports(int userId) {
        return new ArrayList<>(logReports.getOrDefault(userId, new ArrayList<>()));
    }

    // ---- helpers ----

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static double round2(double v) {
        return Math.round(v * 100) / 100.0;
    }

    /** Distance in yards (equirectangular; fine at golf-course scale). */
    static double yards(double lat1, double lon1, double lat2, double lon2) {
        double dy = (lat2 - lat1) * YARDS_PER_DEGREE_LAT;
        double dx = (lon2 - lon1) * YARDS_PER_DEGREE_LAT * Math.cos(Math.toRadians((lat1 + lat2) / 2));
        return Math.sqrt(dx * dx + dy * dy);
    }

    /** Signed distance in yards of p from the line a->b: positive right of it, negative left. */
    private static double crossTrackYards(double aLat, double aLon, double bLat, double bLon, double pLat, double pLon) {
        double k = YARDS_PER_DEGREE_LAT * Math.cos(Math.toRadians(aLat));
        double bx = (bLon - aLon) * k, by = (bLat - aLat) * YARDS_PER_DEGREE_LAT;
        double px = (pLon - aLon) * k, py = (pLat - aLat) * YARDS_PER_DEGREE_LAT;
        double len = Math.sqrt(bx * bx + by * by);
        return len == 0 ? 0 : (bx * py - by * px) / len * -1;
    }

    /** The app's PasswordHasher scheme: lower-case hex MD5 of the UTF-8 password. */
    static String md5Hex(String password) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(password.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
