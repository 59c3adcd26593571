/*
 * Handles admin login, logout, lockout status and password change for the web admin. It joins
 * SessionManager's per-IP failed-attempt tracking and token store with the admin password value
 * held in system config. Login checks lockout first, then verifies against the stored value. On a
 * match it rehashes a value not in hash format and issues a token; a failure records an attempt
 * that may start a lockout. Password change checks the old password against the same stored value
 * and writes a new hash under the same key.
 */
package com.dravadex.terminal.webadmin;

import android.util.Log;

import com.dravadex.terminal.FaceTerminalApp;
import com.dravadex.terminal.data.entity.SystemConfigEntity;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import fi.iki.elonen.NanoHTTPD;

public class AuthHandler {
    private static final Gson gson = new Gson();
    private static final String TAG = "AuthHandler";

    /**
     * Login and password change both read and write this one config key.
     */
    private static final String PASSWORD_CONFIG_KEY = "system.admin_password_hash";

    /**
     * Returns the stored value when present and non-empty, which may be a hash or plaintext;
     * otherwise returns a built-in default that login then compares against.
     */
    private static String getStoredPasswordHash(WebAdminServer server) {
        var db = server.getDb();
        SystemConfigEntity config =
                db.systemConfigDao().getByKey(PASSWORD_CONFIG_KEY);
        if (config != null && config.configValue != null && !config.configValue.isEmpty()) {
            return config.configValue;
        }
        Log.w(TAG, "No admin password hash in system_config, using default");
        return "admin123";
    }

    public static NanoHTTPD.Response handleLogin(NanoHTTPD.IHTTPSession session, WebAdminServer server) {
        String body = WebAdminServer.getRequestBody(session);
        JsonObject req;
        try {
            // requireNonNull turns Gson's null result for an empty body into an exception, so
            // empty and malformed bodies both get 400.
            req = java.util.Objects.requireNonNull(gson.fromJson(body, JsonObject.class));
        } catch (Exception e) {
            return WebAdminServer.jsonResponse(NanoHTTPD.Response.Status.BAD_REQUEST,
                    "{\"code\":400,\"message\":\"请求格式错误\"}");
        }

        // A missing password becomes "" and is verified like any other input, so it counts as a
        // failed attempt unless it matches.
        String password = req.has("password") ? req.get("password").getAsString() : "";
        String clientIp = session.getRemoteIpAddress();
        SessionManager sm = server.getSessionManager();

        // Check if locked out
        long remaining = sm.getLockoutRemaining(clientIp);
        if (remaining > 0) {
            // This rounds up to whole minutes: 90000 ms gives 90000/60000 + 1 = 2, and exactly
            // 120000 ms gives 3.
            long minutes = remaining / 60000 + 1;
            return WebAdminServer.jsonResponse(NanoHTTPD.Response.Status.TOO_MANY_REQUESTS,
                    "{\"code\":429,\"message\":\"密码错误次数过多，请 " + minutes +
                    " 分钟后再试\",\"data\":{\"attempts_remaining\":0}}");
        }

        // Read hashed password from database
        String storedHash = getStoredPasswordHash(server);
        boolean authenticated = AdminPasswordHelper.verify(password, storedHash);

        // Auto-upgrade: if stored value was plaintext, replace with hash
        if (authenticated && !AdminPasswordHelper.isHashFormat(storedHash)) {
            String newHash = AdminPasswordHelper.hash(password);
            new ConfigHelper(server.getDb()).set(PASSWORD_CONFIG_KEY, newHash, "system",
                    "Admin password (hashed)");
            Log.i(TAG, "Auto-upgraded admin password from plaintext to hash");
        }

        if (!authenticated) {
            // The return value is the number of attempts left; zero or below means this failure
            // hit the limit, and the reply states a fixed 5-minute wait instead of reading
            // getLockoutRemaining.
            int failRemaining = sm.recordFailedAttempt(clientIp);
            if (failRemaining <= 0) {
                return WebAdminServer.jsonResponse(NanoHTTPD.Response.Status.TOO_MANY_REQUESTS,
                        "{\"code\":429,\"message\":\"密码错误次数过多，请 5 分钟后再试\",\"data\":{\"attempts_remaining\":0}}");
            }
            return WebAdminServer.jsonResponse(NanoHTTPD.Response.Status.UNAUTHORIZED,
                    "{\"code\":401,\"message\":\"密码错误，请重试（剩余 " + failRemaining + " 次）\"" +
                    ",\"data\":{\"attempts_remaining\":" + failRemaining + "}}");
        }

        // Success
        sm.resetAttempts(clientIp);
        String token = sm.createToken();

        JsonObject data = new JsonObject();
        data.addProperty("token", token);
        // expires_in is a constant 3600 here and is not read from SessionManager.
        data.addProperty("expires_in", 3600);
        data.addProperty("device_sn", FaceTerminalApp.getInstance().getDeviceSn());
        data.addProperty("firmware_version", FaceTerminalApp.getInstance().getFirmwareVersion());

        JsonObject resp = new JsonObject();
        resp.addProperty("code", 0);
        resp.addProperty("message", "登录成功");
        resp.add("data", data);
        return WebAdminServer.jsonResponse(NanoHTTPD.Response.Status.OK, gson.toJson(resp));
    }

    public static NanoHTTPD.Response handleLogout(NanoHTTPD.IHTTPSession session, WebAdminServer server) {
        // NanoHTTPD stores header names in lowercase, so the lookup uses "authorization".
        String auth = session.getHeaders().get("authorization");
        if (auth != null && auth.startsWith("Bearer ")) {
            // substring(7) strips the 7-character "Bearer " prefix. A missing or malformed header
            // still gets the success reply.
            server.getSessionManager().invalidateToken(auth.substring(7));
        }
        return WebAdminServer.jsonResponse(NanoHTTPD.Response.Status.OK,
                "{\"code\":0,\"message\":\"已退出登录\"}");
    }

    public static NanoHTTPD.Response handleStatus(NanoHTTPD.IHTTPSession session, WebAdminServer server) {
        String clientIp = session.getRemoteIpAddress();
        SessionManager sm = server.getSessionManager();
        int remaining = sm.getRemainingAttempts(clientIp);
        long lockoutMs = sm.getLockoutRemaining(clientIp);

        JsonObject data = new JsonObject();
        // This always reports authenticated false without looking at any token; only attempt and
        // lockout data come from SessionManager.
        data.addProperty("authenticated", false);
        data.addProperty("attempts_remaining", remaining);
        // locked_until carries the remaining lockout in milliseconds as a string, not a point in
        // time.
        data.addProperty("locked_until", lockoutMs > 0 ? String.valueOf(lockoutMs) : null);

        JsonObject resp = new JsonObject();
        resp.addProperty("code", 0);
        resp.addProperty("message", "ok");
        resp.add("data", data);
        return WebAdminServer.jsonResponse(NanoHTTPD.Response.Status.OK, gson.toJson(resp));
    }

    /**
     * Request:  { "old_password": "...", "new_password": "..." }
     * Response: { code: 0, message: "密码已修改" } / 401 if old password wrong
     */
    public static NanoHTTPD.Response handleChangePassword(NanoHTTPD.IHTTPSession session, WebAdminServer server) {
        String body = WebAdminServer.getRequestBody(session);
        JsonObject req;
        try {
            req = java.util.Objects.requireNonNull(gson.fromJson(body, JsonObject.class));
        } catch (Exception e) {
            return WebAdminServer.jsonResponse(NanoHTTPD.Response.Status.BAD_REQUEST,
                    "{\"code\":400,\"message\":\"请求格式错误\"}");
        }

        String oldPassword = req.has("old_password") ? req.get("old_password").getAsString() : "";
        String newPassword = req.has("new_password") ? req.get("new_password").getAsString() : "";

        // Validate new password strength
        if (newPassword == null || newPassword.length() < 6) {
            return WebAdminServer.jsonResponse(NanoHTTPD.Response.Status.BAD_REQUEST,
                    "{\"code\":400,\"message\":\"新密码长度不能少于6位\"}");
        }
        // matches() tests the whole string, so "abc12!" is rejected while "abc123" passes.
        if (!newPassword.matches("[a-zA-Z0-9]+")) {
            return WebAdminServer.jsonResponse(NanoHTTPD.Response.Status.BAD_REQUEST,
                    "{\"code\":400,\"message\":\"密码只允许英文字母和数字\"}");
        }

        // Verify old password from database
        String storedHash = getStoredPasswordHash(server);
        // A wrong old password returns 401 without calling SessionManager, so it does not change
        // attempt counts.
        if (!AdminPasswordHelper.verify(oldPassword, storedHash)) {
            return WebAdminServer.jsonResponse(NanoHTTPD.Response.Status.UNAUTHORIZED,
                    "{\"code\":401,\"message\":\"旧密码错误\"}");
        }

        // Store new hash in database
        String newHash = AdminPasswordHelper.hash(newPassword);
        // This overwrites the single stored value with the new hash; tokens already issued are
        // left as they are.
        new ConfigHelper(server.getDb()).set(PASSWORD_CONFIG_KEY, newHash, "system", "Admin password (hashed)");

        Log.i(TAG, "Admin password changed successfully");

        return WebAdminServer.jsonResponse(NanoHTTPD.Response.Status.OK,
                "{\"code\":0,\"message\":\"密码已修改\"}");
    }
}
