/*
 * Serves the department admin API as JSON over NanoHTTPD: flat list with optional name search, a
 * nested tree, a single record, create, update and delete. Every public handler first calls
 * checkConnectorActive and returns its 503 response when a connector is active. Requests flow from
 * the session's parameters or JSON body through the department and person-department DAOs on
 * server.getDb(). Results are shaped by deptToJson or deptTreeJson and wrapped by ok, okA, okMsg
 * or err into a body with code, message and an optional data field.
 */
package com.dravadex.terminal.webadmin;

import com.dravadex.terminal.connector.ConnectorManager;
import com.dravadex.terminal.data.entity.DepartmentEntity;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import fi.iki.elonen.NanoHTTPD;

import java.util.List;
import java.util.UUID;

/**
 * 部门管理 API 处理器（树形结构）
 *
 * 列表、树形结构、详情、新增、编辑、删除（有子部门或成员时需 force=true 强制删除）
 */
public class DepartmentsHandler {

    /**
     * One shared Gson instance parses request bodies and serializes responses; Gson instances are
     * thread-safe, so concurrent requests can share it.
     */
    private static final Gson gson = new Gson();

    /**
     * 检查人员数据是否由连接器管理
     * @return 如果连接器启用则返回错误Response，否则返回null
     */
    private static NanoHTTPD.Response checkConnectorActive() {
        // Department data becomes read-only here while the connector manages it, so each handler
        // checks this before any DAO access.
        if (ConnectorManager.INSTANCE.isActive()) {
            return WebAdminServer.jsonResponse(NanoHTTPD.Response.Status.SERVICE_UNAVAILABLE,
                    "{\"code\":503,\"message\":\"数据已由轻舟连接器管理，请在连接器页面操作\"}");
        }
        return null;
    }

    /**
     * 部门列表（扁平，可用search搜索）
     */
    public static NanoHTTPD.Response handleList(NanoHTTPD.IHTTPSession s, WebAdminServer server) {
        NanoHTTPD.Response blocked = checkConnectorActive();
        if (blocked != null) return blocked;

        // An absent or empty search parameter falls back to the full list.
        String search = s.getParms().get("search");
        List<DepartmentEntity> depts;
        if (search != null && !search.isEmpty()) {
            depts = server.getDb().departmentDao().searchByName(search);
        } else {
            depts = server.getDb().departmentDao().getAll();
        }

        JsonArray arr = new JsonArray();
        for (DepartmentEntity d : depts) {
            // Each row costs up to three extra queries in deptToJson: the parent lookup, the
            // member count and the child count.
            arr.add(deptToJson(d, server));
        }
        return okA(arr);
    }

    /**
     * 部门树形结构
     */
    public static NanoHTTPD.Response handleTree(NanoHTTPD.IHTTPSession s, WebAdminServer server) {
        NanoHTTPD.Response blocked = checkConnectorActive();
        if (blocked != null) return blocked;

        // 获取所有顶级部门，递归构建树
        List<DepartmentEntity> roots = server.getDb().departmentDao().getRootDepartments();
        JsonArray arr = new JsonArray();
        for (DepartmentEntity d : roots) {
            // Each root expands recursively through deptTreeJson, which queries its children level
            // by level down to the leaves.
            arr.add(deptTreeJson(d, server));
        }
        return okA(arr);
    }

    /**
     * 部门详情
     */
    public static NanoHTTPD.Response handleGet(NanoHTTPD.IHTTPSession s, WebAdminServer server, long id) {
        NanoHTTPD.Response blocked = checkConnectorActive();
        if (blocked != null) return blocked;

        DepartmentEntity d = server.getDb().departmentDao().getById(id);
        if (d == null) return err(404, "部门不存在");
        return ok(deptToJson(d, server));
    }

    /**
     * 新增部门
     */
    public static NanoHTTPD.Response handleCreate(NanoHTTPD.IHTTPSession s, WebAdminServer server) {
        NanoHTTPD.Response blocked = checkConnectorActive();
        if (blocked != null) return blocked;

        JsonObject req = body(s);

        DepartmentEntity d = new DepartmentEntity();
        // The business id is "dept_" plus the first 8 hex characters of a random UUID, e.g.
        // "dept_3f2a9c1b", so it is not derived from the database row id.
        d.deptId = "dept_" + UUID.randomUUID().toString().substring(0, 8);
        d.name = req.has("name") ? req.get("name").getAsString().trim() : "";
        // The name is checked after trimming, so a missing name or one of only spaces both give
        // 400.
        if (d.name.isEmpty()) return err(400, "请输入部门名称");
        // The limit counts Java chars, so a 32-character Chinese name passes and a 33-character
        // one is rejected.
        if (d.name.length() > 32) return err(400, "部门名称不能超过32个字符");

        // A missing or JSON-null parent_id leaves the department at the root level.
        d.parentId = req.has("parent_id") && !req.get("parent_id").isJsonNull()
                ? req.get("parent_id").getAsLong() : null;
        d.createdAt = System.currentTimeMillis();

        // The DAO returns the new row id, which is copied into the entity so the response JSON
        // carries it.
        long id = server.getDb().departmentDao().insert(d);
        d.id = id;
        return okMsg("部门已创建", deptToJson(d, server));
    }

    /**
     * 编辑部门
     */
    public static NanoHTTPD.Response handleUpdate(NanoHTTPD.IHTTPSession s, WebAdminServer server, long id) {
        NanoHTTPD.Response blocked = checkConnectorActive();
        if (blocked != null) return blocked;

        DepartmentEntity d = server.getDb().departmentDao().getById(id);
        if (d == null) return err(404, "部门不存在");

        JsonObject req = body(s);

        // Only fields present in the body change; with an empty body the entity is saved back
        // unchanged.
        if (req.has("name")) {
            String newName = req.get("name").getAsString().trim();
            if (newName.isEmpty()) return err(400, "请输入部门名称");
            if (newName.length() > 32) return err(400, "部门名称不能超过32个字符");
            d.name = newName;
        }

        if (req.has("parent_id")) {
            // JSON null is read as 0 here so a single sentinel covers both ways of clearing the
            // parent.
            long pid = req.get("parent_id").isJsonNull() ? 0 : req.get("parent_id").getAsLong();
            if (pid == id) return err(400, "不能将自己设为上级部门");
            // Walks upward from the proposed parent through its ancestors. Example: 5 is parent of
            // 7 and 7 of 9; moving 5 under 9 visits 9 (parent 7), then 7 (parent 5), which equals
            // id, so the move is rejected.
            for (DepartmentEntity up = server.getDb().departmentDao().getById(pid); up != null && up.parentId != null;
                 up = server.getDb().departmentDao().getById(up.parentId)) {
                // up.parentId is a Long and is unboxed for this comparison; the loop condition has
                // already ruled out null.
                if (up.parentId == id) return err(400, "不能将下级部门设为上级部门");
            }
            // A parent_id of 0 or JSON null is mapped to null, which makes the department a root. A
            // department cannot be set as its own parent or under one of its own descendants.
            d.parentId = pid == 0 ? null : pid;
        }

        // The whole entity is written back, so untouched fields keep their loaded values.
        server.getDb().departmentDao().update(d);
        return okMsg("部门已更新", deptToJson(d, server));
    }

    /**
     * 删除部门
     * 参数：force=true 时即使有子部门或成员也直接删除
     */
    public static NanoHTTPD.Response handleDelete(NanoHTTPD.IHTTPSession s, WebAdminServer server, long id) {
        NanoHTTPD.Response blocked = checkConnectorActive();
        if (blocked != null) return blocked;

        DepartmentEntity d = server.getDb().departmentDao().getById(id);
        if (d == null) return err(404, "部门不存在");

        String force = s.getParms().get("force");
        // Only the exact string "true" skips the checks; any other value, or none, requires the
        // department to be empty.
        if (!"true".equals(force)) {
            // 统计成员和子部门数量
            int children = server.getDb().departmentDao().getChildrenCount(id);
            int members = server.getDb().personDepartmentDao().getPersonCountByDept(id);
            // The error message reports both counts, e.g. "2 sub-departments and 5 people", so the
            // caller knows what to clear.
            if (children > 0 || members > 0) {
                return err(400, "部门下有 " + children + " 个子部门和 " + members + " 名人员，请先清空后再删除");
            }
        }

        // With force only this row is deleted here; what becomes of its children and member links
        // is left to the DAO and schema.
        server.getDb().departmentDao().deleteById(id);
        return okMsg("部门已删除");
    }

    // ===== JSON构建 =====

    private static JsonObject deptToJson(DepartmentEntity d, WebAdminServer server) {
        JsonObject json = new JsonObject();
        json.addProperty("id", d.id);
        json.addProperty("dept_id", d.deptId);
        json.addProperty("name", d.name);
        // parent_id is always present, as null for roots, while parent_name is added only for
        // departments that have a parent.
        json.add("parent_id", d.parentId != null ? new JsonPrimitive(d.parentId) : JsonNull.INSTANCE);
        // 父部门名称
        if (d.parentId != null) {
            DepartmentEntity parent = server.getDb().departmentDao().getById(d.parentId);
            // A parent id that no longer matches a row yields parent_name null.
            json.addProperty("parent_name", parent != null ? parent.name : null);
        }
        // Counts are computed live on each call rather than stored on the entity.
        json.addProperty("person_count", server.getDb().personDepartmentDao().getPersonCountByDept(d.id));
        json.addProperty("children_count", server.getDb().departmentDao().getChildrenCount(d.id));
        json.addProperty("created_at", d.createdAt);
        return json;
    }

    /** 递归构建树形结构JSON */
    private static JsonObject deptTreeJson(DepartmentEntity d, WebAdminServer server) {
        JsonObject json = deptToJson(d, server);
        List<DepartmentEntity> children = server.getDb().departmentDao().getChildren(d.id);
        // Leaves get no "children" key at all rather than an empty array.
        if (!children.isEmpty()) {
            JsonArray arr = new JsonArray();
            for (DepartmentEntity child : children) {
                arr.add(deptTreeJson(child, server));
            }
            json.add("children", arr);
        }
        return json;
    }

    // ===== 工具方法 =====

    private static JsonObject body(NanoHTTPD.IHTTPSession s) {
        try {
            JsonObject b = gson.fromJson(WebAdminServer.getRequestBody(s), JsonObject.class);
            // Gson returns null for empty input, which is turned into an empty object here, like a
            // parse failure below.
            return b != null ? b : new JsonObject();
        } catch (Exception e) {
            // An empty or unparsable body becomes an empty object, so update sees no fields to
            // change.
            return new JsonObject();
        }
    }

    /**
     * ok and okA build the same code-0 envelope; they differ only in taking an object or an array
     * as data.
     */
    private static NanoHTTPD.Response ok(JsonObject data) {
        JsonObject root = new JsonObject();
        root.addProperty("code", 0);
        root.addProperty("message", "ok");
        root.add("data", data);
        return WebAdminServer.jsonResponse(NanoHTTPD.Response.Status.OK, gson.toJson(root));
    }

    private static NanoHTTPD.Response okA(JsonArray data) {
        JsonObject root = new JsonObject();
        root.addProperty("code", 0);
        root.addProperty("message", "ok");
        root.add("data", data);
        return WebAdminServer.jsonResponse(NanoHTTPD.Response.Status.OK, gson.toJson(root));
    }

    private static NanoHTTPD.Response okMsg(String msg) {
        // The message is placed into the JSON text by concatenation, so callers pass fixed text.
        return WebAdminServer.jsonResponse(NanoHTTPD.Response.Status.OK,
                "{\"code\":0,\"message\":\"" + msg + "\"}");
    }

    private static NanoHTTPD.Response okMsg(String msg, JsonElement data) {
        JsonObject root = new JsonObject();
        root.addProperty("code", 0);
        root.addProperty("message", msg);
        root.add("data", data);
        return WebAdminServer.jsonResponse(NanoHTTPD.Response.Status.OK, gson.toJson(root));
    }

    private static NanoHTTPD.Response err(int code, String msg) {
        // Code 404 maps to HTTP NOT_FOUND and every other code to BAD_REQUEST, while the body
        // echoes the numeric code as given.
        return WebAdminServer.jsonResponse(code == 404 ? NanoHTTPD.Response.Status.NOT_FOUND : NanoHTTPD.Response.Status.BAD_REQUEST,
                "{\"code\":" + code + ",\"message\":\"" + msg + "\"}");
    }
}
