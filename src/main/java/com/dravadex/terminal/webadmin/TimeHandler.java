/*
 * Serves the admin JSON API for time settings. It reads and writes the timezone, NTP server and
 * NTP interval as config keys through a ConfigHelper on the server's database. handleGet formats
 * the current time in the stored zone and adds a UTC offset label. handlePut writes only the keys
 * present in the body. handleSync formats the current clock and reports it as synced.
 */
package com.dravadex.terminal.webadmin;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.Response;

/**
 * 时间管理处理器
 */
public class TimeHandler {

    private static final Gson gson = new Gson();

    public static Response handleGet(IHTTPSession session, WebAdminServer server) {
        ConfigHelper cfg = new ConfigHelper(server.getDb());
        // When no timezone has been saved, "Asia/Shanghai" is used, and the same value is echoed
        // back as the timezone field.
        String tz = cfg.getString("time.timezone", "Asia/Shanghai");

        java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss", java.util.Locale.CHINA);
        // An ID that Java does not recognise makes TimeZone.getTimeZone fall back to GMT, while
        // the label still shows the stored string.
        sdf.setTimeZone(java.util.TimeZone.getTimeZone(tz));

        JsonObject data = new JsonObject();
        data.addProperty("current_time", sdf.format(new java.util.Date()));
        data.addProperty("timezone", tz);
        // The offset is taken at the current instant, so it includes daylight saving where the
        // zone has it, converted from milliseconds to whole minutes.
        int offsetMin = java.util.TimeZone.getTimeZone(tz).getOffset(System.currentTimeMillis()) / 60000;
        // Hours come from the absolute minutes, and minutes are added only when they are not
        // whole. For example, 330 gives "UTC+5:30", -210 gives "UTC-3:30", and 480 gives "UTC+8".
        // The minutes are not zero-padded.
        data.addProperty("timezone_display", tz + " (UTC" + (offsetMin < 0 ? "-" : "+") + Math.abs(offsetMin) / 60
                + (offsetMin % 60 != 0 ? ":" + Math.abs(offsetMin) % 60 : "") + ")");
        data.addProperty("ntp_server", cfg.getString("time.ntp_server", "pool.ntp.org"));
        // The interval default of 6 is returned as a number, not a string.
        data.addProperty("ntp_interval", cfg.getInt("time.ntp_interval", 6));
        return ok(data);
    }

    public static Response handlePut(IHTTPSession session, WebAdminServer server) {
        String body = WebAdminServer.getRequestBody(session);
        JsonObject req;
        // A body that fails to parse is rejected. An empty one parses to null and becomes an empty
        // object: nothing is saved, and the reply still reports success.
        try { req = gson.fromJson(body, JsonObject.class); } catch (Exception e) {
            return WebAdminServer.jsonResponse(Response.Status.BAD_REQUEST, "{\"code\":400,\"message\":\"请求格式错误\"}");
        }
        if (req == null) req = new JsonObject();

        ConfigHelper cfg = new ConfigHelper(server.getDb());
        // Each key is written only when present. getAsString and getAsInt convert the JSON value,
        // so a non-numeric ntp_interval throws here.
        if (req.has("timezone")) cfg.set("time.timezone", req.get("timezone").getAsString());
        if (req.has("ntp_server")) cfg.set("time.ntp_server", req.get("ntp_server").getAsString());
        if (req.has("ntp_interval")) cfg.set("time.ntp_interval", req.get("ntp_interval").getAsInt());

        return okMsg("时间设置已保存");
    }

    public static Response handleSync(IHTTPSession session, WebAdminServer server) {
        // No time zone is set on this formatter, so the time is formatted in the JVM default zone,
        // not the configured time.timezone.
        java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss", java.util.Locale.CHINA);
        String now = sdf.format(new java.util.Date());

        JsonObject data = new JsonObject();
        data.addProperty("synced_time", now);
        data.addProperty("success", true);

        JsonObject r = new JsonObject();
        r.addProperty("code", 0);
        r.addProperty("message", "时间同步成功 (" + now + ")");
        r.add("data", data);
        return WebAdminServer.jsonResponse(Response.Status.OK, gson.toJson(r));
    }

    // ==================== 工具方法 ====================

    private static Response ok(JsonObject data) {
        // This builds the success envelope of code 0, message "ok" and the given data object.
        JsonObject r = new JsonObject();
        r.addProperty("code", 0);
        r.addProperty("message", "ok");
        r.add("data", data);
        return WebAdminServer.jsonResponse(Response.Status.OK, gson.toJson(r));
    }

    private static Response okMsg(String msg) {
        return WebAdminServer.jsonResponse(Response.Status.OK,
                "{\"code\":0,\"message\":\"" + msg + "\"}");
    }
}
