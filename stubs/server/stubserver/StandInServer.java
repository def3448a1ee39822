// Stand-in for the app's backend (REST API) and its object store (an OSS-style bucket), for tests
// and local runs. One in-memory server on http://127.0.0.1:18080: every reply is computed from the
// stored state and the request (contract: /work/shared/gaps/api.md). SMS codes are printed here.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class StandInServer {
    public static final int DEFAULT_PORT = 18080;
    public static final String BUCKET = "skiary";
    /** Byte for byte what RequestAction.tokenUnvalidString expects (sent with HTTP 401). */
    public static final String UNAUTHORIZED_PAGE =
            "<html><title>401: Unauthorized</title><body>401: Unauthorized</body></html>";
    public static final String APK_KEY = "skiary-latest.apk";
    static final long CODE_TTL_MS = 10 * 60 * 1000L;
    static final Set<String> API = new HashSet<>(Arrays.asList("smscode", "user", "session", "forgetPassword",
            "patient", "patientSync", "photo", "message", "messageStatistics", "feedback", "appversion"));
    static final Set<String> AUTH_ROUTES = new HashSet<>(Arrays.asList("POST patient", "PUT patient/{}",
            "DELETE patient/{}", "GET patient", "POST patientSync", "POST photo", "PUT photo/{}", "DELETE photo/{}",
            "GET photo", "PUT message/{}", "DELETE message/{}", "GET messageStatistics", "POST feedback"));
    static final DateTimeFormatter RFC822 = DateTimeFormatter
            .ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US).withZone(ZoneOffset.UTC);
    static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy/MM/dd");

    // ---- stored records (public fields are for reading in tests) ----
    public static class User {
        public final String phone;
        public volatile String password, token, registrationId;
        public volatile int version; // bumped on every patient/photo change (answered by /patientSync)
        public volatile int logins; // successful POST /session
        User(String phone, String password) { this.phone = phone; this.password = password; }
    }
    public static class Patient { // serialised as is: {id,cId,avatar,name,gender,dateOfBirth}
        public int id; public String cId, avatar, name; public int gender; public String dateOfBirth;
        transient String owner;
    }
    public static class Photo { // serialised as is; voiceNotes is JSON text, sent as a JSON string
        public int id; public String photoUrl; public int patientId;
        public String comments = "", tag = "", mode = "", position = "", status = "", createTime, voiceNotes;
        transient String owner;
    }
    public static class Message {
        public final int messageID; public final String phone; // phone null: for every user
        public final String messageContent; public final long createdAt;
        final Set<String> readBy = new HashSet<>(), deletedBy = new HashSet<>();
        Message(int id, String phone, String content) {
            messageID = id; this.phone = phone; messageContent = content; createdAt = System.currentTimeMillis();
        }
        public synchronized boolean isReadBy(String phone) { return readBy.contains(phone); }
    }
    public static class Feedback {
        public final String phone, message; public final long time = System.currentTimeMillis();
        Feedback(String phone, String message) { this.phone = phone; this.message = message; }
    }
    public static class AppVersion { // GET /appversion/2 answers these; tests may change them
        public volatile String downloadUrl, latestVersionName = "1.0", describe = "Initial version";
        public volatile int minVersionNo = 1, latestVersionNo = 1;
    }
    static class StoredObject {
        final byte[] data; final String contentType, etag; final long lastModified = System.currentTimeMillis();
        StoredObject(byte[] data, String contentType) { this.data = data; this.contentType = contentType; etag = md5(data); }
    }
    private static class SmsCode {
        final String code; final long time = System.currentTimeMillis();
        SmsCode(String code) { this.code = code; }
    }
    private static class Reply {
        final int status; final String type; final byte[] body; final String summary;
        Reply(int status, String type, byte[] body, String summary) {
            this.status = status; this.type = type; this.body = body; this.summary = summary;
        }
    }

    private final int requestedPort;
    private HttpServer http;
    private ExecutorService executor;
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final SecureRandom random = new SecureRandom();
    private final AtomicInteger ids = new AtomicInteger(100);
    private final AppVersion appVersion = new AppVersion();
    private volatile boolean singleLogin = true;
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, String> tokens = new HashMap<>(), displaced = new HashMap<>(); // token -> phone
    private final Map<String, Map<Integer, SmsCode>> smsCodes = new HashMap<>(); // phone -> type -> code
    private final Map<String, String> lastSms = new HashMap<>();
    private final Map<Integer, Patient> patients = new LinkedHashMap<>();
    private final Map<Integer, Photo> photos = new LinkedHashMap<>();
    private final Map<Integer, Message> messages = new LinkedHashMap<>();
    private final List<Feedback> feedback = new ArrayList<>();
    private final Map<String, StoredObject> objects = Collections.synchronizedMap(new LinkedHashMap<>());

    public StandInServer() { this(DEFAULT_PORT); }
    public StandInServer(int port) { requestedPort = port; }

    public static void main(String[] args) throws Exception {
        StandInServer s = new StandInServer(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT).start();
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        System.out.println("[stand-in] serving " + s.baseUrl() + " (API and bucket /" + BUCKET + "); Ctrl-C stops");
        new CountDownLatch(1).await();
    }

    // ---- lifecycle ----
    public synchronized StandInServer start() throws IOException {
        if (http != null) return this;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 64);
        AtomicInteger n = new AtomicInteger();
        executor = Executors.newFixedThreadPool(8, r -> {
            Thread t = new Thread(r, "stand-in-" + n.incrementAndGet()); t.setDaemon(true); return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::handle);
        http.start();
        if (!objects.containsKey(APK_KEY)) // a small APK-like body (zip magic) for the update download
            putObject(APK_KEY, ("PK\u0003\u0004 stand-in APK of com.app.skindiary").getBytes(StandardCharsets.ISO_8859_1));
        if (appVersion.downloadUrl == null) appVersion.downloadUrl = objectUrl(APK_KEY);
        return this;
    }
    public synchronized void stop() {
        if (http == null) return;
        http.stop(0); executor.shutdownNow(); http = null;
    }
    public synchronized int port() { return http != null ? http.getAddress().getPort() : requestedPort; }
    public String baseUrl() { return "http://127.0.0.1:" + port(); }
    public String objectUrl(String key) { // the key encoded as the OSS SDK does (space %20, "/" %2F)
        return baseUrl() + "/" + BUCKET + "/" + URLEncoder.encode(key, StandardCharsets.UTF_8).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }

    // ---- test API ----
    public synchronized String lastSmsCode(String phone) { return lastSms.get(phone); }
    public synchronized User addUser(String phone, String password) {
        return users.computeIfAbsent(phone, p -> new User(p, password));
    }
    public synchronized User user(String phone) { return users.get(phone); }
    public synchronized List<User> users() { return new ArrayList<>(users.values()); }
    /** Forgets the user's token: its next use gets the HTML 401 page (silent re-login). */
    public synchronized void expireToken(String phone) {
        User u = users.get(phone);
        if (u != null && u.token != null) { tokens.remove(u.token); u.token = null; }
    }
    /** A login elsewhere: issues a new token, so the old one gets JSON {"code":401}. */
    public synchronized String displaceSession(String phone) { return newToken(users.get(phone)); }
    /** With false, a displaced token gets the HTML page instead of JSON code 401. */
    public void setSingleLogin(boolean on) { singleLogin = on; }
    public synchronized List<Patient> patients(String phone) { return owned(patients.values(), phone); }
    public synchronized List<Photo> photos(String phone) { return owned(photos.values(), phone); }
    public synchronized Patient addPatient(String phone, String cId, String name, int gender, String dateOfBirth) {
        Patient p = new Patient();
        p.id = ids.incrementAndGet(); p.owner = phone; p.cId = cId; p.name = name; p.gender = gender;
        p.avatar = ""; p.dateOfBirth = dateOfBirth == null ? "" : dateOfBirth;
        patients.put(p.id, p);
        return p;
    }
    public synchronized Photo addPhoto(String phone, String photoUrl, int patientId) {
        Photo ph = new Photo();
        ph.id = ids.incrementAndGet(); ph.owner = phone; ph.photoUrl = photoUrl; ph.patientId = patientId;
        ph.createTime = LocalDate.now().format(DAY);
        photos.put(ph.id, ph);
        return ph;
    }
    /** phone null: a system message for every user. Returns its messageID. */
    public synchronized int addMessage(String phone, String content) {
        Message m = new Message(ids.incrementAndGet(), phone, content);
        messages.put(m.messageID, m);
        return m.messageID;
    }
    public synchronized List<Message> messages() { return new ArrayList<>(messages.values()); }
    public synchronized List<Feedback> feedback() { return new ArrayList<>(feedback); }
    public AppVersion appVersion() { return appVersion; }
    public String putObject(String key, byte[] data) { objects.put(key, new StoredObject(data, contentType(key, null))); return objectUrl(key); }
    public byte[] object(String key) { StoredObject o = objects.get(key); return o == null ? null : o.data.clone(); }
    public Set<String> objectKeys() { synchronized (objects) { return new LinkedHashSet<>(objects.keySet()); } }

    // ---- HTTP ----
    private void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath();
        try {
            String p = path.replaceFirst("^/+", "");
            int slash = p.indexOf('/');
            String first = slash < 0 ? p : p.substring(0, slash);
            String rest = slash < 0 || slash == p.length() - 1 ? null : p.substring(slash + 1);
            Reply r;
            if (first.equals(BUCKET) && rest != null) r = object(ex, rest);
            else if (API.contains(first)) {
                byte[] raw = ex.getRequestBody().readAllBytes();
                JsonObject body = parse(new String(raw, StandardCharsets.UTF_8)); // UTF-8 whatever the charset says
                String token = ex.getRequestHeaders().getFirst("Token");
                synchronized (this) { r = route(method, first, rest, body, token == null ? "" : token.trim()); }
            } else r = object(ex, p); // OSS without the bucket in the path (api.md 6.3)
            send(ex, r);
            System.out.println("[stand-in] " + method + " " + path + " -> " + r.summary);
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, json(500, "stand-in error: " + e, null));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, Reply r) throws IOException {
        if (r.type != null) ex.getResponseHeaders().set("Content-Type", r.type);
        boolean noBody = r.body == null || r.body.length == 0 || "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(r.status, noBody ? -1 : r.body.length);
        if (!noBody) try (OutputStream os = ex.getResponseBody()) { os.write(r.body); }
    }

    private Reply route(String m, String first, String rest, JsonObject b, String token) {
        String route = m + " " + first + (rest == null ? "" : "/{}");
        int id = rest == null ? 0 : toInt(rest, -1);
        switch (route) {
            case "POST smscode": return sendCode(b);
            case "POST user/{}": if ("verify_code".equals(rest)) return verifyCode(b); break;
            case "POST user": return register(b);
            case "PUT user": return updatePassword(b);
            case "POST session": return login(b);
            case "PUT forgetPassword": return forgetPassword(b);
            case "GET appversion/{}": return json(0, "ok", map("downloadUrl", appVersion.downloadUrl,
                    "minVersionNo", appVersion.minVersionNo, "latestVersionNo", appVersion.latestVersionNo,
                    "latestVersionName", appVersion.latestVersionName, "describe", appVersion.describe));
            case "GET message": return listMessages(users.get(tokens.get(token)));
            case "GET messageStatistics": if (token.isEmpty()) return json(0, "ok", map("unread", 0)); break;
        }
        Photo echo = null; // POST/PUT /photo answer data.photos in every case, errors included
        if (route.equals("POST photo") || route.equals("PUT photo/{}")) { echo = new Photo(); echo.id = Math.max(id, 0); fill(echo, b); }
        Map<String, Object> errData = echo == null ? null : map("photos", echo);
        if (!AUTH_ROUTES.contains(route)) return json(404, "no such API: " + m + " /" + first + (rest == null ? "" : "/" + rest), errData);
        User u = users.get(tokens.get(token));
        if (u == null) {
            if (singleLogin && displaced.containsKey(token))
                return json(401, "your account has logged in elsewhere", errData);
            return new Reply(401, "text/html; charset=utf-8", UNAUTHORIZED_PAGE.getBytes(StandardCharsets.UTF_8), "401 page");
        }
        switch (route) {
            case "GET patient": return json(0, "ok", map("patients", owned(patients.values(), u.phone)));
            case "POST patient": return addPatient(u, b);
            case "PUT patient/{}": return editPatient(u, find(patients, id, u), b);
            case "DELETE patient/{}": return deletePatient(u, find(patients, id, u));
            case "POST patientSync": return patientSync(u, b);
            case "GET photo": return json(0, "ok", map("photos", owned(photos.values(), u.phone)));
            case "POST photo": return addPhoto(u, b, echo);
            case "PUT photo/{}": return editPhoto(u, find(photos, id, u), b, echo);
            case "DELETE photo/{}": {
                Photo ph = find(photos, id, u);
                if (ph == null) return json(8, "photo not found", null);
                photos.remove(ph.id); u.version++;
                return json(0, "deleted", null);
            }
            case "GET messageStatistics": {
                int unread = 0;
                for (Message msg : messages.values()) if (visible(msg, u.phone) && !msg.isReadBy(u.phone)) unread++;
                return json(0, "ok", map("unread", unread));
            }
            case "PUT message/{}": case "DELETE message/{}": return changeMessage(u, m, messages.get(id), b);
            case "POST feedback": {
                String text = opt(b, "message");
                if (blank(text)) return json(2, "feedback is empty", null);
                feedback.add(new Feedback(u.phone, text));
                return json(0, "thanks", null);
            }
        }
        return json(404, "no such API", errData);
    }

    // ---- accounts ----
    private Reply sendCode(JsonObject b) {
        String phone = opt(b, "phoneNo");
        if (blank(phone)) return json(2, "phone number is required", null);
        int type = toInt(opt(b, "type"), 1);
        String code = String.format("%06d", random.nextInt(1_000_000));
        smsCodes.computeIfAbsent(phone, k -> new HashMap<>()).put(type, new SmsCode(code));
        lastSms.put(phone, code);
        System.out.println("[stand-in] SMS code for " + phone + " (type " + type + "): " + code);
        return json(0, "code sent", null);
    }
    /** True when code is an unexpired code sent to phone (any type); a used code is consumed. */
    private boolean checkCode(String phone, String code, boolean consume) {
        Map<Integer, SmsCode> byType = smsCodes.get(phone);
        if (byType == null || blank(code)) return false;
        for (Iterator<SmsCode> it = byType.values().iterator(); it.hasNext(); ) {
            SmsCode c = it.next();
            if (c.code.equals(code.trim()) && System.currentTimeMillis() - c.time < CODE_TTL_MS) {
                if (consume) it.remove();
                return true;
            }
        }
        return false;
    }
    private Reply verifyCode(JsonObject b) {
        return checkCode(opt(b, "phoneNo"), opt(b, "verifyCode"), false) ? json(0, "ok", null) : json(5, "wrong or expired SMS code", null);
    }
    private Reply register(JsonObject b) {
        String phone = opt(b, "phoneNo"), pw = opt(b, "password");
        if (blank(phone) || blank(pw)) return json(2, "phone number and password are required", null);
        if (users.containsKey(phone)) return json(6, "this phone number is already registered", null);
        if (!checkCode(phone, opt(b, "verifyCode"), true)) return json(5, "wrong or expired SMS code", null);
        users.put(phone, new User(phone, pw));
        return json(0, "registered", null);
    }
    private Reply login(JsonObject b) {
        User u = users.get(opt(b, "phoneNo"));
        if (u == null || !u.password.equals(opt(b, "password"))) return json(1, "wrong phone number or password", null);
        u.registrationId = opt(b, "registrationId");
        u.logins++;
        return json(0, "ok", map("session", map("token", newToken(u), "phoneNo", u.phone)));
    }
    private String newToken(User u) {
        if (u.token != null) { tokens.remove(u.token); displaced.put(u.token, u.phone); }
        u.token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(u.token, u.phone);
        return u.token;
    }
    private Reply forgetPassword(JsonObject b) {
        String phone = opt(b, "phoneNo"), pw = opt(b, "password");
        User u = users.get(phone);
        if (u == null) return json(7, "this phone number is not registered", null);
        if (blank(pw)) return json(2, "password is required", null);
        if (!checkCode(phone, opt(b, "verifyCode"), true)) return json(5, "wrong or expired SMS code", null);
        u.password = pw;
        return json(0, "password reset", null);
    }
    private Reply updatePassword(JsonObject b) {
        User u = users.get(opt(b, "phoneNo"));
        String pw = opt(b, "password");
        if (u == null || !u.password.equals(opt(b, "oldPassword"))) return json(1, "the old password is wrong", null);
        if (blank(pw)) return json(2, "password is required", null);
        u.password = pw;
        return json(0, "password changed", null);
    }

    // ---- patients ----
    private Patient byCId(String phone, String cId, int exceptId) {
        for (Patient p : patients.values()) if (phone.equals(p.owner) && p.id != exceptId && p.cId.equals(cId)) return p;
        return null;
    }
    private Reply addPatient(User u, JsonObject b) {
        String cId = opt(b, "cId"), name = opt(b, "name");
        if (blank(cId) || blank(name)) return json(2, "cId and name are required", null);
        Patient dup = byCId(u.phone, cId, 0);
        if (dup != null) return json(9, "a patient with this cId exists", map("patient", dup));
        Patient p = addPatient(u.phone, cId, name, toInt(opt(b, "gender"), 0), opt(b, "dateOfBirth"));
        if (opt(b, "avatar") != null) p.avatar = opt(b, "avatar");
        u.version++;
        return json(0, "ok", map("patient", p));
    }
    private Reply editPatient(User u, Patient p, JsonObject b) {
        if (p == null) return json(8, "patient not found", null);
        String cId = opt(b, "cId");
        if (!blank(cId) && byCId(u.phone, cId, p.id) != null) return json(9, "a patient with this cId exists", map("patient", p));
        if (!blank(cId)) p.cId = cId;
        if (!blank(opt(b, "name"))) p.name = opt(b, "name");
        if (b.has("avatar")) p.avatar = opt(b, "avatar") == null ? "" : opt(b, "avatar");
        if (opt(b, "gender") != null) p.gender = toInt(opt(b, "gender"), p.gender);
        if (b.has("dateOfBirth")) p.dateOfBirth = opt(b, "dateOfBirth") == null ? "" : opt(b, "dateOfBirth");
        u.version++;
        return json(0, "ok", map("patient", p));
    }
    private Reply deletePatient(User u, Patient p) {
        if (p == null) return json(8, "patient not found", null);
        patients.remove(p.id);
        for (Photo ph : photos.values()) if (ph.patientId == p.id) ph.patientId = 0; // photos stay, unfiled
        u.version++;
        return json(0, "deleted", null);
    }
    private Reply patientSync(User u, JsonObject b) { // read-only: the account's data version and the cId's record
        Patient p = blank(opt(b, "cId")) ? null : byCId(u.phone, opt(b, "cId"), 0);
        Map<String, Object> data = map("version", u.version, "patientCount", owned(patients.values(), u.phone).size(), "exists", p != null);
        if (p != null) data.put("patient", p);
        return json(0, "ok", data);
    }

    // ---- photos ----
    private static void fill(Photo ph, JsonObject b) {
        if (!blank(opt(b, "photoUrl"))) ph.photoUrl = opt(b, "photoUrl");
        if (b.has("patientUid")) ph.patientId = toInt(opt(b, "patientUid"), 0);
        if (b.has("comments")) ph.comments = str(b, "comments");
        if (b.has("tag")) ph.tag = str(b, "tag");
        if (b.has("mode")) ph.mode = str(b, "mode");
        if (b.has("position")) ph.position = str(b, "position");
        if (b.has("status")) ph.status = str(b, "status");
        if (b.has("voiceNotes")) {
            JsonElement v = b.get("voiceNotes"); // kept as JSON text (a client may also send a real array)
            ph.voiceNotes = v.isJsonNull() ? null : v.isJsonPrimitive() ? v.getAsString() : v.toString();
        }
    }
    private Reply addPhoto(User u, JsonObject b, Photo echo) {
        if (blank(echo.photoUrl)) return json(2, "photoUrl is required", map("photos", echo));
        Photo ph = null;
        for (Photo x : photos.values()) if (u.phone.equals(x.owner) && x.photoUrl.equals(echo.photoUrl)) ph = x;
        if (ph == null) ph = addPhoto(u.phone, echo.photoUrl, 0); // a repeated photoUrl updates its record
        fill(ph, b);
        u.version++;
        return json(0, "ok", map("photos", ph));
    }
    private Reply editPhoto(User u, Photo ph, JsonObject b, Photo echo) {
        if (ph == null) return json(8, "photo not found", map("photos", echo));
        fill(ph, b);
        u.version++;
        return json(0, "ok", map("photos", ph));
    }

    // ---- messages ----
    private static boolean visible(Message m, String phone) {
        return (m.phone == null || m.phone.equals(phone)) && !m.deletedBy.contains(phone);
    }
    private Reply listMessages(User u) { // no or unknown token: the messages for everyone, unread
        List<Map<String, Object>> list = new ArrayList<>();
        for (Message m : messages.values())
            if (visible(m, u == null ? null : u.phone))
                list.add(0, map("messageID", m.messageID, "messageContent", m.messageContent,
                        "createdAt", m.createdAt, "readFlag", u != null && m.isReadBy(u.phone) ? 1 : 0));
        return json(0, "ok", map("messages", list));
    }
    private Reply changeMessage(User u, String method, Message m, JsonObject b) {
        if (m == null || !visible(m, u.phone)) return json(8, "message not found", null);
        synchronized (m) {
            if (method.equals("DELETE")) {
                if (m.phone == null) m.deletedBy.add(u.phone); else messages.remove(m.messageID);
                return json(0, "deleted", null);
            }
            if (toInt(opt(b, "readFlag"), 1) == 1) m.readBy.add(u.phone); else m.readBy.remove(u.phone);
        }
        return json(0, "ok", null);
    }

    // ---- object store ----
    private Reply object(HttpExchange ex, String key) throws IOException {
        String m = ex.getRequestMethod();
        if (key.isEmpty() || key.equals(BUCKET)) return xmlError(404, "NoSuchKey", "No object key given", key);
        switch (m) {
            case "PUT": {
                StoredObject o = new StoredObject(ex.getRequestBody().readAllBytes(),
                        contentType(key, ex.getRequestHeaders().getFirst("Content-Type")));
                objects.put(key, o);
                ex.getResponseHeaders().set("ETag", "\"" + o.etag + "\"");
                return new Reply(200, null, null, "200 stored " + o.data.length + " bytes");
            }
            case "GET": case "HEAD": {
                StoredObject o = objects.get(key);
                if (o == null) return xmlError(404, "NoSuchKey", "The specified key does not exist.", key);
                ex.getResponseHeaders().set("ETag", "\"" + o.etag + "\"");
                ex.getResponseHeaders().set("Last-Modified", RFC822.format(Instant.ofEpochMilli(o.lastModified)));
                return new Reply(200, o.contentType, o.data, "200 " + o.data.length + " bytes");
            }
            case "DELETE":
                objects.remove(key);
                return new Reply(204, null, null, "204");
            default: return xmlError(405, "MethodNotAllowed", "The specified method is not allowed.", key);
        }
    }
    private Reply xmlError(int status, String code, String message, String key) {
        String k = key.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + code + "</Code><Message>" + message
                + "</Message><RequestId>" + UUID.randomUUID() + "</RequestId><HostId>127.0.0.1</HostId><Key>" + k + "</Key></Error>";
        return new Reply(status, "application/xml", xml.getBytes(StandardCharsets.UTF_8), status + " " + code);
    }
    static String contentType(String key, String sent) {
        String ext = key.substring(key.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        switch (ext) {
            case "jpg": case "jpeg": return "image/jpeg";
            case "png": return "image/png";
            case "apk": return "application/vnd.android.package-archive";
            case "amr": return "audio/amr";
            case "mp3": return "audio/mpeg";
            case "m4a": case "aac": return "audio/mp4";
            case "3gp": return "audio/3gpp";
            case "wav": return "audio/wav";
            default: return blank(sent) ? "application/octet-stream" : sent;
        }
    }

    // ---- helpers ----
    private Reply json(int code, String msg, Map<String, Object> data) {
        Map<String, Object> env = map("code", code, "msg", msg, "data", data == null ? new LinkedHashMap<>() : data);
        return new Reply(200, "application/json; charset=utf-8", gson.toJson(env).getBytes(StandardCharsets.UTF_8), "code " + code);
    }
    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }
    private static <T> T find(Map<Integer, T> all, int id, User u) {
        T t = all.get(id);
        String owner = t instanceof Patient ? ((Patient) t).owner : t instanceof Photo ? ((Photo) t).owner : null;
        return u.phone.equals(owner) ? t : null;
    }
    private static <T> List<T> owned(Collection<T> all, String phone) {
        List<T> out = new ArrayList<>();
        for (T t : all) if (phone.equals(t instanceof Patient ? ((Patient) t).owner : ((Photo) t).owner)) out.add(t);
        return out;
    }
    private static JsonObject parse(String s) {
        try {
            JsonElement e = new JsonParser().parse(s);
            return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException e) {
            return new JsonObject();
        }
    }
    /** A string field; absent, JSON null and the text "null" (hand-built client bodies) read as null. */
    static String opt(JsonObject b, String k) {
        JsonElement e = b.get(k);
        if (e == null || e.isJsonNull()) return null;
        String s = e.isJsonPrimitive() ? e.getAsString() : e.toString();
        return "null".equals(s) ? null : s;
    }
    static String str(JsonObject b, String k) { String s = opt(b, k); return s == null ? "" : s; }
    static boolean blank(String s) { return s == null || s.trim().isEmpty(); }
    static int toInt(String s, int dflt) {
        try { return s == null ? dflt : Integer.parseInt(s.trim()); } catch (NumberFormatException e) { return dflt; }
    }
    static String md5(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(data)) sb.append(String.format("%02X", x));
            return sb.toString();
        } catch (Exception e) { throw new IllegalStateException(e); }
    }
}
