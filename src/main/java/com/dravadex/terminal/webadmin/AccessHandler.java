/*
 * Serves JSON read and write endpoints for door relay, Wiegand, RS485 and alarm settings, kept as
 * key/value rows through ConfigHelper, plus a command that fires the door relay. Each GET builds a
 * JSON object from config reads with defaults. Each PUT copies only the keys present in the
 * request body into config, then rebuilds that same object from config, so the reply shows what
 * reads back. Replies share an envelope of code, message and data. Remote open reads the
 * configured delay, drives the relay through the app's door controller and records an event row
 * only after that call returns.
 */
package com.dravadex.terminal.webadmin;

import com.dravadex.terminal.FaceTerminalApp;
import com.dravadex.terminal.data.entity.EventEntity;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import fi.iki.elonen.NanoHTTPD;

/**
 * Handles access-control hardware configuration and remote-open commands.
 * <p>
 * Covers door relay settings, Wiegand interface,
 * RS485 serial params, alarm I/O configuration, and remote door-open trigger.
 */
public class AccessHandler {

    /**
     * One Gson instance parses every request body and serializes every reply; Gson is thread-safe,
     * so concurrent request threads can share it.
     */
    private static final Gson gson = new Gson();

    // ── Door Settings ──

    public static NanoHTTPD.Response handleGetDoor(NanoHTTPD.IHTTPSession session,
                                                    WebAdminServer server) {
        // A fresh ConfigHelper over the server database is made per request, so no settings state
        // is kept between calls.
        return ok(buildDoor(new ConfigHelper(server.getDb())));
    }

    public static NanoHTTPD.Response handlePutDoor(NanoHTTPD.IHTTPSession session,
                                                    WebAdminServer server) {
        // body() never returns null: an empty or malformed body yields an empty object, and then
        // no key is written.
        JsonObject req = body(session);
        ConfigHelper cfg = new ConfigHelper(server.getDb());
        // This is a partial update, so absent fields keep their stored values. A present field of
        // the wrong JSON type makes getAsInt or getAsString throw, and nothing in this method
        // catches it.
        if (req.has("mode"))            cfg.set("access.door.mode", req.get("mode").getAsString());
        if (req.has("delay"))           cfg.set("access.door.delay", req.get("delay").getAsInt());
        if (req.has("repeat_interval")) cfg.set("access.door.repeat_interval", req.get("repeat_interval").getAsInt());
        // The reply is rebuilt from cfg after the writes, so unset keys show their defaults, such
        // as delay 3 and repeat_interval 5.
        return okMsg("开门参数已保存", buildDoor(cfg));
    }

    /**
     * Remote door-open: drives the relay for {@code delay} seconds and logs a remote_open event.
     * The delay duration is taken from system config (default 3 s).
     */
    public static NanoHTTPD.Response handleRemoteOpen(NanoHTTPD.IHTTPSession session,
                                                       WebAdminServer server) {
        ConfigHelper cfg = new ConfigHelper(server.getDb());
        // This uses the same key and default as buildDoor, so the delay used here matches the one
        // GET reports.
        int delay = cfg.getInt("access.door.delay", 3);

        // Drive the relay via DoorController
        try {
            // The relay is driven before anything is logged, so a throwing controller leaves no
            // event row.
            FaceTerminalApp.getInstance().getDoorController().openDoor(delay);
        } catch (Exception e) {
            // A relay failure still returns HTTP 200; the caller tells it apart by code 1 and the
            // exception text in message.
            JsonObject result = new JsonObject();
            result.addProperty("code", 1);
            result.addProperty("message", "继电器控制失败: " + e.getMessage());
            return WebAdminServer.jsonResponse(NanoHTTPD.Response.Status.OK, gson.toJson(result));
        }

        // Log remote-open event
        EventEntity event = new EventEntity();
        // The event is reached only when openDoor returned normally.
        event.timestamp = System.currentTimeMillis();
        event.eventType = "remote_open";
        event.authMethod = "remote";
        event.result = "unlock";
        JsonObject detail = new JsonObject();
        detail.addProperty("delay", delay);
        detail.addProperty("source", "access_settings");
        // detail is stored as a JSON string, for example {"delay":3,"source":"access_settings"}
        // when the delay is unset.
        event.detail = gson.toJson(detail);
        server.getDb().eventDao().insert(event);

        JsonObject data = new JsonObject();
        data.addProperty("result", "success");
        data.addProperty("delay", delay);
        // The delay is put into the message text and into data, so delay 3 reports 3 in both.
        return okMsg("远程开门指令已发送，继电器吸合 " + delay + " 秒", data);
    }

    // ── Wiegand Settings ──

    public static NanoHTTPD.Response handleGetWiegand(NanoHTTPD.IHTTPSession session,
                                                       WebAdminServer server) {
        return ok(buildWiegand(new ConfigHelper(server.getDb())));
    }

    public static NanoHTTPD.Response handlePutWiegand(NanoHTTPD.IHTTPSession session,
                                                       WebAdminServer server) {
        JsonObject req = body(session);
        ConfigHelper cfg = new ConfigHelper(server.getDb());
        // Wiegand values are stored as given; nothing checks them against the defaults wg26 and
        // card used when unset.
        if (req.has("mode"))    cfg.set("access.wiegand.mode", req.get("mode").getAsString());
        if (req.has("content")) cfg.set("access.wiegand.content", req.get("content").getAsString());
        return okMsg("韦根参数已保存", buildWiegand(cfg));
    }

    // ── RS485 Settings ──

    public static NanoHTTPD.Response handleGetRs485(NanoHTTPD.IHTTPSession session,
                                                     WebAdminServer server) {
        return ok(buildRs485(new ConfigHelper(server.getDb())));
    }

    public static NanoHTTPD.Response handlePutRs485(NanoHTTPD.IHTTPSession session,
                                                     WebAdminServer server) {
        JsonObject req = body(session);
        ConfigHelper cfg = new ConfigHelper(server.getDb());
        // All six RS485 fields are optional, and numeric ones go through getAsInt, so a value like
        // 9600.5 or "abc" throws instead of being stored.
        if (req.has("baud_rate"))   cfg.set("access.rs485.baud_rate", req.get("baud_rate").getAsInt());
        if (req.has("data_bits"))   cfg.set("access.rs485.data_bits", req.get("data_bits").getAsInt());
        if (req.has("parity"))      cfg.set("access.rs485.parity", req.get("parity").getAsString());
        if (req.has("stop_bits"))   cfg.set("access.rs485.stop_bits", req.get("stop_bits").getAsInt());
        if (req.has("slave_addr"))  cfg.set("access.rs485.slave_addr", req.get("slave_addr").getAsInt());
        if (req.has("work_mode"))   cfg.set("access.rs485.work_mode", req.get("work_mode").getAsString());
        return okMsg("RS485参数已保存", buildRs485(cfg));
    }

    // ── Alarm Settings ──

    public static NanoHTTPD.Response handleGetAlarm(NanoHTTPD.IHTTPSession session,
                                                     WebAdminServer server) {
        return ok(buildAlarm(new ConfigHelper(server.getDb())));
    }

    public static NanoHTTPD.Response handlePutAlarm(NanoHTTPD.IHTTPSession session,
                                                     WebAdminServer server) {
        JsonObject req = body(session);
        ConfigHelper cfg = new ConfigHelper(server.getDb());
        if (req.has("input1_type"))     cfg.set("access.alarm.input1_type", req.get("input1_type").getAsString());
        if (req.has("input1_usage"))    cfg.set("access.alarm.input1_usage", req.get("input1_usage").getAsString());
        if (req.has("input2_type"))     cfg.set("access.alarm.input2_type", req.get("input2_type").getAsString());
        if (req.has("input2_usage"))    cfg.set("access.alarm.input2_usage", req.get("input2_usage").getAsString());
        if (req.has("output_delay"))    cfg.set("access.alarm.output_delay", req.get("output_delay").getAsInt());
        // tamper_enabled is stored as a boolean and read back with getBool, default true.
        if (req.has("tamper_enabled"))  cfg.set("access.alarm.tamper_enabled", req.get("tamper_enabled").getAsBoolean());
        return okMsg("报警参数已保存", buildAlarm(cfg));
    }

    // ── JSON Builders ──

    private static JsonObject buildDoor(ConfigHelper cfg) {
        // Each builder pairs a config key with the default reported when that key has no row; PUT
        // handlers write the same keys.
        JsonObject o = new JsonObject();
        o.addProperty("mode",            cfg.getString("access.door.mode", "auth"));
        o.addProperty("delay",           cfg.getInt("access.door.delay", 3));
        o.addProperty("repeat_interval", cfg.getInt("access.door.repeat_interval", 5));
        return o;
    }

    private static JsonObject buildWiegand(ConfigHelper cfg) {
        JsonObject o = new JsonObject();
        o.addProperty("mode",    cfg.getString("access.wiegand.mode", "wg26"));
        o.addProperty("content", cfg.getString("access.wiegand.content", "card"));
        return o;
    }

    private static JsonObject buildRs485(ConfigHelper cfg) {
        JsonObject o = new JsonObject();
        // When nothing is stored, the defaults describe 38400 baud, 8 data bits, no parity and 1
        // stop bit.
        o.addProperty("baud_rate",  cfg.getInt("access.rs485.baud_rate", 38400));
        o.addProperty("data_bits",  cfg.getInt("access.rs485.data_bits", 8));
        o.addProperty("parity",     cfg.getString("access.rs485.parity", "none"));
        o.addProperty("stop_bits",  cfg.getInt("access.rs485.stop_bits", 1));
        o.addProperty("slave_addr", cfg.getInt("access.rs485.slave_addr", 1));
        o.addProperty("work_mode",  cfg.getString("access.rs485.work_mode", "transparent"));
        return o;
    }

    private static JsonObject buildAlarm(ConfigHelper cfg) {
        JsonObject o = new JsonObject();
        // Both alarm inputs default to type NO and differ only in usage: general for input 1 and
        // fire for input 2.
        o.addProperty("input1_type",    cfg.getString("access.alarm.input1_type", "NO"));
        o.addProperty("input1_usage",   cfg.getString("access.alarm.input1_usage", "general"));
        o.addProperty("input2_type",    cfg.getString("access.alarm.input2_type", "NO"));
        o.addProperty("input2_usage",   cfg.getString("access.alarm.input2_usage", "fire"));
        o.addProperty("output_delay",   cfg.getInt("access.alarm.output_delay", 5));
        o.addProperty("tamper_enabled", cfg.getBool("access.alarm.tamper_enabled", true));
        return o;
    }

    // ── Helpers ──

    private static JsonObject body(NanoHTTPD.IHTTPSession session) {
        try {
            // Gson returns null for empty input, so null is mapped to an empty object; a syntax
            // error or a non-object root throws and is caught below with the same result.
            JsonObject parsed = gson.fromJson(WebAdminServer.getRequestBody(session), JsonObject.class);
            return parsed != null ? parsed : new JsonObject();
        }
        catch (Exception e) { return new JsonObject(); }
    }

    private static NanoHTTPD.Response ok(JsonObject data) {
        JsonObject resp = new JsonObject();
        resp.addProperty("code", 0);
        resp.addProperty("message", "ok");
        resp.add("data", data);
        return WebAdminServer.jsonResponse(NanoHTTPD.Response.Status.OK, gson.toJson(resp));
    }

    /**
     * This variant has no data field, and msg is put into the JSON text unescaped, so it must not
     * contain quotes or backslashes.
     */
    private static NanoHTTPD.Response okMsg(String msg) {
        return WebAdminServer.jsonResponse(NanoHTTPD.Response.Status.OK,
                "{\"code\":0,\"message\":\"" + msg + "\"}");
    }

    /**
     * The envelope matches ok() but carries a caller-chosen message, which Gson escapes.
     */
    private static NanoHTTPD.Response okMsg(String msg, JsonElement data) {
        JsonObject resp = new JsonObject();
        resp.addProperty("code", 0);
        resp.addProperty("message", msg);
        resp.add("data", data);
        return WebAdminServer.jsonResponse(NanoHTTPD.Response.Status.OK, gson.toJson(resp));
    }
}
