/*
 * Serves the admin JSON API for tags: listing, creating, renaming or re-describing, and deleting
 * tag records through the server's database DAOs. Each public handler first calls
 * checkConnectorActive and returns its 503 reply without touching the database while the connector
 * is active. Request bodies go through body(), which turns unparseable or empty input into an
 * empty object. Replies use a shared envelope of code, message and optional data, built by okA,
 * okMsg and err.
 */
package com.dravadex.terminal.webadmin;

import com.dravadex.terminal.connector.ConnectorManager;
import com.dravadex.terminal.data.entity.TagEntity;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.Response;

import java.util.List;
import java.util.UUID;

/**
 * 标签管理处理器
 *
 * 开启连接器后，标签表由连接器管理，返回 503 提示。
 */
public class TagsHandler {

    /**
     * One Gson instance serves every handler, both for parsing request bodies and for serializing
     * reply envelopes.
     */
    private static final Gson gson = new Gson();

    /**
     * 连接器模式下返回 503，提示用户去连接器页面操作
     */
    private static Response checkConnectorActive() {
        // The connector flag is read on every request, so a tag operation is blocked or allowed
        // according to the connector state at that moment.
        if (ConnectorManager.INSTANCE.isActive()) {
            return WebAdminServer.jsonResponse(Response.Status.SERVICE_UNAVAILABLE,
                    "{\"code\":503,\"message\":\"数据已由轻舟连接器管理，请在连接器页面操作\"}");
        }
        // A null result means "not blocked", and each caller goes on to its real work.
        return null;
    }

    public static Response handleList(IHTTPSession session, WebAdminServer server) {
        Response blocked = checkConnectorActive();
        if (blocked != null) return blocked;

        // The person count is queried once per tag inside the loop, so a list of N tags runs N
        // extra count queries.
        List<TagEntity> tags = server.getDb().tagDao().getAll();
        JsonArray arr = new JsonArray();
        for (TagEntity t : tags) {
            JsonObject o = new JsonObject();
            o.addProperty("id", t.id);
            o.addProperty("tag_id", t.tagId);
            o.addProperty("name", t.name);
            o.addProperty("description", t.description);
            o.addProperty("person_count", server.getDb().personTagDao().getPersonCountByTag(t.id));
            o.addProperty("created_at", t.createdAt);
            arr.add(o);
        }
        return okA(arr);
    }

    public static Response handleCreate(IHTTPSession session, WebAdminServer server) {
        Response blocked = checkConnectorActive();
        if (blocked != null) return blocked;

        JsonObject b = body(session);
        // An empty or malformed body becomes an empty object in body(), so it ends here with a 400
        // rather than an exception.
        if (!b.has("name")) return err(400, "请输入标签名称");
        String name = b.get("name").getAsString();

        // Names must be unique, and the check is an exact lookup by name before insert.
        if (server.getDb().tagDao().getByName(name) != null) {
            return err(400, "标签名称已存在");
        }

        TagEntity t = new TagEntity();
        // The public tag id is "tag_" plus the first 8 characters of a random UUID, the first hex
        // group, for example "tag_3f9a1c2e".
        t.tagId = "tag_" + UUID.randomUUID().toString().substring(0, 8);
        t.name = name;
        // A missing description is stored as an empty string, not null.
        t.description = b.has("description") ? b.get("description").getAsString() : "";
        t.createdAt = System.currentTimeMillis();
        // The reply uses the id returned by insert, because the entity built above never has its
        // id field set.
        long id = server.getDb().tagDao().insert(t);

        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("tag_id", t.tagId);
        o.addProperty("name", t.name);
        o.addProperty("description", t.description);
        // A newly created tag can have no people yet, so the count is fixed at 0 instead of being
        // queried.
        o.addProperty("person_count", 0);
        o.addProperty("created_at", t.createdAt);
        return okMsg("标签已创建", o);
    }

    public static Response handleUpdate(IHTTPSession session, WebAdminServer server, long id) {
        Response blocked = checkConnectorActive();
        if (blocked != null) return blocked;

        TagEntity t = server.getDb().tagDao().getById(id);
        // The tag is loaded first so that fields absent from the body keep their stored values
        // when update writes the whole entity.
        if (t == null) return err(404, "标签不存在");

        JsonObject b = body(session);
        if (b.has("name")) {
            TagEntity same = server.getDb().tagDao().getByName(b.get("name").getAsString());
            // The id comparison lets a tag be saved again under its own current name, while a name
            // held by any other tag is rejected.
            if (same != null && same.id != id) return err(400, "标签名称已存在");
            t.name = b.get("name").getAsString();
        }
        if (b.has("description")) t.description = b.get("description").getAsString();
        server.getDb().tagDao().update(t);

        JsonObject o = new JsonObject();
        o.addProperty("id", t.id);
        o.addProperty("tag_id", t.tagId);
        o.addProperty("name", t.name);
        o.addProperty("description", t.description);
        o.addProperty("person_count", server.getDb().personTagDao().getPersonCountByTag(t.id));
        o.addProperty("created_at", t.createdAt);
        return okMsg("标签已更新", o);
    }

    public static Response handleDelete(IHTTPSession session, WebAdminServer server, long id) {
        Response blocked = checkConnectorActive();
        if (blocked != null) return blocked;

        TagEntity t = server.getDb().tagDao().getById(id);
        if (t == null) return err(404, "标签不存在");
        // The existence check above is what produces the 404, and the delete then runs by id.
        server.getDb().tagDao().deleteById(id);
        return okMsg("标签已删除");
    }

    // ==================== 工具方法 ====================

    private static JsonObject body(IHTTPSession session) {
        try {
            JsonObject b = gson.fromJson(WebAdminServer.getRequestBody(session), JsonObject.class);
            // Gson returns null for an empty body, so both the null case and a parse failure
            // become an empty object.
            return b != null ? b : new JsonObject();
        } catch (Exception e) {
            return new JsonObject();
        }
    }

    private static Response okA(JsonArray data) {
        JsonObject r = new JsonObject();
        r.addProperty("code", 0);
        r.addProperty("message", "ok");
        r.add("data", data);
        return WebAdminServer.jsonResponse(Response.Status.OK, gson.toJson(r));
    }

    private static Response okMsg(String msg) {
        // The message is inserted into the JSON text as-is, without escaping.
        return WebAdminServer.jsonResponse(Response.Status.OK,
                "{\"code\":0,\"message\":\"" + msg + "\"}");
    }

    private static Response okMsg(String msg, JsonElement data) {
        JsonObject r = new JsonObject();
        r.addProperty("code", 0);
        r.addProperty("message", msg);
        r.add("data", data);
        return WebAdminServer.jsonResponse(Response.Status.OK, gson.toJson(r));
    }

    private static Response err(int code, String msg) {
        // Only 404 maps to NOT_FOUND, and every other code, including 400, is sent with HTTP
        // status BAD_REQUEST while the numeric code still appears in the body.
        return WebAdminServer.jsonResponse(
                code == 404 ? Response.Status.NOT_FOUND : Response.Status.BAD_REQUEST,
                "{\"code\":" + code + ",\"message\":\"" + msg + "\"}");
    }
}
