/*
 * Provides create, read, update, delete and enable/disable endpoints for access rules stored
 * through the access rule DAO, replying with code/message/data JSON envelopes. Every public
 * handler first calls checkConnectorActive and refuses with 503 while ConnectorManager reports the
 * connector active. Request bodies pass through body(), which never fails, and rows leave through
 * ruleToJson, which turns the stored JSON text of conditions and weekdays back into JSON. Rules of
 * type "builtin" cannot be deleted or toggled here, and rules created here are always "custom".
 */
package com.dravadex.terminal.webadmin;

import com.dravadex.terminal.connector.ConnectorManager;
import com.dravadex.terminal.data.entity.AccessRuleEntity;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import fi.iki.elonen.NanoHTTPD;

import java.util.List;
import java.util.Map;

public class RulesHandler {
    private static final Gson gson = new Gson();

    /**
     * Returns a finished 503 response for the caller to send unchanged, or null to let the handler
     * go on.
     */
    private static NanoHTTPD.Response checkConnectorActive() {
        if (ConnectorManager.INSTANCE.isActive()) {
            return WebAdminServer.jsonResponse(NanoHTTPD.Response.Status.SERVICE_UNAVAILABLE,
                "{\"code\":503,\"message\":\"数据已由轻舟连接器管理，请在连接器页面操作\"}");
        }
        return null;
    }

    public static NanoHTTPD.Response handleList(NanoHTTPD.IHTTPSession session, WebAdminServer server) {
        NanoHTTPD.Response blocked = checkConnectorActive(); if (blocked != null) return blocked;
        Map<String, String> params = session.getParms();
        // page is at least 1, and page_size is clamped to 1..100 with default 20, as in the log
        // listing.
        int page = Math.max(1, parseInt(params.get("page"), 1));
        int pageSize = Math.min(100, Math.max(1, parseInt(params.get("page_size"), 20)));
        String search = params.get("search");

        List<AccessRuleEntity> rules;
        // With or without a search, every matching row is loaded and paged in memory, so total is
        // the full match count.
        if (search != null && !search.isEmpty()) {
            rules = server.getDb().accessRuleDao().search(search);
        } else {
            rules = server.getDb().accessRuleDao().getAll();
        }

        JsonArray items = new JsonArray();
        // Example with 45 rules and size 20: page 3 gives start 40 and end 45, so five items; page
        // 4 gives start 60 and end 45, so the loop adds nothing and items is empty.
        int start = (page - 1) * pageSize;
        int end = Math.min(start + pageSize, rules.size());
        for (int i = start; i < end; i++) items.add(ruleToJson(rules.get(i)));

        JsonObject data = new JsonObject();
        data.add("items", items);
        data.addProperty("total", rules.size());
        data.addProperty("page", page);
        data.addProperty("page_size", pageSize);
        return ok(data);
    }

    public static NanoHTTPD.Response handleGet(NanoHTTPD.IHTTPSession session, WebAdminServer server, long id) {
        NanoHTTPD.Response blocked = checkConnectorActive(); if (blocked != null) return blocked;
        AccessRuleEntity r = server.getDb().accessRuleDao().getById(id);
        if (r == null) return err(404, "规则不存在");
        return ok(ruleToJson(r));
    }

    public static NanoHTTPD.Response handleCreate(NanoHTTPD.IHTTPSession session, WebAdminServer server) {
        NanoHTTPD.Response blocked = checkConnectorActive(); if (blocked != null) return blocked;
        // body() gives an empty object for a missing or malformed body, so such a request fails
        // just below with 400 for the missing name.
        JsonObject b = body(session);
        AccessRuleEntity r = new AccessRuleEntity();
        if (!b.has("rule_name")) return err(400, "请输入规则名称");
        r.ruleName = b.get("rule_name").getAsString();
        r.ruleType = "custom";
        // Keeps the JSON text of whatever value was sent, "{}" by default; ruleToJson later reads
        // it back only as an object.
        r.conditions = b.has("conditions") ? b.get("conditions").toString() : "{}";
        r.action = normalizeAction(b.has("action") ? b.get("action").getAsString() : "unlock");
        r.priority = b.has("priority") ? b.get("priority").getAsInt() : 50;
        // enabled defaults to true only when the key is absent; a present key must hold a boolean.
        r.enabled = !b.has("enabled") || b.get("enabled").getAsBoolean();
        // weekdays is saved only when it is an array; any other value leaves it unset.
        if (b.has("weekdays") && b.get("weekdays").isJsonArray())
            r.weekdays = b.get("weekdays").toString();
        if (b.has("time_start") && !b.get("time_start").isJsonNull())
            r.timeStart = b.get("time_start").getAsString();
        if (b.has("time_end") && !b.get("time_end").isJsonNull())
            r.timeEnd = b.get("time_end").getAsString();
        long now = System.currentTimeMillis();
        r.createdAt = now; r.updatedAt = now;
        // insert returns the new row id, which is copied into the entity so the response carries
        // it.
        long id = server.getDb().accessRuleDao().insert(r);
        r.id = id;
        return okMsg("规则已创建", ruleToJson(r));
    }

    /**
     * Partial update: only keys present in the body change, and every absent key keeps its stored
     * value.
     */
    public static NanoHTTPD.Response handleUpdate(NanoHTTPD.IHTTPSession session, WebAdminServer server, long id) {
        NanoHTTPD.Response blocked = checkConnectorActive(); if (blocked != null) return blocked;
        AccessRuleEntity r = server.getDb().accessRuleDao().getById(id);
        if (r == null) return err(404, "规则不存在");
        JsonObject b = body(session);
        if (b.has("rule_name")) r.ruleName = b.get("rule_name").getAsString();
        if (b.has("conditions")) r.conditions = b.get("conditions").toString();
        if (b.has("action")) r.action = normalizeAction(b.get("action").getAsString());
        if (b.has("priority")) r.priority = b.get("priority").getAsInt();
        if (b.has("enabled")) r.enabled = b.get("enabled").getAsBoolean();
        // An array replaces weekdays, JSON null clears it, and any other value is ignored.
        if (b.has("weekdays")) {
            if (b.get("weekdays").isJsonArray()) {
                r.weekdays = b.get("weekdays").toString();
            } else if (b.get("weekdays").isJsonNull()) {
                r.weekdays = null;
            }
        }
        // An explicit JSON null clears the time bound, whereas create skips null values.
        if (b.has("time_start"))
            r.timeStart = b.get("time_start").isJsonNull() ? null : b.get("time_start").getAsString();
        if (b.has("time_end"))
            r.timeEnd = b.get("time_end").isJsonNull() ? null : b.get("time_end").getAsString();
        r.updatedAt = System.currentTimeMillis();
        server.getDb().accessRuleDao().update(r);
        return okMsg("规则已更新", ruleToJson(r));
    }

    public static NanoHTTPD.Response handleDelete(NanoHTTPD.IHTTPSession session, WebAdminServer server, long id) {
        NanoHTTPD.Response blocked = checkConnectorActive(); if (blocked != null) return blocked;
        AccessRuleEntity r = server.getDb().accessRuleDao().getById(id);
        if (r == null) return err(404, "规则不存在");
        if ("builtin".equals(r.ruleType)) return err(403, "内置规则不可删除");
        server.getDb().accessRuleDao().deleteById(id);
        return okMsg("规则已删除");
    }

    public static NanoHTTPD.Response handleToggle(NanoHTTPD.IHTTPSession session, WebAdminServer server, long id) {
        NanoHTTPD.Response blocked = checkConnectorActive(); if (blocked != null) return blocked;
        AccessRuleEntity r = server.getDb().accessRuleDao().getById(id);
        if (r == null) return err(404, "规则不存在");
        if ("builtin".equals(r.ruleType)) return err(403, "内置规则不可禁用");
        JsonObject b = body(session);
        // Without an enabled key, including an empty or malformed body, the current state is
        // flipped.
        r.enabled = b.has("enabled") ? b.get("enabled").getAsBoolean() : !r.enabled;
        r.updatedAt = System.currentTimeMillis();
        server.getDb().accessRuleDao().update(r);
        return okMsg(r.enabled ? "规则已启用" : "规则已禁用", ruleToJson(r));
    }

    /** bypass → unlock, alarm_and_deny → deny */
    private static String normalizeAction(String action) {
        // Null or any unrecognised value falls back to unlock; for example "alarm" gives "unlock".
        if (action == null) return "unlock";
        switch (action) {
            case "bypass": return "unlock";
            case "alarm_and_deny": return "deny";
            case "unlock": case "deny": return action;
            default: return "unlock";
        }
    }

    private static JsonObject ruleToJson(AccessRuleEntity r) {
        JsonObject o = new JsonObject();
        o.addProperty("id", r.id);
        o.addProperty("rule_name", r.ruleName);
        o.addProperty("rule_type", r.ruleType);
        o.addProperty("action", r.action);
        o.addProperty("priority", r.priority);
        o.addProperty("enabled", r.enabled);
        // Stored text that fails to parse as an object falls back to an empty object, so the
        // response always has a conditions key.
        try { o.add("conditions", gson.fromJson(r.conditions, JsonObject.class)); }
        catch (Exception e) { o.add("conditions", new JsonObject()); }
        // weekdays is left out when empty or unparsable, and each time bound is left out when
        // null.
        if (r.weekdays != null && !r.weekdays.isEmpty()) {
            try { o.add("weekdays", gson.fromJson(r.weekdays, JsonArray.class)); } catch (Exception ignored) {}
        }
        if (r.timeStart != null) o.addProperty("time_start", r.timeStart);
        if (r.timeEnd != null) o.addProperty("time_end", r.timeEnd);
        o.addProperty("created_at", r.createdAt);
        o.addProperty("updated_at", r.updatedAt);
        return o;
    }

    private static int parseInt(String s, int def) { try { return Integer.parseInt(s); } catch (Exception e) { return def; } }
    /**
     * Never returns null: a missing, empty or malformed body gives an empty object.
     */
    private static JsonObject body(NanoHTTPD.IHTTPSession s) { try { JsonObject obj = gson.fromJson(WebAdminServer.getRequestBody(s), JsonObject.class); return obj != null ? obj : new JsonObject(); } catch (Exception e) { return new JsonObject(); } }
    private static NanoHTTPD.Response ok(JsonObject data) { JsonObject r = new JsonObject(); r.addProperty("code", 0); r.addProperty("message", "ok"); r.add("data", data); return WebAdminServer.jsonResponse(NanoHTTPD.Response.Status.OK, gson.toJson(r)); }
    private static NanoHTTPD.Response okMsg(String msg) { return WebAdminServer.jsonResponse(NanoHTTPD.Response.Status.OK, "{\"code\":0,\"message\":\"" + msg + "\"}"); }
    private static NanoHTTPD.Response okMsg(String msg, JsonElement data) { JsonObject r = new JsonObject(); r.addProperty("code", 0); r.addProperty("message", msg); r.add("data", data); return WebAdminServer.jsonResponse(NanoHTTPD.Response.Status.OK, gson.toJson(r)); }
    /**
     * The HTTP status follows the code: 404 and 403 map directly and anything else becomes 400,
     * while the body repeats the given code.
     */
    private static NanoHTTPD.Response err(int code, String msg) { return WebAdminServer.jsonResponse(code == 404 ? NanoHTTPD.Response.Status.NOT_FOUND : code == 403 ? NanoHTTPD.Response.Status.FORBIDDEN : NanoHTTPD.Response.Status.BAD_REQUEST, "{\"code\":" + code + ",\"message\":\"" + msg + "\"}"); }
}
