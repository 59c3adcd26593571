/*
 * Serves the web admin's person endpoints over NanoHTTPD: statistics, paged search, detail,
 * create, update, single and batch delete, and photo download and upload. Every handler is static,
 * takes the session and the server, and reads or writes through the server's database DAOs; the
 * helpers at the end wrap results in a {code, message, data} JSON envelope. The person-record
 * handlers first call the connector guard, which refuses them with 503 while a connector is
 * active. Changes are passed to the recognition controller: updates refresh its cache, deletes
 * remove the face and the cache entry, and photo uploads start face registration on a background
 * thread.
 */
package com.dravadex.terminal.webadmin;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dravadex.terminal.FaceTerminalApp;
import com.dravadex.terminal.connector.ConnectorManager;
import com.dravadex.terminal.data.AppDatabase;
import com.dravadex.terminal.data.dao.PersonFaceStatus;
import com.dravadex.terminal.data.entity.DepartmentEntity;
import com.dravadex.terminal.data.entity.EventEntity;
import com.dravadex.terminal.data.entity.PersonDepartmentCrossRef;
import com.dravadex.terminal.data.entity.PersonEntity;
import com.dravadex.terminal.data.entity.PersonTagCrossRef;
import com.dravadex.terminal.data.entity.TagEntity;
import com.dravadex.terminal.faceengine.RecognitionController;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.Response;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * 人员管理接口处理器
 */
public class UsersHandler {

    /**
     * One Gson instance is shared by all handlers. It parses request bodies and id arrays and
     * serializes responses, both on request threads and on the registration thread.
     */
    private static final Gson gson = new Gson();

    /**
     * Whitelist checked on create and on update. Any other user_type string, including an empty
     * one, is rejected with a 400 before the record is written.
     */
    private static final Set<String> ALLOWED_USER_TYPES =
            new HashSet<>(Arrays.asList("normal", "visitor", "blacklist"));

    // 连接器活跃时人员管理拒绝操作
    private static Response checkConnectorActive() {
        // Returning null means "proceed". Callers return any non-null response unchanged, so the
        // 503 short-circuits before any database access.
        if (ConnectorManager.INSTANCE.isActive()) {
            return WebAdminServer.jsonResponse(Response.Status.SERVICE_UNAVAILABLE,
                    "{\"code\":503,\"message\":\"数据已由轻舟连接器管理，请在连接器页面操作\"}");
        }
        return null;
    }

    /**
     * 获取人员统计摘要
     */
    public static Response handleStats(IHTTPSession s, WebAdminServer server) {
        Response guard = checkConnectorActive();
        if (guard != null) return guard;
        AppDatabase db = server.getDb();
        JsonObject data = new JsonObject();
        data.addProperty("total", db.personDao().getCount());
        data.addProperty("normal_count", db.personDao().getCountByType("normal"));
        data.addProperty("blacklist_count", db.personDao().getCountByType("blacklist"));
        data.addProperty("visitor_count", db.personDao().getCountByType("visitor"));
        data.addProperty("capacity", 20000);
        // Percentage of the 20000 capacity with one decimal place. For 1234 persons:
        // 1234*1000/20000 = 61.7, rounded to 62, then divided by 10 gives 6.2.
        data.addProperty("capacity_percent", Math.round(db.personDao().getCount() * 1000.0 / 20000.0) / 10.0);
        return ok(data);
    }

    /**
     * 分页查询人员，参数: page, page_size, name, employee_no, user_type
     */
    public static Response handleList(IHTTPSession s, WebAdminServer server) {
        Response guard = checkConnectorActive();
        if (guard != null) return guard;
        Map<String, String> p = s.getParms();
        // A missing or non-numeric page falls back to 1, and values below 1 are raised to 1.
        // page_size defaults to 10 and is clamped to 1..100, so page_size=500 becomes 100.
        int page = Math.max(1, parseInt(p.get("page"), 1));
        int pageSize = Math.min(100, Math.max(1, parseInt(p.get("page_size"), 10)));
        // Rows skipped before this page: page 3 with page_size 20 skips 40 rows.
        int offset = (page - 1) * pageSize;

        // Empty query values are turned into null, the same value a missing parameter gives, so
        // both reach the DAO identically.
        String name = nullIfEmpty(p.get("name"));
        String empNo = nullIfEmpty(p.get("employee_no"));
        String userType = nullIfEmpty(p.get("user_type"));

        List<PersonEntity> persons = server.getDb().personDao().searchCombinedPaged(name, empNo, userType, pageSize, offset);
        // The count uses the same three filters as the page query, so it counts every match, not
        // just this page.
        int total = server.getDb().personDao().getCountCombined(name, empNo, userType);

        // Build set of persons with face features
        Set<String> hasFaceIds = new HashSet<>();
        // Face status is loaded for every person, not only this page. Only ids with hasFace set
        // are kept, and rows with a null personId are skipped.
        List<PersonFaceStatus> faceStatuses = server.getDb().personDao().getFaceStatuses();
        for (PersonFaceStatus fs : faceStatuses) {
            if (fs.personId != null && fs.hasFace) {
                hasFaceIds.add(fs.personId);
            }
        }

        JsonArray items = new JsonArray();
        for (PersonEntity person : persons) {
            // Each item triggers further lookups, one per department id and one per tag id (see
            // personToListJson).
            JsonObject item = personToListJson(person, server, hasFaceIds);
            items.add(item);
        }

        JsonObject data = new JsonObject();
        data.add("items", items);
        data.addProperty("total", total);
        data.addProperty("page", page);
        data.addProperty("page_size", pageSize);
        return ok(data);
    }

    /**
     * 获取人员详情
     */
    public static Response handleGet(IHTTPSession s, WebAdminServer server, long id) {
        Response guard = checkConnectorActive();
        if (guard != null) return guard;
        // Returns 404 when no row has this id.
        PersonEntity p = server.getDb().personDao().getById(id);
        if (p == null) return err(404, "人员不存在");
        return ok(personToDetailJson(p, server));
    }

    /**
     * 添加人员
     */
    public static Response handleCreate(IHTTPSession s, WebAdminServer server) {
        Response guard = checkConnectorActive();
        if (guard != null) return guard;
        // Accepts either a JSON or a URL-encoded form body; see parseRequestBody.
        Map<String, String> bodyFields = parseRequestBody(s);

        // Missing fields become empty strings and are trimmed, so a whitespace-only name or
        // employee number is rejected as empty.
        String name = bodyFields.getOrDefault("name", "").trim();
        String employeeNo = bodyFields.getOrDefault("employee_no", "").trim();
        if (name.isEmpty()) return err(400, "请输入姓名");
        if (employeeNo.isEmpty()) return err(400, "请输入工号");

        // Uniqueness is checked on the trimmed employee number. This runs before the user_type
        // check, so a duplicate number is reported first.
        if (server.getDb().personDao().getByEmployeeNo(employeeNo) != null)
            return err(400, "工号已存在");

        PersonEntity p = new PersonEntity();
        // The public id is "p_" plus the first 12 characters of a random UUID string: 8 hex
        // digits, a hyphen and 3 more hex digits. For example, "1b4e28ba-2fa1-..." becomes
        // "p_1b4e28ba-2fa".
        p.personId = "p_" + UUID.randomUUID().toString().substring(0, 12);
        p.name = name;
        p.employeeNo = employeeNo;
        // user_type defaults to normal only when the key is absent. A present but empty value
        // fails the whitelist.
        String userType = bodyFields.getOrDefault("user_type", "normal");
        if (!ALLOWED_USER_TYPES.contains(userType)) return err(400, "无效的用户类型，允许：normal/visitor/blacklist");
        p.userType = userType;
        p.phone = bodyFields.get("phone");
        p.cardNumbers = bodyFields.get("card_numbers");
        p.createdAt = System.currentTimeMillis();
        p.updatedAt = p.createdAt;

        // insert returns the generated row id. The department and tag cross-reference rows below
        // need it as their personId.
        long id = server.getDb().personDao().insert(p);
        p.id = id;

        // Link departments
        linkDepartments(bodyFields.get("department_ids"), id, server);
        // Link tags
        linkTags(bodyFields.get("tag_ids"), id, server);

        // Auto-trigger face recognition library registration
        if (p.photoPath != null && !p.photoPath.isEmpty()) {
            triggerFeatureExtraction(p.personId, p.photoPath);
        }

        // The response reuses the detail serialization, so it includes department and tag names
        // read back from the link rows just written.
        return okMsg("人员已添加", personToDetailJson(p, server));
    }

    /**
     * 更新人员信息
     */
    public static Response handleUpdate(IHTTPSession s, WebAdminServer server, long id) {
        Response guard = checkConnectorActive();
        if (guard != null) return guard;
        // The stored row is loaded, and only keys present in the body overwrite its fields, so
        // omitted fields keep their values.
        PersonEntity p = server.getDb().personDao().getById(id);
        if (p == null) return err(404, "人员不存在");

        Map<String, String> bodyFields = parseRequestBody(s);

        if (bodyFields.containsKey("name")) p.name = bodyFields.get("name");
        if (bodyFields.containsKey("employee_no")) {
            // A matching employee number is an error only when it belongs to a different row, so
            // resending the person's own number passes. Any 400 returned in this block comes
            // before update, so the stored row stays unchanged.
            PersonEntity same = server.getDb().personDao().getByEmployeeNo(bodyFields.get("employee_no"));
            if (same != null && same.id != id) return err(400, "工号已存在");
            p.employeeNo = bodyFields.get("employee_no");
        }
        if (bodyFields.containsKey("user_type")) {
            String ut = bodyFields.get("user_type");
            if (!ALLOWED_USER_TYPES.contains(ut)) return err(400, "无效的用户类型，允许：normal/visitor/blacklist");
            p.userType = ut;
        }
        if (bodyFields.containsKey("phone")) p.phone = bodyFields.get("phone");
        if (bodyFields.containsKey("card_numbers")) p.cardNumbers = bodyFields.get("card_numbers");
        if (bodyFields.containsKey("valid_from")) {
            // A valid_from that is not a number clears the field to null instead of failing the
            // request.
            try { p.validFrom = Long.parseLong(bodyFields.get("valid_from")); } catch (Exception e) { p.validFrom = null; }
        }
        if (bodyFields.containsKey("valid_until")) {
            try { long v = Long.parseLong(bodyFields.get("valid_until"));
                  // A valid_until of 0 or below, or one that is not a number, clears the field.
                  // "0" becomes null, while "5000" is kept.
                  p.validUntil = v > 0 ? v : null; } catch (Exception e) { p.validUntil = null; }
        }
        p.updatedAt = System.currentTimeMillis();

        // The row is saved before the recognition cache is refreshed below.
        server.getDb().personDao().update(p);

        // Refresh person in recognition cache
        refreshPersonCache(p.personId);

        // Update departments
        if (bodyFields.containsKey("department_ids")) {
            // Links are replaced as a whole: old rows are deleted first, then the new list is
            // inserted. Sending "[]" or an empty string leaves the person with no departments.
            server.getDb().personDepartmentDao().deleteByPersonId(id);
            linkDepartments(bodyFields.get("department_ids"), id, server);
        }

        // Update tags
        if (bodyFields.containsKey("tag_ids")) {
            server.getDb().personTagDao().deleteByPersonId(id);
            linkTags(bodyFields.get("tag_ids"), id, server);
        }

        return okMsg("人员信息已更新", personToDetailJson(p, server));
    }

    /**
     * 删除人员
     */
    public static Response handleDelete(IHTTPSession s, WebAdminServer server, long id) {
        Response guard = checkConnectorActive();
        if (guard != null) return guard;
        PersonEntity p = server.getDb().personDao().getById(id);
        if (p == null) return err(404, "人员不存在");
        // The face is removed from the recognition library before the row is deleted, and the
        // cache entry after. Helper failures are only logged, so the database delete always
        // proceeds.
        deleteFaceFromLibrary(p.personId);
        server.getDb().personDao().deleteById(id);
        removePersonFromCache(p.personId);
        return okMsg("人员已删除");
    }

    /**
     * 批量删除人员  body: {"ids":[1,2,3]}
     */
    public static Response handleBatchDelete(IHTTPSession s, WebAdminServer server) {
        Response guard = checkConnectorActive();
        if (guard != null) return guard;
        JsonObject b = body(s);
        // Only a JSON body works here. A missing or unparseable body becomes an empty object and
        // ends in this 400.
        if (!b.has("ids")) return err(400, "请选择要删除的人员");
        JsonArray idsArr = b.getAsJsonArray("ids");
        List<Long> ids = new ArrayList<>();
        for (JsonElement e : idsArr) ids.add(e.getAsLong());
        // Recognition cleanup runs only for ids that still exist. Unknown ids skip it but are
        // still passed to deleteByIds.
        for (long id : ids) {
            PersonEntity p = server.getDb().personDao().getById(id);
            if (p != null) {
                deleteFaceFromLibrary(p.personId);
                removePersonFromCache(p.personId);
            }
        }
        server.getDb().personDao().deleteByIds(ids);
        // The count reports every id received, including ids that matched no row.
        return okMsg("已删除 " + ids.size() + " 名人员");
    }

    // === Helpers ===

    private static void linkDepartments(String deptIdsStr, long personId, WebAdminServer server) {
        // Input is the JSON text of an id array: "[3,7]" inserts two cross-reference rows. Null or
        // empty text does nothing.
        if (deptIdsStr == null || deptIdsStr.isEmpty()) return;
        // Any parse error or non-numeric element ends the loop silently. Rows inserted before the
        // failure remain.
        try {
            JsonArray arr = gson.fromJson(deptIdsStr, JsonArray.class);
            for (JsonElement e : arr) {
                long deptId = e.getAsLong();
                PersonDepartmentCrossRef pd = new PersonDepartmentCrossRef();
                pd.personId = personId;
                pd.departmentId = deptId;
                server.getDb().personDepartmentDao().insert(pd);
            }
        } catch (Exception ignored) {}
    }

    /**
     * Same contract as linkDepartments, applied to tag cross-references.
     */
    private static void linkTags(String tagIdsStr, long personId, WebAdminServer server) {
        if (tagIdsStr == null || tagIdsStr.isEmpty()) return;
        try {
            JsonArray arr = gson.fromJson(tagIdsStr, JsonArray.class);
            for (JsonElement e : arr) {
                long tagId = e.getAsLong();
                PersonTagCrossRef pt = new PersonTagCrossRef();
                pt.personId = personId;
                pt.tagId = tagId;
                server.getDb().personTagDao().insert(pt);
            }
        } catch (Exception ignored) {}
    }

    /**
     * Builds one list row. The caller precomputes hasFaceIds, so one face-status query serves a
     * whole page.
     */
    private static JsonObject personToListJson(PersonEntity p, WebAdminServer server, Set<String> hasFaceIds) {
        JsonObject o = new JsonObject();
        o.addProperty("id", p.id);
        o.addProperty("person_id", p.personId);
        o.addProperty("name", p.name);
        o.addProperty("employee_no", p.employeeNo);
        o.addProperty("user_type", p.userType);
        o.addProperty("phone", p.phone);
        o.addProperty("photo_path", p.photoPath);
        o.addProperty("has_face_feature", hasFaceIds.contains(p.personId));

        // Department names
        List<Long> deptIds = server.getDb().personDepartmentDao().getDepartmentIdsForPerson(p.id);
        // Names come from one getById per id. Ids whose department row is missing are left out of
        // departments but still appear in department_ids, so the two arrays can differ in length.
        JsonArray depts = new JsonArray();
        for (long did : deptIds) {
            DepartmentEntity d = server.getDb().departmentDao().getById(did);
            if (d != null) depts.add(new JsonPrimitive(d.name));
        }
        o.add("departments", depts);
        JsonArray deptIdArr = new JsonArray();
        for (long did : deptIds) deptIdArr.add(new JsonPrimitive(did));
        o.add("department_ids", deptIdArr);

        // Tags
        List<Long> tagIds = server.getDb().personTagDao().getTagIdsForPerson(p.id);
        // Tags are emitted as {id, name} objects. Ids whose tag row is missing are skipped.
        JsonArray tags = new JsonArray();
        for (long tid : tagIds) {
            TagEntity t = server.getDb().tagDao().getById(tid);
            if (t != null) {
                JsonObject to = new JsonObject();
                to.addProperty("id", t.id);
                to.addProperty("name", t.name);
                tags.add(to);
            }
        }
        o.add("tags", tags);

        // Validity period
        o.add("valid_from", p.validFrom != null ? new JsonPrimitive(p.validFrom) : JsonNull.INSTANCE);
        // Unset validity bounds are written as explicit JSON null rather than left out.
        o.add("valid_until", p.validUntil != null ? new JsonPrimitive(p.validUntil) : JsonNull.INSTANCE);

        o.addProperty("created_at", p.createdAt);
        return o;
    }

    /**
     * The face-status set is rebuilt for all persons to answer for this one; the list JSON is then
     * extended with detail-only fields.
     */
    private static JsonObject personToDetailJson(PersonEntity p, WebAdminServer server) {
        // Detail includes everything from list plus card_numbers, password_set and recent_events
        Set<String> hasFaceIds = new HashSet<>();
        List<PersonFaceStatus> faceStatuses = server.getDb().personDao().getFaceStatuses();
        for (PersonFaceStatus fs : faceStatuses) {
            if (fs.personId != null && fs.hasFace) {
                hasFaceIds.add(fs.personId);
            }
        }
        JsonObject o = personToListJson(p, server, hasFaceIds);

        // Card numbers array
        if (p.cardNumbers != null && !p.cardNumbers.isEmpty()) {
            // The stored card_numbers text is parsed as a JSON array, and both malformed and
            // null/empty text give []. parseRequestBody keeps an array body value as its JSON
            // text, which is the form that parses here.
            try {
                o.add("card_numbers", gson.fromJson(p.cardNumbers, JsonArray.class));
            } catch (Exception e) {
                o.add("card_numbers", new JsonArray());
            }
        } else {
            o.add("card_numbers", new JsonArray());
        }

        // Password status (never expose hash)
        o.addProperty("password_set", p.passwordHash != null && !p.passwordHash.isEmpty());

        // Recent events (last 10)
        List<EventEntity> events = server.getDb().eventDao().getRecentByPerson(p.name, 10);
        // Events are fetched by the person's name, limited to 10, and each is reduced to
        // timestamp, event_type and result.
        JsonArray eventArr = new JsonArray();
        for (EventEntity e : events) {
            JsonObject eo = new JsonObject();
            eo.addProperty("timestamp", e.timestamp);
            eo.addProperty("event_type", e.eventType);
            eo.addProperty("result", e.result);
            eventArr.add(eo);
        }
        o.add("recent_events", eventArr);
        return o;
    }

    /**
     * 获取人员照片
     */
    public static Response handlePhotoGet(IHTTPSession s, WebAdminServer server, long personId) {
        // Returns 404 when the person is unknown or has no stored path. A path whose file no
        // longer exists gets its own 404 message.
        PersonEntity p = server.getDb().personDao().getById(personId);
        if (p == null || p.photoPath == null) {
            return err(404, "照片不存在");
        }
        try {
            File f = new File(p.photoPath);
            if (!f.exists()) {
                return err(404, "照片文件不存在");
            }
            // The MIME type follows the stored path's suffix and defaults to JPEG. Uploads always
            // name files .jpg, .png or .gif.
            String mime = "image/jpeg";
            if (p.photoPath.endsWith(".png")) mime = "image/png";
            else if (p.photoPath.endsWith(".gif")) mime = "image/gif";
            FileInputStream fis = new FileInputStream(f);
            // The file is streamed in chunks, so the photo is never held whole in memory and no
            // length has to be known in advance.
            return NanoHTTPD.newChunkedResponse(Response.Status.OK, mime, fis);
        } catch (Exception e) {
            return err(500, "读取照片失败");
        }
    }

    /**
     * 上传/更新人员照片
     * 接受 raw image bytes (Content-Type: image/jpeg、image/png 或 image/gif)
     */
    public static Response handlePhotoUpload(IHTTPSession s, WebAdminServer server, long personId) {
        PersonEntity p = server.getDb().personDao().getById(personId);
        if (p == null) return err(404, "人员不存在");

        try {
            // The extension is chosen by substring match, so "image/png; q=1" still gives .png.
            // Any other type, including a missing header, is saved as .jpg.
            String contentType = s.getHeaders().getOrDefault("content-type", "image/jpeg");
            String ext = ".jpg";
            if (contentType.contains("png")) ext = ".png";
            else if (contentType.contains("gif")) ext = ".gif";

            // A non-numeric length throws NumberFormatException, which the outer catch reports as
            // a save failure.
            int contentLength = Integer.parseInt(
                    s.getHeaders().getOrDefault("content-length", "0"));
            if (contentLength <= 0) {
                return err(400, "未提供照片数据");
            }

            // 保存到 files/photos/<personId>.ext
            String uploadDir = server.getContext().getFilesDir().getAbsolutePath() + "/photos";
            new File(uploadDir).mkdirs();
            String filename = p.personId + ext;
            String filepath = uploadDir + "/" + filename;

            java.io.InputStream is = s.getInputStream();
            FileOutputStream fos = new FileOutputStream(filepath);
            try {
                byte[] buf = new byte[8192];
                int remaining = contentLength;
                // Reads at most contentLength bytes in 8 KB chunks and never requests more than
                // remains. For 20000 bytes the reads are 8192, 8192 and 3616. A stream that ends
                // early leaves a shorter file without an error.
                while (remaining > 0) {
                    int read = is.read(buf, 0, Math.min(buf.length, remaining));
                    if (read == -1) break;
                    fos.write(buf, 0, read);
                    remaining -= read;
                }
            } finally {
                // The finally block closes the output even if a read or write fails, before the
                // exception reaches the outer catch.
                fos.close();
            }

            // 更新数据库
            p.photoPath = filepath;
            // The stored path is updated only after the whole body is written. Registration then
            // runs on its own thread, so the response neither waits for it nor reports its result.
            p.updatedAt = System.currentTimeMillis();
            server.getDb().personDao().update(p);
            triggerFeatureExtraction(p.personId, filepath);

            JsonObject data = new JsonObject();
            data.addProperty("photo_path", filepath);
            return okMsg("照片已更新", data);
        } catch (Exception e) {
            return err(500, "照片保存失败: " + e.getMessage());
        }
    }

    // === Request body parsing (form + JSON) ===

    private static Map<String, String> parseRequestBody(IHTTPSession s) {
        // Tries JSON first and falls back to URL-encoded form pairs when JSON parsing throws.
        Map<String, String> result = new HashMap<>();
        String rawBody = WebAdminServer.getRequestBody(s);
        if (rawBody == null || rawBody.isEmpty()) return result;

        try {
            JsonObject json = gson.fromJson(rawBody, JsonObject.class);
            for (String key : json.keySet()) {
                JsonElement val = json.get(key);
                // Primitives keep their text (5 becomes "5") and null becomes "". Arrays and
                // objects are kept as JSON text, which linkDepartments, linkTags and card_numbers
                // parse again later.
                if (val.isJsonPrimitive()) {
                    result.put(key, val.getAsString());
                } else if (val.isJsonNull()) {
                    result.put(key, "");
                } else {
                    result.put(key, val.toString());
                }
            }
        } catch (Exception e) {
            // Fallback: URL-encoded form
            String[] pairs = rawBody.split("&");
            // For example, "name=A%20B&user_type=visitor" yields name "A B". Pairs with no '=' or
            // an empty key are skipped, pairs that fail to decode are dropped, and a repeated key
            // keeps its last value.
            for (String pair : pairs) {
                int idx = pair.indexOf("=");
                if (idx > 0) {
                    try {
                        String key = URLDecoder.decode(pair.substring(0, idx), "UTF-8");
                        String value = URLDecoder.decode(pair.substring(idx + 1), "UTF-8");
                        result.put(key, value);
                    } catch (Exception ignored) {}
                }
            }
        }
        return result;
    }

    private static int parseInt(String s, int def) {
        // Null or non-numeric input returns def.
        try { return Integer.parseInt(s); } catch (Exception e) { return def; }
    }

    private static String nullIfEmpty(String s) {
        return s != null && !s.isEmpty() ? s : null;
    }

    /**
     * Always returns an object. An empty body (null parse result) and malformed JSON both give an
     * empty JsonObject.
     */
    private static JsonObject body(IHTTPSession s) {
        try {
            String raw = WebAdminServer.getRequestBody(s);
            JsonObject parsed = gson.fromJson(raw, JsonObject.class);
            return parsed != null ? parsed : new JsonObject();
        } catch (Exception e) { return new JsonObject(); }
    }

    /**
     * Success envelope: code 0, message "ok" and the payload under data.
     */
    private static Response ok(JsonObject data) {
        JsonObject r = new JsonObject();
        r.addProperty("code", 0);
        r.addProperty("message", "ok");
        r.add("data", data);
        return WebAdminServer.jsonResponse(Response.Status.OK, gson.toJson(r));
    }

    private static Response okMsg(String msg) {
        // Message-only success envelope with no data field. Callers pass fixed text or text built
        // from a count.
        return WebAdminServer.jsonResponse(Response.Status.OK, "{\"code\":0,\"message\":\"" + msg + "\"}");
    }

    private static Response okMsg(String msg, JsonElement data) {
        JsonObject r = new JsonObject();
        r.addProperty("code", 0);
        r.addProperty("message", msg);
        r.add("data", data);
        return WebAdminServer.jsonResponse(Response.Status.OK, gson.toJson(r));
    }

    /**
     * The body carries the given code. The HTTP status is 404 only for code 404 and 400 for every
     * other code, including the 500 used by the photo handlers.
     */
    private static Response err(int code, String msg) {
        JsonObject r = new JsonObject();
        r.addProperty("code", code);
        r.addProperty("message", msg);
        return WebAdminServer.jsonResponse(
                code == 404 ? Response.Status.NOT_FOUND : Response.Status.BAD_REQUEST,
                gson.toJson(r));
    }

    // === Face Recognition Library Integration ===

    /**
     * 照片上传后触发人脸库注册
     * 异步执行，不阻塞Web请求
     */
    private static void triggerFeatureExtraction(String personId, String photoPath) {
        // Starts a new thread named face-register on every call. Exceptions are logged and never
        // reach the HTTP caller.
        new Thread(() -> {
            try {
                RecognitionController rc = FaceTerminalApp.getInstance().getRecognitionController();
                // If the app's controller has not been created yet, registration is skipped with a
                // warning and not retried.
                if (rc == null) {
                    android.util.Log.w("UsersHandler", "RecognitionController not initialized yet");
                    return;
                }
                File photoFile = new File(photoPath);
                if (!photoFile.exists()) {
                    android.util.Log.w("UsersHandler", "Photo file not found: " + photoPath);
                    return;
                }
                byte[] photoBytes = readFileBytes(photoFile);
                // The lowercase hex SHA-256 of the file bytes is passed to registerFace as the
                // photo token together with the bitmap.
                String photoToken = sha256(photoBytes);

                // decodeByteArray returns null for empty or undecodable bytes. This also covers a
                // failed read, since readFileBytes then returns an empty array.
                Bitmap photoBitmap = BitmapFactory.decodeByteArray(photoBytes, 0, photoBytes.length);
                if (photoBitmap != null) {
                    boolean ok = rc.registerFace(personId, photoBitmap, photoToken);
                    // The bitmap is recycled once registerFace has returned, freeing its pixel
                    // memory.
                    photoBitmap.recycle();
                    android.util.Log.i("UsersHandler", "Face registration for " + personId + ": " + (ok ? "OK" : "FAILED"));
                } else {
                    android.util.Log.w("UsersHandler", "Cannot decode photo for " + personId);
                }
            } catch (Exception e) {
                android.util.Log.e("UsersHandler", "Face registration error", e);
            }
        }, "face-register").start();
    }

    /**
     * Loads the whole file into memory in 8 KB chunks. On any I/O error it returns an empty array
     * instead of throwing.
     */
    private static byte[] readFileBytes(File file) {
        try {
            java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
            FileInputStream fis = new FileInputStream(file);
            byte[] buf = new byte[8192];
            int n;
            while ((n = fis.read(buf)) != -1) bos.write(buf, 0, n);
            fis.close();
            return bos.toByteArray();
        } catch (Exception e) { return new byte[0]; }
    }

    /**
     * Produces the 32-byte digest as 64 lowercase hex characters, two per byte, so 0x0a becomes
     * "0a". Returns "" only if SHA-256 cannot be obtained.
     */
    private static String sha256(byte[] bytes) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(bytes);
            StringBuilder sb = new StringBuilder();
            for (byte b : hash) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) { return ""; }
    }

    /**
     * Refresh person in recognition cache after DB update.
     */
    private static void refreshPersonCache(String personId) {
        try {
            // A null controller means nothing to refresh. Errors are logged so a database update
            // that already succeeded still returns success.
            RecognitionController rc = FaceTerminalApp.getInstance().getRecognitionController();
            if (rc != null) {
                rc.refreshPersonInCache(personId);
            }
        } catch (Exception e) {
            android.util.Log.e("UsersHandler", "Failed to refresh person cache", e);
        }
    }

    /**
     * Remove person from recognition cache on delete.
     */
    private static void removePersonFromCache(String personId) {
        try {
            // Same pattern as refreshPersonCache: skipped when no controller exists, with failures
            // logged rather than raised.
            RecognitionController rc = FaceTerminalApp.getInstance().getRecognitionController();
            if (rc != null) {
                rc.removePersonFromCache(personId);
            }
        } catch (Exception e) {
            android.util.Log.e("UsersHandler", "Failed to remove person from cache", e);
        }
    }

    private static void deleteFaceFromLibrary(String personId) {
        try {
            // Removes the registered face by public personId. The delete handlers call this before
            // removing the database row, and its failures never stop that removal.
            RecognitionController rc = FaceTerminalApp.getInstance().getRecognitionController();
            if (rc != null) {
                rc.deleteFace(personId);
            }
        } catch (Exception e) {
            android.util.Log.e("UsersHandler", "Failed to delete face from library", e);
        }
    }
}
