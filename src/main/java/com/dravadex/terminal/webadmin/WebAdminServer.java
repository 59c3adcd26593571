/*
 * Embeds an HTTP server for the device's web admin console. At construction it seeds and migrates
 * the database, copies the bundled web assets from the APK into internal storage (skipping the
 * copy when the stored version marker matches), and creates a sound player. Each request goes
 * through serve, which tries connector static resources first, sends connector API paths and /api/
 * paths to handleApi, and serves everything else from the deployed asset directory with an
 * index.html fallback. handleApi answers CORS preflight, checks Bearer tokens through the shared
 * SessionManager except on a few public paths, then matches URI and method against a fixed table
 * of handler classes, each given this server for access to the database, context, sessions and
 * sound player.
 */
package com.dravadex.terminal.webadmin;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.dravadex.terminal.audio.SoundPlayer;
import com.dravadex.terminal.data.AppDatabase;
import com.google.gson.JsonObject;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class WebAdminServer extends NanoHTTPD {

    private static final String TAG = "WebAdminServer";
    /**
     * The constructor does not read this value; callers pass the port explicitly.
     */
    public  static final int DEFAULT_PORT = 8080;

    /** 连接器 API 处理器接口 */
    public interface ConnectorApiHandler {
        /**
         * Receives the HTTP method name (for example POST), the part of the path after api/ and
         * the raw session; its result is sent to the client unchanged, and any exception it throws
         * becomes a JSON 500 in handleApi.
         */
        Response handle(String method, String apiPath, IHTTPSession session);
    }

    private final Context context;
    private final AppDatabase db;
    private final SessionManager sessionManager;
    /**
     * Assigned by copyAssets during construction to filesDir/webadmin; serveStatic resolves every
     * static request against it and confines reads to it.
     */
    private File wwwRoot;
    /**
     * Raised by copyAssetDir or copyAssetFile on any I/O failure, and copyAssets then skips
     * writing version.txt so the next start copies everything again; copyAssets runs once per
     * instance, so the flag is never cleared.
     */
    private boolean assetCopyFailed;
    private SoundPlayer soundPlayer;
    /**
     * Null until setConnectorApiHandler is called; while null, every connector API request gets a
     * 503.
     */
    private ConnectorApiHandler connectorApiHandler;

    /**
     * All setup runs synchronously, so construction blocks on database work and on the asset copy;
     * each StartupTrace log records the milliseconds elapsed since t0 for one stage. No start()
     * call is made here, so the socket is not opened by construction alone.
     */
    public WebAdminServer(Context context, int port) {
        super(port);
        long t0 = SystemClock.elapsedRealtime();
        android.util.Log.i("StartupTrace", "[0ms] WebAdminServer constructor begin");
        // The application context is kept so the server holds no reference to a shorter-lived
        // component such as an Activity.
        this.context = context.getApplicationContext();
        this.db = AppDatabase.getInstance(this.context);
        this.sessionManager = new SessionManager();
        DatabaseSeeder.seed(db);
        android.util.Log.i("StartupTrace", "[" + (SystemClock.elapsedRealtime() - t0) + "ms] WebAdminServer: DatabaseSeeder.seed done");
        // 将人员的 user_type 从 admin 迁移为 normal
        int migrated = db.personDao().migrateAdminToNormal();
        // migrateAdminToNormal returns the number of rows it changed; zero means nothing was left
        // to migrate, so only a positive count is logged.
        if (migrated > 0) {
            android.util.Log.i(TAG, "Migrated " + migrated + " persons from admin to normal user_type");
        }
        android.util.Log.i("StartupTrace", "[" + (SystemClock.elapsedRealtime() - t0) + "ms] WebAdminServer: copyAssets starting...");
        // Must finish before any request is served, because it is what assigns wwwRoot.
        copyAssets();
        android.util.Log.i("StartupTrace", "[" + (SystemClock.elapsedRealtime() - t0) + "ms] WebAdminServer: copyAssets done");
        this.soundPlayer = new SoundPlayer(this.context);
        android.util.Log.i("StartupTrace", "[" + (SystemClock.elapsedRealtime() - t0) + "ms] WebAdminServer constructor end");
    }

    /**
     * Accessors for the route handlers, which receive this server as their second argument.
     */
    public AppDatabase getDb() { return db; }
    public Context getContext() { return context; }
    public SessionManager getSessionManager() { return sessionManager; }
    public SoundPlayer getSoundPlayer() { return soundPlayer; }
    public void setConnectorApiHandler(ConnectorApiHandler handler) {
        this.connectorApiHandler = handler;
    }

    /**
     * One delegate serves all connector types: typeId is not forwarded, so the handler sees only
     * the method name, the path after api/ and the session.
     */
    private Response handleConnectorApi(IHTTPSession session, String typeId, String apiPath) {
        if (connectorApiHandler == null) {
            // 503 tells the client that the route exists but no delegate has been registered yet.
            return jsonResponse(Response.Status.SERVICE_UNAVAILABLE,
                    "{\"code\":503,\"message\":\"Connector API not available\"}");
        }
        return connectorApiHandler.handle(session.getMethod().name(), apiPath, session);
    }

    // ==================== 资产部署 ====================

    /** 按版本号将 webadmin 资产拷贝到内部存储 */
    private void copyAssets() {
        // The version marker sits inside the deployed tree, so deleting the tree also removes the
        // marker.
        wwwRoot = new File(context.getFilesDir(), "webadmin");
        File versionFile = new File(wwwRoot, "version.txt");

        // 读取 assets 中的目标版本号
        String expectedVersion = "";
        try {
            java.io.InputStream vin = context.getAssets().open("webadmin/version.txt");
            // The \A delimiter makes Scanner return the whole stream as one token, which is then
            // trimmed of whitespace and newlines; a missing or empty file throws and leaves
            // expectedVersion empty.
            expectedVersion = new java.util.Scanner(vin, "UTF-8").useDelimiter("\\A").next().trim();
            vin.close();
        } catch (Exception e) {
            Log.w(TAG, "No assets/webadmin/version.txt found, will always copy");
        }

        // 读取本地已缓存的版本号
        String cachedVersion = "";
        // Any read failure leaves cachedVersion empty, which never equals a non-empty expected
        // version, so a copy is forced.
        if (versionFile.exists()) {
            try (java.util.Scanner s = new java.util.Scanner(versionFile, "UTF-8")) {
                cachedVersion = s.useDelimiter("\\A").next().trim();
            } catch (Exception ignored) {}
        }

        // 版本一致时跳过拷贝
        if (!expectedVersion.isEmpty() && expectedVersion.equals(cachedVersion)) {
            Log.i(TAG, "WebAdmin assets up to date (version=" + cachedVersion + "), skipping copy");
            return;
        }

        // Reached when the versions differ or the assets carry no version. With no expected
        // version, no marker is ever written and the copy repeats on every start. Example: cached
        // 2 and expected 3 lead here; the old tree is deleted, the assets are copied, then 3 is
        // written.
        Log.i(TAG, "WebAdmin assets version changed (cached=" + cachedVersion +
                ", expected=" + expectedVersion + "), re-copying...");

        // 清除旧资产
        deleteRecursive(wwwRoot);
        // Deleting the old tree first keeps files dropped from the new asset set from lingering;
        // mkdirs then recreates the empty root for copyAssetDir.
        wwwRoot.mkdirs();
        copyAssetDir("webadmin", wwwRoot);

        // 写入版本号（拷贝失败时不写，下次启动重新拷贝）
        if (!expectedVersion.isEmpty() && !assetCopyFailed) {
            // The marker is written only after a fully successful copy; leaving it absent after a
            // failure forces a fresh copy on the next start.
            try {
                java.io.FileWriter fw = new java.io.FileWriter(versionFile);
                fw.write(expectedVersion);
                fw.close();
            } catch (Exception e) {
                Log.e(TAG, "Failed to write version file", e);
            }
        }
    }

    /**
     * Recursively mirrors an asset path into destDir. AssetManager.list returns an empty array for
     * a plain file, so a non-empty listing marks a directory: subdirectories are created and
     * recursed into, and leaves are copied byte for byte. If assetPath itself lists empty, it is
     * copied as one file into destDir under its last path segment, e.g. webadmin/app.js becomes
     * destDir/app.js.
     */
    private void copyAssetDir(String assetPath, File destDir) {
        try {
            String[] files = context.getAssets().list(assetPath);
            if (files == null || files.length == 0) {
                copyAssetFile(assetPath, new File(destDir, assetPath.substring(assetPath.lastIndexOf('/') + 1)));
                return;
            }
            for (String file : files) {
                // An empty assetPath means the asset root, where child names need no leading
                // separator.
                String fullPath = assetPath.isEmpty() ? file : assetPath + "/" + file;
                File dest = new File(destDir, file);
                if (context.getAssets().list(fullPath) != null &&
                    context.getAssets().list(fullPath).length > 0) {
                    dest.mkdirs();
                    copyAssetDir(fullPath, dest);
                } else {
                    copyAssetFile(fullPath, dest);
                }
            }
        } catch (IOException e) {
            // An IOException from a listing call stops the rest of this directory level and marks
            // the deployment as failed.
            Log.e(TAG, "Failed to copy assets", e);
            assetCopyFailed = true;
        }
    }

    /**
     * Deletes children before the parent because File.delete removes only empty directories.
     * Return values are ignored, and a missing path does no harm: isDirectory is false and delete
     * just returns false.
     */
    private void deleteRecursive(File dir) {
        if (dir.isDirectory()) {
            File[] children = dir.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteRecursive(child);
                }
            }
        }
        dir.delete();
    }

    /**
     * Streams the asset through an 8 KB buffer until read returns -1. Try-with-resources closes
     * both streams even when the copy fails, and any failure marks the deployment as failed.
     */
    private void copyAssetFile(String assetPath, File dest) {
        try (java.io.InputStream in = context.getAssets().open(assetPath);
             java.io.FileOutputStream out = new java.io.FileOutputStream(dest)) {
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) > 0) out.write(buf, 0, len);
        } catch (IOException e) {
            Log.e(TAG, "Failed to copy: " + assetPath, e);
            assetCopyFailed = true;
        }
    }

    // ==================== 请求分发 ====================

    @Override
    public Response serve(IHTTPSession session) {
        String uri = session.getUri();

        // 连接器静态资源
        Response connectorStatic = ConnectorStaticHandler.handle(uri, context);
        // A non-null result means ConnectorStaticHandler claimed the URI; it is checked before
        // every other route, so it takes precedence over both API and static serving.
        if (connectorStatic != null) return connectorStatic;

        // 连接器 API：/admin/connector/{typeId}/api/... 交由 handleApi 处理
        if (uri.startsWith("/admin/connector/")) {
            // Example: /admin/connector/door/api/restore gives connectorPath door/api/restore,
            // slashIdx 4 and afterTypeId api/restore, which goes to handleApi. slashIdx > 0
            // rejects an empty type segment such as /admin/connector//api/x, and other connector
            // paths fall through to static serving.
            String connectorPath = uri.substring("/admin/connector/".length());
            int slashIdx = connectorPath.indexOf('/');
            if (slashIdx > 0) {
                String afterTypeId = connectorPath.substring(slashIdx + 1);
                if (afterTypeId.startsWith("api/")) {
                    return handleApi(session);
                }
            }
        }

        // API 路由
        if (uri.startsWith("/api/")) {
            // Every path under /api/ goes to handleApi, unknown ones included, so they get a JSON
            // 404 rather than the index.html fallback.
            return handleApi(session);
        }

        // Anything not routed above is treated as a file of the deployed web console.
        return serveStatic(uri);
    }

    /**
     * Routes by exact URI and method in a fixed order and returns the first match. A known URI
     * used with a method it does not support falls through to the final 404 rather than a 405.
     */
    private Response handleApi(IHTTPSession session) {
        String uri = session.getUri();
        Method method = session.getMethod();

        // OPTIONS 预检请求
        if (method == Method.OPTIONS) {
            // Preflight is answered for any path before authentication, because CORS preflight
            // requests carry no Authorization header; Max-Age 86400 lets the browser cache the
            // answer for one day.
            Response r = newFixedLengthResponse(Response.Status.OK, "text/plain", "");
            r.addHeader("Access-Control-Allow-Origin", "*");
            r.addHeader("Access-Control-Allow-Methods", "GET, POST, PUT, DELETE, OPTIONS");
            r.addHeader("Access-Control-Allow-Headers", "Authorization, Content-Type");
            r.addHeader("Access-Control-Max-Age", "86400");
            return r;
        }

        // 免认证接口
        boolean isPublic = uri.equals("/api/auth/login") || uri.equals("/api/auth/status")
                || uri.equals("/api/recognition/test-overlay")
                || uri.equals("/api/connector/menus");

        // 其他接口需认证
        if (!isPublic) {
            // The public list matches on URI alone, so every method on those paths, such as PUT
            // and DELETE on test-overlay, skips the token check. NanoHTTPD stores header names in
            // lower case, which is why the lookup key is lower case.
            String auth = session.getHeaders().get("authorization");
            if (auth == null || !auth.startsWith("Bearer ")) {
                return jsonResponse(Response.Status.UNAUTHORIZED,
                        "{\"code\":401,\"message\":\"未提供认证令牌\"}");
            }
            // Strips the seven characters of the Bearer prefix and its space, so Bearer abc123
            // yields abc123. The prefix check is case-sensitive, so a lower-case bearer gets the
            // first 401.
            String token = auth.substring(7);
            if (!sessionManager.verifyToken(token)) {
                return jsonResponse(Response.Status.UNAUTHORIZED,
                        "{\"code\":401,\"message\":\"令牌无效或已过期\"}");
            }
        }

        // ---- 设备连接器 ----
        // 菜单查询（免认证）
        if (uri.equals("/api/connector/menus") && method == Method.GET)
            return ConnectorMenuHandler.handle(session, this);
        // 查询已注册的连接器类型
        if (uri.equals("/api/connector/types") && method == Method.GET)
            return ConnectorHandler.handleTypes(session, this);
        // 查询连接器列表
        if (uri.equals("/api/connector/list") && method == Method.GET)
            return ConnectorHandler.handleList(session, this);
        // 激活连接器
        if (uri.equals("/api/connector/activate") && method == Method.POST)
            return ConnectorHandler.handleActivate(session, this);
        // 查询连接器位置
        if (uri.equals("/api/connector/locations") && method == Method.GET)
            return ConnectorHandler.handleLocations(session, this);
        // ----------  连接器 API 转发 ----------
        // 路径格式: /admin/connector/{typeId}/api/{path} → 转发到对应 ConnectorApiHandler
        if (uri.startsWith("/admin/connector/")) {
            // Connector API calls reach this point only after the token check, because these paths
            // are not in the public list. Example: /admin/connector/door/api/restore yields typeId
            // door and rest api/restore.
            String connectorPath = uri.substring("/admin/connector/".length());
            int slashIdx = connectorPath.indexOf('/');
            if (slashIdx > 0) {
                String typeId = connectorPath.substring(0, slashIdx);
                String rest = connectorPath.substring(slashIdx + 1);
                if (rest.startsWith("api/")) {
                    String apiPath = rest.substring(4); // "api/restore" → "restore"
                    // Exceptions are caught here only for the connector delegate; the built-in
                    // handlers below are called without a catch.
                    try {
                        return handleConnectorApi(session, typeId, apiPath);
                    } catch (Exception e) {
                        android.util.Log.e(TAG, "Connector API error: " + uri, e);
                        return jsonResponse(Response.Status.INTERNAL_ERROR,
                                "{\"code\":500,\"message\":\"Connector API error\"}");
                    }
                }
            }
        }
        // ---- 认证 ----
        if (uri.equals("/api/auth/login") && method == Method.POST)
            return AuthHandler.handleLogin(session, this);
        // Login and status are public, while logout and change-password have passed the token
        // check above.
        if (uri.equals("/api/auth/logout") && method == Method.POST)
            return AuthHandler.handleLogout(session, this);
        if (uri.equals("/api/auth/status") && method == Method.GET)
            return AuthHandler.handleStatus(session, this);
        if (uri.equals("/api/auth/change-password") && method == Method.POST)
            return AuthHandler.handleChangePassword(session, this);

        // ---- Dashboard ----
        if (uri.equals("/api/dashboard/status") && method == Method.GET)
            return DashboardHandler.handleStatus(session, this);
        if (uri.equals("/api/dashboard/remote-open") && method == Method.POST)
            return DashboardHandler.handleRemoteOpen(session, this);

        // ---- 网络 ----
        if (uri.equals("/api/network/status") && method == Method.GET)
            return NetworkHandler.handleGetStatus(session, this);
        // GET and PUT share one URI here and in the sections below; the method selects the read or
        // the write handler.
        if (uri.equals("/api/network/ethernet") && method == Method.GET)
            return NetworkHandler.handleGetEthernet(session, this);
        if (uri.equals("/api/network/ethernet") && method == Method.PUT)
            return NetworkHandler.handlePutEthernet(session, this);
        // ---- 时间 ----
        if (uri.equals("/api/time") && method == Method.GET)
            return TimeHandler.handleGet(session, this);
        if (uri.equals("/api/time") && method == Method.PUT)
            return TimeHandler.handlePut(session, this);
        if (uri.equals("/api/time/sync") && method == Method.POST)
            return TimeHandler.handleSync(session, this);

        // ---- 门禁 ----
        if (uri.equals("/api/access/door") && method == Method.GET)
            return AccessHandler.handleGetDoor(session, this);
        if (uri.equals("/api/access/door") && method == Method.PUT)
            return AccessHandler.handlePutDoor(session, this);
        if (uri.equals("/api/access/remote-open") && method == Method.POST)
            return AccessHandler.handleRemoteOpen(session, this);
        if (uri.equals("/api/access/wiegand") && method == Method.GET)
            return AccessHandler.handleGetWiegand(session, this);
        if (uri.equals("/api/access/wiegand") && method == Method.PUT)
            return AccessHandler.handlePutWiegand(session, this);
        if (uri.equals("/api/access/rs485") && method == Method.GET)
            return AccessHandler.handleGetRs485(session, this);
        if (uri.equals("/api/access/rs485") && method == Method.PUT)
            return AccessHandler.handlePutRs485(session, this);
        if (uri.equals("/api/access/alarm") && method == Method.GET)
            return AccessHandler.handleGetAlarm(session, this);
        if (uri.equals("/api/access/alarm") && method == Method.PUT)
            return AccessHandler.handlePutAlarm(session, this);

        // ---- 识别参数 ----
        if (uri.equals("/api/recognition/params") && method == Method.GET)
            return RecognitionHandler.handleGetParams(session, this);
        if (uri.equals("/api/recognition/params") && method == Method.PUT)
            return RecognitionHandler.handlePutParams(session, this);
        if (uri.equals("/api/recognition/params/reset") && method == Method.POST)
            return RecognitionHandler.handleResetParams(session, this);
        if (uri.equals("/api/recognition/light") && method == Method.GET)
            return RecognitionHandler.handleGetLight(session, this);
        if (uri.equals("/api/recognition/light") && method == Method.PUT)
            return RecognitionHandler.handlePutLight(session, this);
        if (uri.equals("/api/recognition/light/reset") && method == Method.POST)
            return RecognitionHandler.handleResetLight(session, this);
        if (uri.equals("/api/recognition/voice") && method == Method.GET)
            return RecognitionHandler.handleGetVoice(session, this);
        if (uri.equals("/api/recognition/voice") && method == Method.PUT)
            return RecognitionHandler.handlePutVoice(session, this);
        if (uri.equals("/api/recognition/voice/reset") && method == Method.POST)
            return RecognitionHandler.handleResetVoice(session, this);
        if (uri.equals("/api/recognition/voice/test") && method == Method.POST)
            return RecognitionHandler.handlePostVoiceTest(session, this);
        if (uri.equals("/api/recognition/voice/audios") && method == Method.GET)
            return RecognitionHandler.handleListAudios(session, this);
        if (uri.equals("/api/recognition/voice/audios") && method == Method.POST)
            return RecognitionHandler.handleUploadAudio(session, this);
        // The file name is everything after the audios/ prefix and is passed on as is, without
        // decoding or splitting. An exact GET or POST on /audios is matched above instead.
        if (uri.startsWith("/api/recognition/voice/audios/") && method == Method.DELETE) {
            String filename = uri.substring("/api/recognition/voice/audios/".length());
            return RecognitionHandler.handleDeleteAudio(session, this, filename);
        }
        if (uri.equals("/api/recognition/ui") && method == Method.GET)
            return RecognitionHandler.handleGetUi(session, this);
        if (uri.equals("/api/recognition/ui") && method == Method.PUT)
            return RecognitionHandler.handlePutUi(session, this);
        if (uri.equals("/api/recognition/screenoff") && method == Method.GET)
            return RecognitionHandler.handleGetScreenOff(session, this);
        if (uri.equals("/api/recognition/screenoff") && method == Method.PUT)
            return RecognitionHandler.handlePutScreenOff(session, this);
        if (uri.equals("/api/recognition/touch") && method == Method.GET)
            return RecognitionHandler.handleGetTouch(session, this);
        if (uri.equals("/api/recognition/touch") && method == Method.PUT)
            return RecognitionHandler.handlePutTouch(session, this);
        if (uri.equals("/api/recognition/test-overlay") && method == Method.GET)
            return RecognitionHandler.handleGetTestOverlay(session, this);
        if (uri.equals("/api/recognition/test-overlay") && method == Method.PUT)
            return RecognitionHandler.handlePutTestOverlay(session, this);
        if (uri.equals("/api/recognition/test-overlay") && method == Method.DELETE)
            return RecognitionHandler.handleDeleteTestOverlay(session, this);

        // ---- 规则 ----
        if (uri.equals("/api/rules") && method == Method.GET)
            return RulesHandler.handleList(session, this);
        if (uri.equals("/api/rules") && method == Method.POST)
            return RulesHandler.handleCreate(session, this);
        if (uri.startsWith("/api/rules/")) {
            // split keeps the leading empty string, so /api/rules/12 gives ["", "api", "rules",
            // "12"]: parts[3] is the id and length 4 means no sub-resource, while
            // /api/rules/12/toggle adds parts[4]. A non-numeric id throws, is ignored, and the
            // request ends in the 404.
            String[] parts = uri.split("/");
            // /api/rules/ splits into only three parts, because split drops trailing empty
            // strings, so it fails this check.
            if (parts.length >= 4) {
                try {
                    long id = Long.parseLong(parts[3]);
                    if (parts.length == 4) {
                        if (method == Method.GET) return RulesHandler.handleGet(session, this, id);
                        if (method == Method.PUT) return RulesHandler.handleUpdate(session, this, id);
                        if (method == Method.DELETE) return RulesHandler.handleDelete(session, this, id);
                    }
                    if (parts.length == 5 && "toggle".equals(parts[4]) && method == Method.PUT)
                        return RulesHandler.handleToggle(session, this, id);
                } catch (NumberFormatException ignored) {}
            }
        }

        // ---- 用户 ----
        if (uri.equals("/api/persons/stats") && method == Method.GET)
            return UsersHandler.handleStats(session, this);
        // stats and batch-delete are matched before the id block; inside that block their
        // non-numeric segment would fail parsing anyway.
        if (uri.equals("/api/persons") && method == Method.GET)
            return UsersHandler.handleList(session, this);
        if (uri.equals("/api/persons") && method == Method.POST)
            return UsersHandler.handleCreate(session, this);
        if (uri.equals("/api/persons/batch-delete") && method == Method.POST)
            return UsersHandler.handleBatchDelete(session, this);
        if (uri.startsWith("/api/persons/")) {
            String[] parts = uri.split("/");
            if (parts.length >= 4) {
                try {
                    long id = Long.parseLong(parts[3]);
                    if (parts.length == 4) {
                        if (method == Method.GET) return UsersHandler.handleGet(session, this, id);
                        if (method == Method.PUT) return UsersHandler.handleUpdate(session, this, id);
                        if (method == Method.DELETE) return UsersHandler.handleDelete(session, this, id);
                    }
                    // Photo sub-resource: GET reads and PUT uploads; other methods fall through to
                    // the 404.
                    if (parts.length == 5 && "photo".equals(parts[4])) {
                        if (method == Method.GET) return UsersHandler.handlePhotoGet(session, this, id);
                        if (method == Method.PUT) return UsersHandler.handlePhotoUpload(session, this, id);
                    }
                } catch (NumberFormatException ignored) {}
            }
        }

        // ---- 部门 ----
        if (uri.equals("/api/departments") && method == Method.GET)
            return DepartmentsHandler.handleList(session, this);
        if (uri.equals("/api/departments") && method == Method.POST)
            return DepartmentsHandler.handleCreate(session, this);
        // A non-GET request to /tree reaches the id block below, fails to parse tree and ends in
        // the 404.
        if (uri.equals("/api/departments/tree") && method == Method.GET)
            return DepartmentsHandler.handleTree(session, this);
        if (uri.startsWith("/api/departments/")) {
            String[] parts = uri.split("/");
            if (parts.length >= 4) {
                try {
                    long id = Long.parseLong(parts[3]);
                    // Unlike rules and persons, only a minimum length is checked, so
                    // /api/departments/5/anything is handled as department 5.
                    if (method == Method.GET) return DepartmentsHandler.handleGet(session, this, id);
                    if (method == Method.PUT) return DepartmentsHandler.handleUpdate(session, this, id);
                    if (method == Method.DELETE) return DepartmentsHandler.handleDelete(session, this, id);
                } catch (NumberFormatException ignored) {}
            }
        }

        // ---- 标签 ----
        if (uri.equals("/api/tags") && method == Method.GET)
            return TagsHandler.handleList(session, this);
        if (uri.equals("/api/tags") && method == Method.POST)
            return TagsHandler.handleCreate(session, this);
        if (uri.startsWith("/api/tags/")) {
            String[] parts = uri.split("/");
            if (parts.length >= 4) {
                try {
                    long id = Long.parseLong(parts[3]);
                    // Tags have no single-item GET; only PUT and DELETE take an id, and extra path
                    // segments are ignored as they are for departments.
                    if (method == Method.PUT) return TagsHandler.handleUpdate(session, this, id);
                    if (method == Method.DELETE) return TagsHandler.handleDelete(session, this, id);
                } catch (NumberFormatException ignored) {}
            }
        }

        // ---- 事件 ----
        if (uri.equals("/api/events") && method == Method.GET)
            return EventsHandler.handleList(session, this);
        if (uri.equals("/api/events/stats") && method == Method.GET)
            return EventsHandler.handleStats(session, this);
        if (uri.equals("/api/events/export") && method == Method.GET)
            return EventsHandler.handleExport(session, this);
        if (uri.equals("/api/events/batch-delete") && method == Method.POST)
            return EventsHandler.handleBatchDelete(session, this);
        if (uri.startsWith("/api/events/")) {
            String[] parts = uri.split("/");
            if (parts.length >= 4) {
                try {
                    long id = Long.parseLong(parts[3]);
                    // Only DELETE on an event and GET on its photo take an id; stats, export and
                    // batch-delete are exact matches above.
                    if (parts.length == 4 && method == Method.DELETE)
                        return EventsHandler.handleDelete(session, this, id);
                    if (parts.length == 5 && "photo".equals(parts[4]) && method == Method.GET)
                        return EventsHandler.handlePhotoGet(session, this, id);
                } catch (NumberFormatException ignored) {}
            }
        }

        // ---- 系统维护 ----
        if (uri.equals("/api/system/version") && method == Method.GET)
            return MaintenanceHandler.handleVersion(session, this);
        if (uri.equals("/api/system/firmware/check") && method == Method.POST)
            return MaintenanceHandler.handleFirmwareCheck(session, this);
        if (uri.equals("/api/system/firmware/upload") && method == Method.POST)
            return MaintenanceHandler.handleFirmwareUpload(session, this);
        if (uri.equals("/api/system/firmware/upgrade") && method == Method.POST)
            return MaintenanceHandler.handleFirmwareUpgrade(session, this);
        if (uri.equals("/api/system/firmware/upgrade/status") && method == Method.GET)
            return MaintenanceHandler.handleFirmwareUpgradeStatus(session, this);
        if (uri.equals("/api/system/storage") && method == Method.GET)
            return MaintenanceHandler.handleStorage(session, this);
        if (uri.equals("/api/system/storage/clear-logs") && method == Method.POST)
            return MaintenanceHandler.handleClearLogs(session, this);
        if (uri.equals("/api/system/storage/clear-snapshots") && method == Method.POST)
            return MaintenanceHandler.handleClearSnapshots(session, this);
        if (uri.equals("/api/system/storage/clear-events") && method == Method.POST)
            return MaintenanceHandler.handleClearEvents(session, this);
        if (uri.equals("/api/system/logs/export") && method == Method.GET)
            return MaintenanceHandler.handleLogsExport(session, this);
        if (uri.equals("/api/system/config/export") && method == Method.GET)
            return MaintenanceHandler.handleConfigExport(session, this);
        if (uri.equals("/api/system/config/import") && method == Method.POST)
            return MaintenanceHandler.handleConfigImport(session, this);
        if (uri.equals("/api/system/factory-reset") && method == Method.POST)
            return MaintenanceHandler.handleFactoryReset(session, this);
        if (uri.equals("/api/system/reboot") && method == Method.POST)
            return MaintenanceHandler.handleReboot(session, this);

        // ---- 日志 ----
        if (uri.equals("/api/logs") && method == Method.GET)
            return LogsHandler.handleList(session, this);
        if (uri.equals("/api/logs/export") && method == Method.GET)
            return LogsHandler.handleExport(session, this);

        // Fallback for every URI and method pair in the API space that no rule above matched.
        return jsonResponse(Response.Status.NOT_FOUND,
                "{\"code\":404,\"message\":\"接口不存在\"}");
    }

    // ==================== 静态文件 ====================

    private Response serveStatic(String uri) {
        // The root request maps to the console entry page.
        if (uri.equals("/") || uri.isEmpty()) uri = "/index.html";

        File file = new File(wwwRoot, uri);
        // 只允许访问 wwwRoot 目录内的文件
        boolean inside;
        try {
            // Canonicalisation resolves .. segments and symbolic links, so a URI such as
            // /../databases/x lands outside the root and fails the prefix test. Appending the
            // separator also rejects the root directory itself and sibling directories whose names
            // merely start with webadmin, such as webadmin2.
            inside = file.getCanonicalPath().startsWith(wwwRoot.getCanonicalPath() + File.separator);
        } catch (IOException e) {
            inside = false;
        }
        // Any miss, including a path rejected above, returns index.html with status 200 so
        // client-side routes of a single-page app still load; the client sees a JSON 404 only when
        // index.html is missing.
        if (!inside || !file.exists() || !file.isFile()) {
            // SPA fallback: index.html
            File index = new File(wwwRoot, "index.html");
            if (index.exists()) {
                try {
                    FileInputStream fis = new FileInputStream(index);
                    return newChunkedResponse(Response.Status.OK, "text/html", fis);
                } catch (IOException ignored) {}
            }
            return jsonResponse(Response.Status.NOT_FOUND,
                    "{\"code\":404,\"message\":\"页面不存在\"}");
        }

        // The type comes from the suffix of the request URI, which after the root rewrite is
        // /index.html.
        String mimeType = getMimeType(uri);
        try {
            FileInputStream fis = new FileInputStream(file);
            // A chunked response streams the file instead of loading it into memory first.
            return newChunkedResponse(Response.Status.OK, mimeType, fis);
        } catch (IOException e) {
            return jsonResponse(Response.Status.INTERNAL_ERROR,
                    "{\"code\":500,\"message\":\"文件读取错误\"}");
        }
    }

    // ==================== 工具方法 ====================

    public static Response jsonResponse(Response.Status status, String json) {
        // Used by all handlers: a fixed-length JSON reply with the same permissive CORS headers as
        // the preflight answer, so pages on other origins can read it.
        Response r = newFixedLengthResponse(status, "application/json", json);
        r.addHeader("Access-Control-Allow-Origin", "*");
        r.addHeader("Access-Control-Allow-Methods", "GET, POST, PUT, DELETE, OPTIONS");
        r.addHeader("Access-Control-Allow-Headers", "Authorization, Content-Type");
        return r;
    }

    /**
     * Matching is by suffix and is case-sensitive: app.js maps to JavaScript, but APP.JS falls
     * through to application/octet-stream. Text types state UTF-8 explicitly, and binary types
     * carry no charset.
     */
    private String getMimeType(String uri) {
        if (uri.endsWith(".html")) return "text/html; charset=utf-8";
        if (uri.endsWith(".css")) return "text/css; charset=utf-8";
        if (uri.endsWith(".js")) return "application/javascript; charset=utf-8";
        if (uri.endsWith(".json")) return "application/json; charset=utf-8";
        if (uri.endsWith(".png")) return "image/png";
        if (uri.endsWith(".jpg") || uri.endsWith(".jpeg")) return "image/jpeg";
        if (uri.endsWith(".svg")) return "image/svg+xml";
        if (uri.endsWith(".ico")) return "image/x-icon";
        if (uri.endsWith(".csv")) return "text/csv; charset=utf-8";
        if (uri.endsWith(".zip")) return "application/zip";
        if (uri.endsWith(".wav")) return "audio/wav";
        if (uri.endsWith(".mp3")) return "audio/mpeg";
        return "application/octet-stream";
    }

    /**
     * Returns the body as a string, trying inline post data first, then a temp file, then the
     * parsed fields re-encoded as JSON. It returns an empty string on a parse failure or when
     * nothing was sent, so callers must treat an empty string as no body. parseBody consumes the
     * request stream, so this can produce a body only once per request.
     */
    public static String getRequestBody(IHTTPSession session) {
        // application/json 未带 charset 时补上 charset=utf-8，使请求体按 UTF-8 解码
        try {
            // The header map is changed in place before parseBody, because NanoHTTPD reads the
            // content type from these headers when it picks the charset for decoding. Example:
            // application/json becomes application/json; charset=utf-8, while a type that already
            // names a charset is left alone.
            Map<String, String> hdrs = session.getHeaders();
            if (hdrs != null) {
                String ct = hdrs.get("content-type");
                if (ct != null) {
                    String ctLower = ct.toLowerCase();
                    if (ctLower.contains("application/json") && !ctLower.contains("charset")) {
                        hdrs.put("content-type", ct + "; charset=utf-8");
                    }
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "Failed to normalize content-type charset", e);
        }

        Map<String, String> body = new HashMap<>();
        try {
            session.parseBody(body);
        } catch (IOException | ResponseException e) {
            Log.e(TAG, "Failed to parse request body", e);
            return "";
        }

        // 优先取 postData，否则读取临时文件 content
        String postData = body.get("postData");
        // NanoHTTPD puts a non-multipart POST body under postData; an empty string is treated as
        // absent.
        if (postData != null && !postData.isEmpty()) {
            return postData;
        }

        // For PUT, NanoHTTPD writes the body to a temporary file and stores its path under
        // content.
        String filePath = body.get("content");
        if (filePath != null && !filePath.isEmpty()) {
            try {
                File tempFile = new File(filePath);
                if (tempFile.exists()) {
                    // The array is sized from the file length, and the bytes are decoded as UTF-8
                    // whatever charset the request declared.
                    byte[] bytes = new byte[(int) tempFile.length()];
                    FileInputStream fis = new FileInputStream(tempFile);
                    fis.read(bytes);
                    fis.close();
                    return new String(bytes, "UTF-8");
                }
            } catch (IOException e) {
                Log.e(TAG, "Failed to read body temp file", e);
            }
        }

        // Body 是 form data 或其他格式, 转为 JSON
        if (!body.isEmpty()) {
            // Any other entries are flattened into a JSON object of string values, e.g. field a
            // with value 1 becomes {"a":"1"}.
            JsonObject json = new JsonObject();
            for (Map.Entry<String, String> entry : body.entrySet()) {
                json.addProperty(entry.getKey(), entry.getValue());
            }
            return json.toString();
        }

        // Reached when parseBody left no entries at all.
        return "";
    }
}
