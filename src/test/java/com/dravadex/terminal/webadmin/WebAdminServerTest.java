package com.dravadex.terminal.webadmin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.arcsoft.face.FaceEngine;
import com.dravadex.terminal.FaceTerminalApp;
import com.dravadex.terminal.connector.ConnectorManager;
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

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.FutureTask;

/** The web admin over HTTP, on a WebAdminServer started the way FaceTerminalApp starts it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WebAdminServerTest {

    private FaceTerminalApp app;
    private WebAdminServer server;
    private String token;

    @Before
    public void start() throws Exception {
        app = (FaceTerminalApp) RuntimeEnvironment.getApplication();
        // The app builds its own server (port 8080) in the background; let it seed first.
        for (int i = 0; i < 400 && app.getWebAdminServer() == null; i++) Thread.sleep(50);
        FutureTask<WebAdminServer> started = new FutureTask<>(() -> {
            WebAdminServer s = new WebAdminServer(app, 0);
            ConnectorManager.INSTANCE.registerHttpRoutes(s);
            s.start();
            return s;
        });
        new Thread(started).start();
        server = started.get();
    }

    @After
    public void stop() {
        server.stop();
    }

    // ---- HTTP helper ----

    static final class Res {
        int status; String type; String text;
        JsonObject json() { return JsonParser.parseString(text).getAsJsonObject(); }
        JsonObject data() { return json().getAsJsonObject("data"); }
    }

    private Res http(String method, String path, byte[] body, String type) throws Exception {
        HttpURLConnection c = (HttpURLConnection)
                new URL("http://127.0.0.1:" + server.getListeningPort() + path).openConnection();
        c.setRequestMethod(method);
        if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", type);
            try (OutputStream o = c.getOutputStream()) { o.write(body); }
        }
        Res r = new Res();
        r.status = c.getResponseCode();
        r.type = c.getContentType();
        InputStream in = r.status < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in != null) { in.transferTo(out); in.close(); }
        r.text = out.toString("UTF-8");
        return r;
    }

    private Res http(String method, String path, String json) throws Exception {
        return http(method, path, json == null ? null : json.getBytes(StandardCharsets.UTF_8), "application/json");
    }

    private Res get(String path) throws Exception { return http("GET", path, null); }

    private Res login(String password) throws Exception {
        Res r = http("POST", "/api/auth/login", "{\"password\":\"" + password + "\"}");
        if (r.status == 200) token = r.data().get("token").getAsString();
        return r;
    }

    private String config(String key) throws Exception {
        JsonElement v = get("/api/system/config/export").data().getAsJsonObject("config").get(key);
        return v == null ? null : v.getAsString();
    }

    /** A portrait as the face SDK's stand-in finds faces: hair, an oval face with eyes and mouth. */
    private static byte[] facePhoto() {
        Bitmap bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.drawColor(Color.rgb(200, 205, 210));
        paint.setColor(Color.rgb(30, 25, 20));
        canvas.drawOval(98, 20, 222, 150, paint);
        paint.setColor(Color.rgb(228, 188, 152));
        canvas.drawOval(105, 40, 215, 220, paint);
        paint.setColor(Color.rgb(40, 30, 30));
        canvas.drawCircle(138, 110, 9, paint);
        canvas.drawCircle(182, 110, 9, paint);
        paint.setColor(Color.rgb(170, 60, 60));
        canvas.drawRect(135, 170, 185, 180, paint);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    // ---- jobs ----

    @Test
    public void loginChangePasswordAndLockout() throws Exception {
        assertEquals(401, get("/api/dashboard/status").status);
        Res wrong = login("nope");
        assertEquals(401, wrong.status);
        assertEquals(4, wrong.data().get("attempts_remaining").getAsInt());
        assertEquals(200, login("admin123").status);
        assertEquals(200, get("/api/dashboard/status").status);

        assertEquals(401, http("POST", "/api/auth/change-password",
                "{\"old_password\":\"bad\",\"new_password\":\"newpass1\"}").status);
        assertEquals(400, http("POST", "/api/auth/change-password",
                "{\"old_password\":\"admin123\",\"new_password\":\"a-b-c-d\"}").status);
        assertEquals(200, http("POST", "/api/auth/change-password",
                "{\"old_password\":\"admin123\",\"new_password\":\"newpass1\"}").status);
        assertEquals(401, login("admin123").status);
        assertEquals(200, login("newpass1").status);
        http("POST", "/api/auth/change-password", "{\"old_password\":\"newpass1\",\"new_password\":\"admin123\"}");

        for (int i = 0; i < 4; i++) assertEquals(401, login("nope").status);
        assertEquals(429, login("nope").status);
        assertEquals(429, login("admin123").status);
    }

    @Test
    public void configExportAndImportUpgradesPlainPassword() throws Exception {
        login("admin123");
        assertTrue(AdminPasswordHelper.isHashFormat(config("system.admin_password_hash")));
        assertEquals(200, http("POST", "/api/system/config/import", "{\"strategy\":\"merge\",\"config\":"
                + "{\"time.ntp_server\":\"127.0.0.1\",\"system.admin_password_hash\":\"admin123\"}}").status);
        assertEquals("127.0.0.1", config("time.ntp_server"));
        assertEquals("admin123", config("system.admin_password_hash"));
        assertEquals(200, login("admin123").status);
        assertTrue(AdminPasswordHelper.verify("admin123", config("system.admin_password_hash")));
        assertTrue(AdminPasswordHelper.isHashFormat(config("system.admin_password_hash")));
    }

    @Test
    public void personCreatedFilteredUpdatedEnrolledAndDeleted() throws Exception {
        login("admin123");
        String person = "{\"name\":\"测试访客\",\"employee_no\":\"T100\",\"user_type\":\"visitor\"}";
        long id = http("POST", "/api/persons", person).data().get("id").getAsLong();
        assertEquals(400, http("POST", "/api/persons", person).status);

        JsonObject list = get("/api/persons?user_type=visitor&name=%E6%B5%8B%E8%AF%95").data();
        assertEquals(1, list.get("total").getAsInt());
        assertEquals("T100", list.getAsJsonArray("items").get(0).getAsJsonObject().get("employee_no").getAsString());

        assertEquals(200, http("PUT", "/api/persons/" + id, "{\"phone\":\"13800000000\"}").status);
        assertEquals("13800000000", get("/api/persons/" + id).data().get("phone").getAsString());

        // A provisioned terminal carries the face SDK's activation file; the app's controller then starts.
        File active = new File(app.getFilesDir(), FaceEngine.ACTIVE_FILE);
        active.getParentFile().mkdirs();
        Files.write(active.toPath(), "status=activated\n".getBytes(StandardCharsets.UTF_8));
        app.getRecognitionController().initialize(null, null);
        assertEquals(200, http("PUT", "/api/persons/" + id + "/photo", facePhoto(), "image/png").status);
        boolean enrolled = false;
        for (int i = 0; i < 100 && !enrolled; i++) {
            enrolled = get("/api/persons/" + id).data().get("has_face_feature").getAsBoolean();
            if (!enrolled) Thread.sleep(100);
        }
        assertTrue(enrolled);
        token = null;
        assertEquals("image/png", get("/api/persons/" + id + "/photo").type);
        login("admin123");

        assertEquals(200, http("DELETE", "/api/persons/" + id, null).status);
        assertEquals(404, get("/api/persons/" + id).status);
    }

    @Test
    public void departmentTreeTagsAndRules() throws Exception {
        login("admin123");
        long parent = http("POST", "/api/departments", "{\"name\":\"研发中心\"}").data().get("id").getAsLong();
        http("POST", "/api/departments", "{\"name\":\"测试组\",\"parent_id\":" + parent + "}");
        JsonObject node = null;
        for (JsonElement e : get("/api/departments/tree").json().getAsJsonArray("data")) {
            if (e.getAsJsonObject().get("id").getAsLong() == parent) node = e.getAsJsonObject();
        }
        assertEquals("测试组", node.getAsJsonArray("children").get(0).getAsJsonObject().get("name").getAsString());

        long tag = http("POST", "/api/tags", "{\"name\":\"夜班\"}").data().get("id").getAsLong();
        assertEquals(400, http("POST", "/api/tags", "{\"name\":\"夜班\"}").status);
        assertEquals(200, http("PUT", "/api/tags/" + tag, "{\"name\":\"早班\"}").status);
        assertTrue(get("/api/tags").text.contains("早班"));
        assertEquals(200, http("DELETE", "/api/tags/" + tag, null).status);

        JsonObject rule = http("POST", "/api/rules", "{\"rule_name\":\"工作日\",\"action\":\"bypass\","
                + "\"weekdays\":[1,2,3,4,5],\"time_start\":\"08:00\",\"time_end\":\"18:00\"}").data();
        assertEquals("unlock", rule.get("action").getAsString());
        assertTrue(rule.get("enabled").getAsBoolean());
        String toggle = "/api/rules/" + rule.get("id").getAsLong() + "/toggle";
        assertFalse(http("PUT", toggle, "{}").data().get("enabled").getAsBoolean());
        assertTrue(http("PUT", toggle, "{\"enabled\":true}").data().get("enabled").getAsBoolean());
    }

    @Test
    public void remoteOpenDrivesRelayAndIsListedExportedDeleted() throws Exception {
        login("admin123");
        assertEquals(0, http("POST", "/api/access/remote-open", null).json().get("code").getAsInt());
        assertEquals(1, com.gt.Manager.getGpioByName(app, "relay-1"));

        JsonArray items = get("/api/events?event_type=remote_open").data().getAsJsonArray("items");
        long id = items.get(0).getAsJsonObject().get("id").getAsLong();
        Res csv = get("/api/events/export");
        assertTrue(csv.type.startsWith("text/csv"));
        assertTrue(csv.text.contains("remote_open"));
        assertEquals(200, http("DELETE", "/api/events/" + id, null).status);
        assertEquals(404, http("DELETE", "/api/events/" + id, null).status);
    }

    @Test
    public void logsFilteredByLevelAndModuleCountOnlyMatches() throws Exception {
        login("admin123");
        JsonObject all = get("/api/logs?page_size=100").data();
        JsonObject errors = get("/api/logs?level=ERROR&page_size=100").data();
        JsonObject storage = get("/api/logs?module=storage&page_size=100").data();
        assertTrue(errors.get("total").getAsInt() < all.get("total").getAsInt());
        assertEquals(errors.getAsJsonArray("items").size(), errors.get("total").getAsInt());
        for (JsonElement e : errors.getAsJsonArray("items"))
            assertEquals("ERROR", e.getAsJsonObject().get("level").getAsString());
        assertEquals(storage.getAsJsonArray("items").size(), storage.get("total").getAsInt());
        assertTrue(get("/api/logs/export").text.contains("时间,级别,模块,内容"));
    }

    @Test
    public void connectorActivatedWithAdminPasswordServesMenusPagesAndLocations() throws Exception {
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
        String activate = "{\"typeId\":\"qingzhou\",\"enabled\":true,\"serverUrl\":\"http://127.0.0.1:"
                + platform.getListeningPort() + "/api3\",\"adminPassword\":\"";
        try {
            assertEquals(401, http("POST", "/api/connector/activate", activate + "wrong\"}").json().get("code").getAsInt());
            assertTrue(get("/api/connector/menus").json().get("data").isJsonNull());

            assertEquals(200, http("POST", "/api/connector/activate", activate + "admin123\"}").status);
            JsonObject menu = get("/api/connector/menus").data();
            assertEquals("qingzhou", menu.get("typeId").getAsString());
            Res page = get("/admin/connector/qingzhou/" + menu.getAsJsonArray("items").get(0).getAsJsonObject().get("pageId").getAsString());
            assertTrue(page.type.startsWith("text/html") && page.text.contains("/app.js"));
            assertEquals(0, get("/admin/connector/qingzhou/api/config").json().get("code").getAsInt());
            JsonObject loc = get("/api/connector/locations?school_id=3").data().getAsJsonArray("locations").get(0).getAsJsonObject();
            assertEquals("7", loc.get("id").getAsString());
            assertEquals("东门", loc.get("name").getAsString());
        } finally {
            http("POST", "/api/connector/activate", "{\"typeId\":\"qingzhou\",\"enabled\":false,\"adminPassword\":\"admin123\"}");
            platform.stop();
        }
        assertTrue(get("/api/connector/menus").json().get("data").isJsonNull());
    }

    @Test
    public void adminPageAndTestOverlayRoutes() throws Exception {
        Res page = get("/");
        assertTrue(page.type.startsWith("text/html") && page.text.contains("/app.js"));
        assertTrue(get("/app.js").type.startsWith("application/javascript"));
        assertTrue(get("/persons").text.contains("/app.js"));

        assertEquals(200, get("/api/recognition/test-overlay").status);
        assertTrue(http("PUT", "/api/recognition/test-overlay", "{\"enabled\":true,\"configs\":[]}")
                .data().get("enabled").getAsBoolean());
        assertFalse(http("DELETE", "/api/recognition/test-overlay", null).data().get("enabled").getAsBoolean());
    }
}
