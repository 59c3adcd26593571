/*
 * Drives the web admin end to end over real HTTP on localhost, covering login, config, persons,
 * departments, tags, rules, logs, connectors, access hardware, recognition, voice and maintenance
 * routes. start() waits for the application to bring up its own server, then starts a second
 * WebAdminServer on a free port with the connector routes registered; stop() shuts that second
 * server down. Every request goes through http(), which attaches the bearer token saved by the
 * last successful login(). That is why most tests log in first, and why clearing token yields 401.
 * Device effects are read back through Host.gt(), and main-looper timing is driven by idle().
 */
package com.dravadex.terminal.webadmin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.arcsoft.face.FaceEngine;
import com.dravadex.terminal.FaceTerminalApp;
import com.dravadex.terminal.connector.ConnectorManager;
import com.dravadex.terminal.faceengine.TestFaces;
import com.dravadex.terminal.host.Host;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fi.iki.elonen.NanoHTTPD;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The web admin over HTTP, on a WebAdminServer started the way FaceTerminalApp starts it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WebAdminServerTest {

    /**
     * The running application; the server under test is built from it, and tests also reach its
     * files directory and controllers directly.
     */
    private FaceTerminalApp app;
    /**
     * The server every request targets, separate from the one the app starts itself.
     */
    private WebAdminServer server;
    /**
     * Bearer token from the last login that answered 200; while null, requests go out
     * unauthenticated.
     */
    private String token;

    @Before
    public void start() throws Exception {
        // The cast holds only while FaceTerminalApp is the application Robolectric creates for
        // these tests.
        app = (FaceTerminalApp) RuntimeEnvironment.getApplication();
        // The app builds its own server (port 8080) in the background; let it seed first.
        for (int i = 0; i < 400 && app.getWebAdminServer() == null; i++) Thread.sleep(50);
        // The wait above gives up after 400 polls of 50 ms, about 20 s, whether or not the app's
        // server appeared. Port 0 lets the OS pick a free port, later read through
        // getListeningPort(), so this server never collides with the app's own on 8080.
        FutureTask<WebAdminServer> started = new FutureTask<>(() -> {
            WebAdminServer s = new WebAdminServer(app, 0);
            // Connector routes must be registered before start() so the connector activation, menu
            // and page requests reach them on this server.
            ConnectorManager.INSTANCE.registerHttpRoutes(s);
            s.start();
            return s;
        });
        new Thread(started).start();
        // get() blocks until construction and start() finish on the worker thread, and rethrows
        // any failure wrapped in an ExecutionException, so a server that cannot start fails the
        // setup.
        server = started.get();
    }

    @After
    public void stop() {
        // Only this test's server is stopped, which frees its port.
        server.stop();
    }

    // ---- HTTP helper ----

    static final class Res {
        /**
         * Status code, Content-Type header and body decoded as UTF-8; text is empty, not null,
         * when no body arrives.
         */
        int status; String type; String text;
        /**
         * Throws unless the body is a JSON object, so use it only on JSON answers.
         */
        JsonObject json() { return JsonParser.parseString(text).getAsJsonObject(); }
        /**
         * API answers wrap their payload in a data member; this returns null when that member is
         * absent.
         */
        JsonObject data() { return json().getAsJsonObject("data"); }
    }

    private Res http(String method, String path, byte[] body, String type) throws Exception {
        HttpURLConnection c = (HttpURLConnection)
                new URL("http://127.0.0.1:" + server.getListeningPort() + path).openConnection();
        c.setRequestMethod(method);
        // The token field is read on every call, so setting it to null mid-test makes the
        // following requests anonymous.
        if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", type);
            // The body has to be written before getResponseCode(), which is what sends the
            // request.
            try (OutputStream o = c.getOutputStream()) { o.write(body); }
        }
        Res r = new Res();
        r.status = c.getResponseCode();
        r.type = c.getContentType();
        // getInputStream() throws for 4xx and 5xx, so error bodies come from getErrorStream(),
        // which may be null when there is no body; the null check below covers that.
        InputStream in = r.status < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in != null) { in.transferTo(out); in.close(); }
        // Binary bodies such as the ZIP export become lossy text here, so tests check only their
        // ASCII markers.
        r.text = out.toString("UTF-8");
        return r;
    }

    private Res http(String method, String path, String json) throws Exception {
        // A null json sends the request with no body and no Content-Type.
        return http(method, path, json == null ? null : json.getBytes(StandardCharsets.UTF_8), "application/json");
    }

    private Res get(String path) throws Exception { return http("GET", path, null); }

    /**
     * A 200 replaces the saved token; a failed login keeps whatever token was there before.
     */
    private Res login(String password) throws Exception {
        Res r = http("POST", "/api/auth/login", "{\"password\":\"" + password + "\"}");
        if (r.status == 200) token = r.data().get("token").getAsString();
        return r;
    }

    /**
     * Fetches the whole export on every call and returns one key as a string, or null when the key
     * is missing. Numbers come back in their string form.
     */
    private String config(String key) throws Exception {
        JsonElement v = get("/api/system/config/export").data().getAsJsonObject("config").get(key);
        return v == null ? null : v.getAsString();
    }

    /** A portrait as the face SDK's stand-in finds faces: hair, an oval face with eyes and mouth. */
    private static byte[] facePhoto() {
        // The colours and 160f go to TestFaces.face. PNG is lossless, so the quality argument of
        // 100 is ignored.
        Bitmap bitmap = TestFaces.face(Color.rgb(228, 188, 152), Color.rgb(30, 25, 20), 160f);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** A form upload as the admin page sends it: an optional text field, then the file field "file". */
    private Res multipart(String path, String field, String value, byte[] file) throws Exception {
        // The fixed boundary b0undary must match the one in the Content-Type passed to http()
        // below, and must not occur inside the file bytes.
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        String part = "--b0undary\r\nContent-Disposition: form-data; name=";
        // When a field is given it goes first, before the file part; a null field sends only the
        // file.
        if (field != null) o.write((part + "\"" + field + "\"\r\n\r\n" + value + "\r\n").getBytes(StandardCharsets.UTF_8));
        o.write((part + "\"file\"; filename=\"f\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        o.write(file);
        // The trailing double dash marks the end of the form in the multipart format.
        o.write("\r\n--b0undary--\r\n".getBytes(StandardCharsets.UTF_8));
        return http("POST", path, o.toByteArray(), "multipart/form-data; boundary=b0undary");
    }

    /** 0.1 s of silence as a 16-bit mono WAV. */
    private static byte[] wav() {
        // 44 header bytes plus 1600 data bytes. At 8000 samples per second with 2 bytes per sample
        // and one channel, the byte rate is 16000, so 1600 bytes last 0.1 s. The data bytes stay
        // zero, which is silence in 16-bit PCM.
        ByteBuffer w = ByteBuffer.allocate(44 + 1600).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size is the file length minus 8, that is 36 + 1600. The fmt fields in order are
        // chunk size 16, format 1 (PCM), 1 channel, 8000 Hz, byte rate 16000, block align 2 and 16
        // bits; then comes the data header with its 1600-byte length.
        w.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + 1600).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes(StandardCharsets.US_ASCII)).putInt(1600);
        return w.array();
    }

    private static void idle(long millis) {
        // With a positive delay, the main looper's clock advances by that much and every task
        // falling due runs; with zero, only tasks already due run. Work the controllers post to
        // the main thread reaches the device only after one of these calls.
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        if (millis > 0) looper.idleFor(Duration.ofMillis(millis)); else looper.idle();
    }

    // ---- jobs ----

    @Test
    public void loginChangePasswordAndLockout() throws Exception {
        // Protected routes answer 401 before any login.
        assertEquals(401, get("/api/dashboard/status").status);
        Res wrong = login("nope");
        assertEquals(401, wrong.status);
        // One wrong password leaves 4 attempts, so the limit is five failures.
        assertEquals(4, wrong.data().get("attempts_remaining").getAsInt());
        assertEquals(200, login("admin123").status);
        assertEquals(200, get("/api/dashboard/status").status);

        // A wrong old password is refused as unauthorised (401), not as bad input.
        assertEquals(401, http("POST", "/api/auth/change-password",
                "{\"old_password\":\"bad\",\"new_password\":\"newpass1\"}").status);
        // The server refuses this new password with 400 even though the old one matches; newpass1
        // below is accepted.
        assertEquals(400, http("POST", "/api/auth/change-password",
                "{\"old_password\":\"admin123\",\"new_password\":\"a-b-c-d\"}").status);
        assertEquals(200, http("POST", "/api/auth/change-password",
                "{\"old_password\":\"admin123\",\"new_password\":\"newpass1\"}").status);
        // After the change, the old password fails and the new one works, and the saved token
        // becomes the new login's.
        assertEquals(401, login("admin123").status);
        assertEquals(200, login("newpass1").status);
        // Puts the seeded password back so the lockout steps run against it; the result is not
        // checked.
        http("POST", "/api/auth/change-password", "{\"old_password\":\"newpass1\",\"new_password\":\"admin123\"}");

        // Four more failures, then the next attempt gets 429. The correct password also gets 429,
        // so once locked, the server refuses before it checks the password.
        for (int i = 0; i < 4; i++) assertEquals(401, login("nope").status);
        assertEquals(429, login("nope").status);
        assertEquals(429, login("admin123").status);
    }

    @Test
    public void configExportAndImportUpgradesPlainPassword() throws Exception {
        login("admin123");
        // The seeded password is exported only in hashed form under system.admin_password_hash.
        assertTrue(AdminPasswordHelper.isHashFormat(config("system.admin_password_hash")));
        // A merge import that puts plain text into the hash key is accepted and stored as-is, as
        // the next line's read-back shows.
        assertEquals(200, http("POST", "/api/system/config/import", "{\"strategy\":\"merge\",\"config\":"
                + "{\"time.ntp_server\":\"127.0.0.1\",\"system.admin_password_hash\":\"admin123\"}}").status);
        assertEquals("127.0.0.1", config("time.ntp_server"));
        assertEquals("admin123", config("system.admin_password_hash"));
        // Logging in with the plain value still works. Afterwards the stored value is a hash that
        // verifies against it, so a successful login replaces a plain stored password with its
        // hash.
        assertEquals(200, login("admin123").status);
        assertTrue(AdminPasswordHelper.verify("admin123", config("system.admin_password_hash")));
        assertTrue(AdminPasswordHelper.isHashFormat(config("system.admin_password_hash")));
    }

    @Test
    public void connectorSyncTimeIsExportedAsStored() throws Exception {
        login("admin123");
        // As the connector stores its last sync, off the main thread.
        Thread sync = new Thread(() -> new ConfigHelper(server.getDb()).set("connector.qingzhou.last_sync_time", 1700000000000L));
        sync.start();
        sync.join();
        // The long value must export as its plain decimal digits, with no exponent or fraction.
        assertEquals("1700000000000", config("connector.qingzhou.last_sync_time"));
    }

    @Test
    public void personCreatedFilteredUpdatedEnrolledAndDeleted() throws Exception {
        login("admin123");
        String person = "{\"name\":\"测试访客\",\"employee_no\":\"T100\",\"user_type\":\"visitor\"}";
        long id = http("POST", "/api/persons", person).data().get("id").getAsLong();
        // Posting the same body again is refused with 400, so employee_no must be unique.
        assertEquals(400, http("POST", "/api/persons", person).status);

        // The percent-encoded name filter is combined with user_type, and exactly the one person
        // created here matches both.
        JsonObject list = get("/api/persons?user_type=visitor&name=%E6%B5%8B%E8%AF%95").data();
        assertEquals(1, list.get("total").getAsInt());
        assertEquals("T100", list.getAsJsonArray("items").get(0).getAsJsonObject().get("employee_no").getAsString());

        // A PUT carrying only phone is enough to change it, as the read-back shows.
        assertEquals(200, http("PUT", "/api/persons/" + id, "{\"phone\":\"13800000000\"}").status);
        assertEquals("13800000000", get("/api/persons/" + id).data().get("phone").getAsString());

        // A provisioned terminal carries the face SDK's activation file; the app's controller then starts.
        File active = new File(app.getFilesDir(), FaceEngine.ACTIVE_FILE);
        // The activation file's directory may not exist yet, so it is created before the write.
        active.getParentFile().mkdirs();
        Files.write(active.toPath(), "status=activated\n".getBytes(StandardCharsets.UTF_8));
        // The controller is initialised with both arguments null, after the activation file exists
        // and before the photo upload that enrolment depends on.
        app.getRecognitionController().initialize(null, null);
        assertEquals(200, http("PUT", "/api/persons/" + id + "/photo", facePhoto(), "image/png").status);
        // Enrolment finishes after the 200 reply, so has_face_feature is polled up to 100 times at
        // 100 ms, about 10 s.
        boolean enrolled = false;
        for (int i = 0; i < 100 && !enrolled; i++) {
            enrolled = get("/api/persons/" + id).data().get("has_face_feature").getAsBoolean();
            if (!enrolled) Thread.sleep(100);
        }
        assertTrue(enrolled);
        // With the token cleared, both the person photo and the event photo routes answer 401.
        token = null;
        assertEquals(401, get("/api/persons/" + id + "/photo").status);
        assertEquals(401, get("/api/events/1/photo").status);
        login("admin123");
        // Logged in again, the stored photo is served with its PNG content type.
        assertEquals("image/png", get("/api/persons/" + id + "/photo").type);

        assertEquals(200, http("DELETE", "/api/persons/" + id, null).status);
        // A deleted person answers 404.
        assertEquals(404, get("/api/persons/" + id).status);
    }

    @Test
    public void departmentTreeTagsAndRules() throws Exception {
        login("admin123");
        long parent = http("POST", "/api/departments", "{\"name\":\"研发中心\"}").data().get("id").getAsLong();
        http("POST", "/api/departments", "{\"name\":\"测试组\",\"parent_id\":" + parent + "}");
        JsonObject node = null;
        // The tree's data is an array of root nodes. The loop keeps the one created here; if it is
        // missing, node stays null and the next line throws.
        for (JsonElement e : get("/api/departments/tree").json().getAsJsonArray("data")) {
            if (e.getAsJsonObject().get("id").getAsLong() == parent) node = e.getAsJsonObject();
        }
        // The child posted with parent_id shows up as the first entry in that root's children.
        assertEquals("测试组", node.getAsJsonArray("children").get(0).getAsJsonObject().get("name").getAsString());

        long tag = http("POST", "/api/tags", "{\"name\":\"夜班\"}").data().get("id").getAsLong();
        // Tag names are unique: a repeated post gets 400.
        assertEquals(400, http("POST", "/api/tags", "{\"name\":\"夜班\"}").status);
        assertEquals(200, http("PUT", "/api/tags/" + tag, "{\"name\":\"早班\"}").status);
        assertTrue(get("/api/tags").text.contains("早班"));
        assertEquals(200, http("DELETE", "/api/tags/" + tag, null).status);

        JsonObject rule = http("POST", "/api/rules", "{\"rule_name\":\"工作日\",\"action\":\"bypass\","
                + "\"weekdays\":[1,2,3,4,5],\"time_start\":\"08:00\",\"time_end\":\"18:00\"}").data();
        // bypass was sent but unlock is stored, so the server maps that action. New rules start
        // enabled.
        assertEquals("unlock", rule.get("action").getAsString());
        assertTrue(rule.get("enabled").getAsBoolean());
        String toggle = "/api/rules/" + rule.get("id").getAsLong() + "/toggle";
        // An empty body flips the state, here to false; a body with enabled true sets it
        // explicitly.
        assertFalse(http("PUT", toggle, "{}").data().get("enabled").getAsBoolean());
        assertTrue(http("PUT", toggle, "{\"enabled\":true}").data().get("enabled").getAsBoolean());

        String path = "/api/rules/" + rule.get("id").getAsLong();
        // In one request, priority changes to 90 and time_end sent as JSON null removes that
        // field; the read-back has no time_end key.
        assertEquals(90, http("PUT", path, "{\"priority\":90,\"time_end\":null}").data().get("priority").getAsInt());
        JsonObject got = get(path).data();
        assertEquals(90, got.get("priority").getAsInt());
        assertFalse(got.has("time_end"));
        // search takes a percent-encoded term, and this rule is its only match.
        assertEquals(1, get("/api/rules?search=%E5%B7%A5%E4%BD%9C").data().get("total").getAsInt());
        assertEquals(200, http("DELETE", path, null).status);
        assertEquals(404, get(path).status);
    }

    @Test
    public void personUpdateKeepsEmployeeNumbersUnique() throws Exception {
        login("admin123");
        http("POST", "/api/persons", "{\"name\":\"甲\",\"employee_no\":\"T201\"}");
        long id = http("POST", "/api/persons", "{\"name\":\"乙\",\"employee_no\":\"T202\"}").data().get("id").getAsLong();
        // Taking another person's employee_no is refused with 400.
        assertEquals(400, http("PUT", "/api/persons/" + id, "{\"employee_no\":\"T201\"}").status);
        // Keeping the person's own number passes, so the uniqueness check leaves out the record
        // being updated.
        assertEquals(200, http("PUT", "/api/persons/" + id, "{\"employee_no\":\"T202\",\"name\":\"乙二\"}").status);
        assertEquals("T202", get("/api/persons/" + id).data().get("employee_no").getAsString());
    }

    @Test
    public void departmentMovedUnderItsChildIsRefusedAndNullParentMakesARoot() throws Exception {
        login("admin123");
        long parent = http("POST", "/api/departments", "{\"name\":\"总部\"}").data().get("id").getAsLong();
        long child = http("POST", "/api/departments", "{\"name\":\"分部\",\"parent_id\":" + parent + "}").data().get("id").getAsLong();
        // The child sits under parent, so moving parent under child would form a cycle; it is
        // refused with 400.
        assertEquals(400, http("PUT", "/api/departments/" + parent, "{\"parent_id\":" + child + "}").status);
        assertEquals(200, http("PUT", "/api/departments/" + child, "{\"parent_id\":null}").status);
        // After parent_id null, the department is a root, and the key is left out rather than
        // returned as null.
        assertFalse(get("/api/departments/" + child).data().has("parent_id"));
    }

    @Test
    public void logsFilteredByLevelAndModuleCountOnlyMatches() throws Exception {
        login("admin123");
        // page_size 100 is meant to fit every match on one page, so that total can be compared
        // with the item count.
        JsonObject all = get("/api/logs?page_size=100").data();
        JsonObject errors = get("/api/logs?level=ERROR&page_size=100").data();
        JsonObject storage = get("/api/logs?module=storage&page_size=100").data();
        // This relies on the log already holding entries that are not ERROR, so the filter must
        // cut the total.
        assertTrue(errors.get("total").getAsInt() < all.get("total").getAsInt());
        assertEquals(errors.getAsJsonArray("items").size(), errors.get("total").getAsInt());
        for (JsonElement e : errors.getAsJsonArray("items"))
            assertEquals("ERROR", e.getAsJsonObject().get("level").getAsString());
        assertEquals(storage.getAsJsonArray("items").size(), storage.get("total").getAsInt());
        // The CSV export carries this header row.
        assertTrue(get("/api/logs/export").text.contains("时间,级别,模块,内容"));
    }

    @Test
    public void connectorActivatedWithAdminPasswordServesMenusPagesAndLocations() throws Exception {
        // An in-process NanoHTTPD on a free port answers the connector's calls. get_locations
        // returns one location with locationCodeId 7; every other path answers HTTP 200 with code
        // 404 in the body.
        NanoHTTPD platform = new NanoHTTPD("127.0.0.1", 0) {
            @Override public Response serve(IHTTPSession s) {
                return newFixedLengthResponse(Response.Status.OK, "application/json", s.getUri().equals("/api3/device/get_locations")
                        ? "{\"code\":200,\"msg\":\"ok\",\"data\":[{\"locationCodeId\":7,\"description\":\"东门\"}]}"
                        : "{\"code\":404,\"msg\":\"none\"}");
            }
        };
        platform.start();
        login("admin123");
        http("POST", "/api/system/config/import", "{\"config\":{\"connector.qingzhou.mqtt_enabled\":\"false\"}}");
        // The body is left open after adminPassword, so each call appends a password and the
        // closing quote and brace.
        String activate = "{\"typeId\":\"qingzhou\",\"enabled\":true,\"serverUrl\":\"http://127.0.0.1:"
                + platform.getListeningPort() + "/api3\",\"adminPassword\":\"";
        try {
            // A wrong admin password reports 401 in the body's code field, and menus stay unset,
            // with data as JSON null.
            assertEquals(401, http("POST", "/api/connector/activate", activate + "wrong\"}").json().get("code").getAsInt());
            assertTrue(get("/api/connector/menus").json().get("data").isJsonNull());

            assertEquals(200, http("POST", "/api/connector/activate", activate + "admin123\"}").status);
            JsonObject menu = get("/api/connector/menus").data();
            assertEquals("qingzhou", menu.get("typeId").getAsString());
            // The first menu item's pageId names a connector page, which is served as the HTML
            // shell that loads /app.js.
            Res page = get("/admin/connector/qingzhou/" + menu.getAsJsonArray("items").get(0).getAsJsonObject().get("pageId").getAsString());
            assertTrue(page.type.startsWith("text/html") && page.text.contains("/app.js"));
            // Connector-scoped API calls report success as code 0 in the body.
            assertEquals(0, get("/admin/connector/qingzhou/api/config").json().get("code").getAsInt());
            // The numeric locationCodeId 7 comes back as the string id "7", and the description
            // comes back as name.
            JsonObject loc = get("/api/connector/locations?school_id=3").data().getAsJsonArray("locations").get(0).getAsJsonObject();
            assertEquals("7", loc.get("id").getAsString());
            assertEquals("东门", loc.get("name").getAsString());
        } finally {
            // Deactivation runs in finally, so a failed assertion still leaves the connector off
            // and the local server stopped; after that, menus are null again.
            http("POST", "/api/connector/activate", "{\"typeId\":\"qingzhou\",\"enabled\":false,\"adminPassword\":\"admin123\"}");
            platform.stop();
        }
        assertTrue(get("/api/connector/menus").json().get("data").isJsonNull());
    }

    @Test
    public void dashboardAndStatsFollowEventsAndPersonsBatchDeletes() throws Exception {
        login("admin123");
        JsonObject before = get("/api/dashboard/status").data();
        JsonObject persons = get("/api/persons/stats").data();
        // The dashboard's face_db_count matches the persons total.
        assertEquals(persons.get("total").getAsInt(), before.get("face_db_count").getAsInt());
        assertTrue(before.get("storage_usage").getAsDouble() > 0);
        // Each remote-open route, on the dashboard and on access, logs one event, so today's count
        // grows by exactly 2. Every event today also counts as a success.
        http("POST", "/api/dashboard/remote-open", null);
        http("POST", "/api/access/remote-open", null);
        int today = get("/api/dashboard/status").data().get("today_event_count").getAsInt();
        assertEquals(before.get("today_event_count").getAsInt() + 2, today);
        assertEquals(today, get("/api/events/stats").data().get("today_success").getAsInt());

        JsonArray ids = new JsonArray();
        for (JsonElement e : get("/api/events").data().getAsJsonArray("items")) ids.add(e.getAsJsonObject().get("id"));
        // This deletes the events listed on the first page; today_total reaching 0 relies on that
        // page holding all of today's events.
        assertEquals(200, http("POST", "/api/events/batch-delete", "{\"ids\":" + ids + "}").status);
        assertEquals(0, get("/api/events/stats").data().get("today_total").getAsInt());
        // An empty id list is refused with 400.
        assertEquals(400, http("POST", "/api/events/batch-delete", "{\"ids\":[]}").status);

        ids = new JsonArray();
        // Only blacklist persons are deleted, so the total drops by their count and
        // blacklist_count reaches 0.
        for (JsonElement e : get("/api/persons?user_type=blacklist").data().getAsJsonArray("items")) ids.add(e.getAsJsonObject().get("id"));
        assertEquals(200, http("POST", "/api/persons/batch-delete", "{\"ids\":" + ids + "}").status);
        JsonObject after = get("/api/persons/stats").data();
        assertEquals(0, after.get("blacklist_count").getAsInt());
        assertEquals(persons.get("total").getAsInt() - ids.size(), after.get("total").getAsInt());
    }

    @Test
    public void ethernetSettingsReachTheDeviceAndTimeSettingsAreKept() throws Exception {
        login("admin123");
        String eth = "/api/network/ethernet";
        // The static setting is echoed back in the reply and reaches the device, as read through
        // Host.gt().ethernet().
        assertEquals("static", http("PUT", eth, "{\"mode\":\"static\",\"ip\":\"192.168.5.20\","
                + "\"netmask\":\"255.255.255.0\",\"gateway\":\"192.168.5.1\"}").data().get("mode").getAsString());
        assertEquals("192.168.5.20", Host.gt().ethernet().ip);
        JsonObject status = get("/api/network/status").data().getAsJsonObject("ethernet");
        assertEquals("static", status.get("mode").getAsString());
        assertTrue(status.get("enabled").getAsBoolean());
        // Switching to dhcp needs only the mode.
        http("PUT", eth, "{\"mode\":\"dhcp\"}");
        assertTrue(Host.gt().ethernet().dhcp);
        assertEquals("dhcp", get(eth).data().get("mode").getAsString());

        // Only timezone and ntp_interval are sent, so ntp_server keeps its stored value.
        http("PUT", "/api/time", "{\"timezone\":\"Asia/Tokyo\",\"ntp_interval\":12}");
        JsonObject time = get("/api/time").data();
        assertEquals("Asia/Tokyo", time.get("timezone").getAsString());
        assertEquals(12, time.get("ntp_interval").getAsInt());
        assertEquals("pool.ntp.org", time.get("ntp_server").getAsString());
        assertTrue(http("POST", "/api/time/sync", null).data().get("success").getAsBoolean());
    }

    @Test
    public void malformedEthernetAndTimeSettingsAreRefusedAndChangeNothing() throws Exception {
        login("admin123");
        String eth = "/api/network/ethernet";
        // First a valid static setting, so there is something the bad request could disturb.
        http("PUT", eth, "{\"mode\":\"static\",\"ip\":\"192.168.5.20\",\"netmask\":\"255.255.255.0\",\"gateway\":\"192.168.5.1\"}");
        // A comma is missing, so the body is not valid JSON. The 400 leaves the earlier static
        // mode and device IP untouched.
        assertEquals(400, http("PUT", eth, "{\"mode\":\"static\",\"ip\":\"192.168.5.21\" \"netmask\":\"255.255.255.0\"}").status);
        assertEquals("static", get(eth).data().get("mode").getAsString());
        assertFalse(Host.gt().ethernet().dhcp);
        assertEquals("192.168.5.20", Host.gt().ethernet().ip);
        // A time body cut off before its closing brace is refused too.
        assertEquals(400, http("PUT", "/api/time", "{\"timezone\":\"Asia/Tokyo\"").status);
    }

    @Test
    public void accessSettingsAreKeptAndTheDoorDelayTimesRemoteOpenWhichIsListedExportedDeleted() throws Exception {
        login("admin123");
        // Pairs of route suffix and body. Every value sent must read back equal as a JSON element,
        // so numbers and booleans keep their types.
        String[][] puts = {{"door", "{\"mode\":\"always\",\"delay\":1}"}, {"wiegand", "{\"mode\":\"wg34\"}"},
                {"rs485", "{\"baud_rate\":9600,\"parity\":\"even\"}"}, {"alarm", "{\"input1_type\":\"NC\",\"tamper_enabled\":false}"}};
        for (String[] put : puts) {
            http("PUT", "/api/access/" + put[0], put[1]);
            JsonObject got = get("/api/access/" + put[0]).data();
            for (Map.Entry<String, JsonElement> e : JsonParser.parseString(put[1]).getAsJsonObject().entrySet())
                assertEquals(e.getValue(), got.get(e.getKey()));
        }
        // data_bits was never sent, so 8 is the value the rs485 settings report on their own.
        assertEquals(8, get("/api/access/rs485").data().get("data_bits").getAsInt());
        // With door delay 1 set above, remote-open reports delay 1 and relay-1 reads 1.
        assertEquals(1, http("POST", "/api/access/remote-open", null).data().get("delay").getAsInt());
        assertEquals(1, Host.gt().gpio("relay-1"));

        JsonArray items = get("/api/events?event_type=remote_open").data().getAsJsonArray("items");
        // Takes the first remote_open event listed for the delete checks below.
        long id = items.get(0).getAsJsonObject().get("id").getAsLong();
        Res csv = get("/api/events/export");
        assertTrue(csv.type.startsWith("text/csv"));
        assertTrue(csv.text.contains("remote_open"));
        assertEquals(200, http("DELETE", "/api/events/" + id, null).status);
        // Deleting the same event a second time gives 404.
        assertEquals(404, http("DELETE", "/api/events/" + id, null).status);
    }

    @Test
    public void recognitionParamsFillLightAndScreenOffReachTheRunningParts() throws Exception {
        login("admin123");
        String params = "/api/recognition/params";
        // Distance auto is answered with code 1 in the body, and the stored distance reads back as
        // 1.0.
        assertEquals(1, http("PUT", params, "{\"liveness_enabled\":true,\"distance\":\"auto\"}").json().get("code").getAsInt());
        assertEquals("1.0", get(params).data().get("distance").getAsString());
        http("PUT", params, "{\"liveness_enabled\":false,\"distance\":\"2.0\",\"threshold_1vn\":80}");
        assertEquals(80, get(params).data().get("threshold_1vn").getAsInt());
        JsonObject reset = http("POST", params + "/reset", null).data();
        // Reset restores threshold_1vn 87 and liveness on, undoing the 80 and false set just
        // before.
        assertEquals(87, reset.get("threshold_1vn").getAsInt());
        assertTrue(reset.get("liveness_enabled").getAsBoolean());

        // Both controllers appear in the background, so the test waits up to 100 polls of 50 ms,
        // then drains the main looper.
        for (int i = 0; i < 100 && (app.getFillLightController() == null || app.getScreenOffController() == null); i++) Thread.sleep(50);
        idle(0);
        // The light change takes effect on the main looper, so idle(0) must run before LED 0 is
        // checked.
        http("PUT", "/api/recognition/light", "{\"mode\":\"on\"}");
        idle(0);
        assertEquals(1, Host.gt().led(0));
        // Reset turns the light off: enabled is false, and LED 0 reads 0 once the looper runs.
        assertFalse(http("POST", "/api/recognition/light/reset", null).data().get("enabled").getAsBoolean());
        idle(0);
        assertEquals(0, Host.gt().led(0));

        app.getScreenOffController().setStandbyActive(true); // as the standby screen does
        // An interval of 3 is stored as 5.
        http("PUT", "/api/recognition/screenoff", "{\"enabled\":true,\"interval\":3}");
        assertEquals(5, get("/api/recognition/screenoff").data().get("interval").getAsInt());
        // After 4000 ms the screen is still on. 1100 ms more, 5100 ms in all, passes the 5 s
        // interval, and the screen goes off.
        idle(4000);
        assertTrue(Host.gt().screenOn());
        idle(1100);
        assertFalse(Host.gt().screenOn());

        // UI and touch settings are only stored and read back here.
        http("PUT", "/api/recognition/ui", "{\"clock_format\":\"12h\",\"show_department\":true}");
        assertTrue(get("/api/recognition/ui").data().get("show_department").getAsBoolean());
        http("PUT", "/api/recognition/touch", "{\"disabled\":true}");
        assertTrue(get("/api/recognition/touch").data().get("disabled").getAsBoolean());
    }

    @Test
    public void voiceIsSpokenAndCustomAudioUploadedPlayedAndDeleted() throws Exception {
        login("admin123");
        idle(0);
        // The deny key in the request comes back under failure, with the {name} placeholder kept
        // literally.
        JsonObject voice = http("PUT", "/api/recognition/voice", "{\"volume\":55,\"deny\":{\"tts_text\":\"{name}，请勿通行\"}}").data();
        assertEquals("{name}，请勿通行", voice.getAsJsonObject("failure").get("tts_text").getAsString());
        assertTrue(http("POST", "/api/recognition/voice/test", "{\"text\":\"测试语音\"}").data().get("spoken").getAsBoolean());
        // Checks the text against the last TextToSpeech instance the Robolectric shadows recorded.
        assertEquals("测试语音", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());

        String audios = "/api/recognition/voice/audios";
        // A payload that is not a WAV is refused with 400; a valid WAV is saved under the name
        // field plus .wav.
        assertEquals(400, multipart(audios, "name", "doorbell", "not a wav".getBytes(StandardCharsets.UTF_8)).status);
        assertEquals("doorbell.wav", multipart(audios, "name", "doorbell", wav()).data().get("filename").getAsString());
        assertTrue(get(audios).data().getAsJsonArray("custom").toString().contains("doorbell.wav"));
        // The custom file is made the alarm sound before it is deleted.
        http("PUT", "/api/recognition/voice", "{\"alarm\":{\"audio_file\":\"doorbell.wav\"}}");
        assertTrue(http("POST", "/api/recognition/voice/test", "{\"mode\":\"file\",\"filename\":\"doorbell.wav\"}")
                .data().get("played").getAsBoolean());
        // Deleting a file in use puts the alarm back to alarm.wav, and the reply carries both the
        // refreshed audio list and the voice settings. Deleting the built-in alarm.wav is refused
        // with 400.
        JsonObject deleted = http("DELETE", audios + "/doorbell.wav", null).data();
        assertEquals(0, deleted.getAsJsonObject("audios").getAsJsonArray("custom").size());
        assertEquals("alarm.wav", deleted.getAsJsonObject("voice").getAsJsonObject("alarm").get("audio_file").getAsString());
        assertEquals(400, http("DELETE", audios + "/alarm.wav", null).status);

        // Voice reset brings the volume back to 70.
        assertEquals(70, http("POST", "/api/recognition/voice/reset", null).data().get("volume").getAsInt());
    }

    @Test
    public void maintenanceInstallsUploadedApkClearsStorageExportsLogsAndResets() throws Exception {
        login("admin123");
        assertFalse(http("POST", "/api/system/firmware/check", null).data().get("has_update").getAsBoolean());
        // With nothing uploaded, upgrade is refused with 400.
        assertEquals(400, http("POST", "/api/system/firmware/upgrade", null).status);
        ByteArrayOutputStream apk = new ByteArrayOutputStream();
        // A ZIP whose only entry is an AndroidManifest.xml of 16 zero bytes is accepted by the
        // upload.
        try (ZipOutputStream zip = new ZipOutputStream(apk)) {
            zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            zip.write(new byte[16]);
        }
        // The upload has no text field. The server stores the file under the app's files directory
        // and returns that path.
        String path = multipart("/api/system/firmware/upload", null, null, apk.toByteArray()).data().get("path").getAsString();
        assertTrue(path.startsWith(app.getFilesDir().getPath()));
        assertEquals(200, http("POST", "/api/system/firmware/upgrade", null).status);
        // Installation starts in the background, so the test polls up to 100 times at 50 ms. Then
        // the installed list must hold exactly the uploaded path, with the status still
        // installing.
        for (int i = 0; i < 100 && Host.gt().installedPackages().isEmpty(); i++) Thread.sleep(50);
        assertEquals(Collections.singletonList(path), Host.gt().installedPackages());
        assertEquals("installing", get("/api/system/firmware/upgrade/status").data().get("status").getAsString());

        // One file in capture_photos counts as one snapshot; remote-open makes sure at least one
        // event exists.
        File photo = new File(app.getFilesDir(), "capture_photos/1.jpg");
        photo.getParentFile().mkdirs();
        Files.write(photo.toPath(), new byte[100]);
        http("POST", "/api/access/remote-open", null);
        JsonObject parts = get("/api/system/storage").data().getAsJsonObject("breakdown");
        assertEquals(1, parts.getAsJsonObject("snapshots").get("count").getAsInt());
        assertTrue(parts.getAsJsonObject("events").get("count").getAsInt() > 0);
        http("POST", "/api/system/storage/clear-snapshots", null);
        http("POST", "/api/system/storage/clear-events", null);
        parts = get("/api/system/storage").data().getAsJsonObject("breakdown");
        assertEquals(0, parts.getAsJsonObject("snapshots").get("count").getAsInt());
        assertEquals(0, parts.getAsJsonObject("events").get("count").getAsInt());

        // A log line is written so the export has something to pack. The ZIP is checked only by
        // its PK signature and the device_info.txt entry name, which survive the UTF-8 decoding.
        app.getLogFileManager().writeWithTimestamp("I", "Test", "line for the export");
        Res zip = get("/api/system/logs/export");
        assertTrue(zip.type.equals("application/zip") && zip.text.startsWith("PK") && zip.text.contains("device_info.txt"));
        // Clearing logs brings both the log_files count and the logs breakdown count to 0.
        http("POST", "/api/system/storage/clear-logs", null);
        JsonObject storage = get("/api/system/storage").data();
        assertEquals(0, storage.getAsJsonObject("log_files").get("count").getAsInt());
        assertEquals(0, storage.getAsJsonObject("breakdown").getAsJsonObject("logs").get("count").getAsInt());

        http("PUT", "/api/access/door", "{\"delay\":9}");
        // The confirm value must be exactly RESET; the lower-case try changes nothing, so the
        // delay stays 9. After a real reset the door delay is back at 3.
        assertEquals(400, http("POST", "/api/system/factory-reset", "{\"confirm\":\"reset\"}").status);
        assertEquals(9, get("/api/access/door").data().get("delay").getAsInt());
        assertEquals(200, http("POST", "/api/system/factory-reset", "{\"confirm\":\"RESET\"}").status);
        assertEquals(3, get("/api/access/door").data().get("delay").getAsInt());
        // Never /api/system/reboot here: it runs "su -c reboot" (MaintenanceHandler.performReboot).
    }

    @Test
    public void adminPageAndTestOverlayRoutes() throws Exception {
        // This test never logs in, so the page, the script and the overlay routes all answer
        // without a token.
        Res page = get("/");
        assertTrue(page.type.startsWith("text/html") && page.text.contains("/app.js"));
        assertTrue(get("/app.js").type.startsWith("application/javascript"));
        // Paths such as /persons serve the same HTML shell that loads /app.js.
        assertTrue(get("/persons").text.contains("/app.js"));

        assertEquals(200, get("/api/recognition/test-overlay").status);
        assertTrue(http("PUT", "/api/recognition/test-overlay", "{\"enabled\":true,\"configs\":[]}")
                .data().get("enabled").getAsBoolean());
        // DELETE without an overlay_id turns the overlay off.
        assertFalse(http("DELETE", "/api/recognition/test-overlay", null).data().get("enabled").getAsBoolean());

        http("PUT", "/api/recognition/test-overlay", "{\"configs\":[{\"overlay_id\":\"a\"},{\"overlay_id\":\"b\"}]}");
        // DELETE with overlay_id removes only that config, leaving b.
        assertEquals("[{\"overlay_id\":\"b\"}]",
                http("DELETE", "/api/recognition/test-overlay?overlay_id=a", null).data().get("configs").toString());
    }
}
