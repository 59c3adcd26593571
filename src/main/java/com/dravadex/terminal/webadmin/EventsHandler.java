/*
 * Serves the access-event admin API: filtered paged listing, today's statistics, CSV export,
 * single and batch delete, and the captured photo of an event. Query parameters are parsed with
 * defaults, event-type and auth-method labels are mapped through two static tables, and the result
 * goes to the event DAO on server.getDb(). Deletes remove the capture photo file from disk before
 * removing the database row. Listing and stats reply in the code/message/data JSON envelope built
 * by ok and okMsg; export and photo requests return the raw CSV text or image bytes instead.
 */
package com.dravadex.terminal.webadmin;

import com.dravadex.terminal.data.entity.EventEntity;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import fi.iki.elonen.NanoHTTPD;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 事件管理 API 处理器
 * 查询门禁事件记录，支持分页、筛选、CSV导出
 */
public class EventsHandler {

    private static final Gson gson = new Gson();

    /** 中文事件类型→英文的映射，用于筛选 */
    private static final Map<String, String> EVENT_TYPE_MAP = new HashMap<>();
    static {
        // Maps the Chinese event-type labels used as filter values to the codes used in the event
        // query; a label not found here is passed on unchanged by handleList.
        EVENT_TYPE_MAP.put("认证成功", "auth_success");
        EVENT_TYPE_MAP.put("认证失败", "auth_fail");
        EVENT_TYPE_MAP.put("黑名单告警", "blacklist_alarm");
        EVENT_TYPE_MAP.put("远程开门", "remote_open");
        EVENT_TYPE_MAP.put("消防联动", "fire_alarm");
        EVENT_TYPE_MAP.put("访客过期", "visitor_expired");
    }

    /** 认证方式映射 */
    private static final Map<String, String> AUTH_METHOD_MAP = new HashMap<>();
    static {
        // Maps auth-method labels to query codes the same way; unknown values pass through
        // unchanged.
        AUTH_METHOD_MAP.put("人脸", "face");
        AUTH_METHOD_MAP.put("IC卡", "ic_card");
        AUTH_METHOD_MAP.put("密码", "password");
        AUTH_METHOD_MAP.put("组合", "combined");
    }

    /**
     * 事件列表（分页、筛选）
     * 筛选：人员名、开始时间、结束时间、事件类型、认证方式
     */
    public static NanoHTTPD.Response handleList(NanoHTTPD.IHTTPSession s, WebAdminServer server) {
        Map<String, String> params = s.getParms();

        // A missing, non-numeric or zero/negative page becomes 1.
        int page = Math.max(1, parseInt(params.get("page"), 1));
        // page_size defaults to 20 and is clamped to 1..100, e.g. 500 becomes 100 and 0 becomes 1.
        int pageSize = Math.min(100, Math.max(1, parseInt(params.get("page_size"), 20)));

        // 默认时间范围：最近7天
        long now = System.currentTimeMillis();
        // 7 days is 7 × 86,400,000 ms = 604,800,000 ms before the current time.
        long defaultStart = now - 7L * 86400_000;
        // Both bounds are epoch milliseconds; an unparsable value falls back to its default
        // instead of failing the request.
        long startTime = parseLong(params.get("start_time"), defaultStart);
        long endTime = parseLong(params.get("end_time"), now);

        // 筛选参数
        String personName = params.get("name") != null ? params.get("name").trim() : "";
        String eventType = params.get("event_type") != null ? params.get("event_type").trim() : "";
        String authMethod = params.get("auth_method") != null ? params.get("auth_method").trim() : "";

        // 处理"全部"映射为空
        if (!eventType.isEmpty() && !"全部".equals(eventType)) {
            // Example: "人脸" is not an event type, so event_type=人脸 stays as is; event_type=认证成功
            // becomes "auth_success".
            eventType = EVENT_TYPE_MAP.getOrDefault(eventType, eventType);
        } else if ("全部".equals(eventType)) {
            // The "all" label is cleared to an empty string, the same value an absent parameter
            // produces.
            eventType = "";
        }
        if (!authMethod.isEmpty() && !"全部".equals(authMethod)) {
            authMethod = AUTH_METHOD_MAP.getOrDefault(authMethod, authMethod);
        } else if ("全部".equals(authMethod)) {
            authMethod = "";
        }

        // 计算offset
        int offset = (page - 1) * pageSize;

        // 使用带动态条件的查询
        int total = server.getDb().eventDao().getCountFiltered(startTime, endTime, personName, eventType, authMethod);
        // total counts every matching row, while the page query returns at most pageSize rows from
        // offset (page-1)*pageSize, e.g. page 3 at size 20 starts at row 40.
        List<EventEntity> events = server.getDb().eventDao().getPageFiltered(startTime, endTime, personName, eventType, authMethod, pageSize, offset);

        // 构建结果
        JsonArray items = new JsonArray();
        for (EventEntity e : events) {
            items.add(eventToJson(e));
        }

        JsonObject data = new JsonObject();
        data.add("items", items);
        data.addProperty("total", total);
        data.addProperty("page", page);
        data.addProperty("page_size", pageSize);

        return ok(data);
    }

    /**
     * 事件统计（今日总数、成功数、失败数、成功率）
     */
    public static NanoHTTPD.Response handleStats(NanoHTTPD.IHTTPSession s, WebAdminServer server) {
        // 今日凌晨0点
        Calendar cal = Calendar.getInstance();
        // Clearing the time fields of the current local time gives midnight today in the device's
        // default time zone.
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        long todayStart = cal.getTimeInMillis();

        int total = server.getDb().eventDao().getTodayCount(todayStart);
        int success = server.getDb().eventDao().getTodaySuccessCount(todayStart);
        // Failures are derived as total minus successes rather than queried separately.
        int fail = total - success;
        // The rate is a percentage rounded to one decimal: 7 successes of 9 gives 7000/9 = 777.78,
        // rounded to 778, then 77.8. With no events today it reports 100.0.
        double rate = total > 0 ? Math.round(success * 1000.0 / total) / 10.0 : 100.0;

        JsonObject data = new JsonObject();
        data.addProperty("today_total", total);
        data.addProperty("today_success", success);
        data.addProperty("today_fail", fail);
        data.addProperty("today_success_rate", rate);

        return ok(data);
    }

    /**
     * CSV导出（支持时间范围筛选）
     */
    public static NanoHTTPD.Response handleExport(NanoHTTPD.IHTTPSession s, WebAdminServer server) {
        Map<String, String> params = s.getParms();

        long now = System.currentTimeMillis();
        // Export uses only the time range; the name, type and auth-method filters of the list view
        // are not applied.
        long startTime = parseLong(params.get("start_time"), now - 7L * 86400_000);
        long endTime = parseLong(params.get("end_time"), now);

        // 导出最多10000条
        List<EventEntity> events = server.getDb().eventDao().getPageByTimeRange(startTime, endTime, 10000, 0);

        // 构建CSV
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
        // At most 10,000 events are exported, always starting from offset 0.
        StringBuilder csv = new StringBuilder();
        // BOM for Excel
        csv.append('\ufeff');
        // The byte-order mark written just before this header lets spreadsheet programs detect
        // UTF-8 so the Chinese header and values display correctly.
        csv.append("时间,事件类型,姓名,工号,部门,认证方式,结果\n");

        for (EventEntity e : events) {
            // The formatted timestamp contains no commas or quotes, so it is written without
            // escaping.
            csv.append(sdf.format(new Date(e.timestamp))).append(",");
            // Every text column passes through escapeCsv, so null fields become empty cells.
            csv.append(escapeCsv(e.eventType)).append(",");
            csv.append(escapeCsv(e.personName)).append(",");
            csv.append(escapeCsv(e.employeeNo)).append(",");
            csv.append(escapeCsv(e.department)).append(",");
            csv.append(escapeCsv(e.authMethod)).append(",");
            csv.append(escapeCsv(e.result)).append("\n");
        }

        // The whole CSV is built in memory and sent as one fixed-length response.
        NanoHTTPD.Response resp = NanoHTTPD.newFixedLengthResponse(
                NanoHTTPD.Response.Status.OK, "text/csv; charset=utf-8", csv.toString());
        // Content-Disposition makes the browser download the body as events.csv instead of
        // displaying it.
        resp.addHeader("Content-Disposition", "attachment; filename=\"events.csv\"");
        return resp;
    }

    /**
     * 删除单条事件记录
     */
    public static NanoHTTPD.Response handleDelete(NanoHTTPD.IHTTPSession s, WebAdminServer server, long id) {
        // The event is loaded first so its photo path is known before the row is gone.
        EventEntity evt = server.getDb().eventDao().getById(id);
        if (evt == null) {
            return WebAdminServer.jsonResponse(NanoHTTPD.Response.Status.NOT_FOUND,
                    "{\"code\":404,\"message\":\"事件不存在\"}");
        }
        // 删除照片文件（如果有）
        if (evt.capturePhotoPath != null && !evt.capturePhotoPath.isEmpty()) {
            File photoFile = new File(evt.capturePhotoPath);
            if (photoFile.exists()) {
                // The result of the file delete is not checked; the row is removed either way.
                photoFile.delete();
            }
        }
        server.getDb().eventDao().deleteById(id);
        return okMsg("事件已删除");
    }

    /**
     * 批量删除事件
     */
    public static NanoHTTPD.Response handleBatchDelete(NanoHTTPD.IHTTPSession s, WebAdminServer server) {
        try {
            // For a non-multipart POST NanoHTTPD puts the raw request body under the "postData"
            // key, which is read next.
            Map<String, String> files = parseBody(s);
            String jsonStr = files.get("postData");
            if (jsonStr == null) {
                return WebAdminServer.jsonResponse(NanoHTTPD.Response.Status.BAD_REQUEST,
                        "{\"code\":400,\"message\":\"请求体为空\"}");
            }
            // Any JSON error here, or an id that is not a number, throws and is reported by the
            // catch below as a 500.
            JsonObject jsonObj = gson.fromJson(jsonStr, JsonObject.class);
            JsonArray idsArr = jsonObj.getAsJsonArray("ids");
            if (idsArr == null || idsArr.size() == 0) {
                return WebAdminServer.jsonResponse(NanoHTTPD.Response.Status.BAD_REQUEST,
                        "{\"code\":400,\"message\":\"请提供要删除的事件ID\"}");
            }
            List<Long> ids = new ArrayList<>();
            for (int i = 0; i < idsArr.size(); i++) {
                ids.add(idsArr.get(i).getAsLong());
            }
            // 删除对应的照片文件
            for (long id : ids) {
                // Each id is looked up one by one to find its photo; ids with no event are skipped
                // here and still passed to deleteByIds.
                EventEntity evt = server.getDb().eventDao().getById(id);
                if (evt != null && evt.capturePhotoPath != null && !evt.capturePhotoPath.isEmpty()) {
                    File photoFile = new File(evt.capturePhotoPath);
                    if (photoFile.exists()) {
                        photoFile.delete();
                    }
                }
            }
            // The reported count is the number of ids sent, not the number of rows actually
            // deleted.
            server.getDb().eventDao().deleteByIds(ids);
            return okMsg("已删除 " + ids.size() + " 条事件");
        } catch (Exception e) {
            // Every failure in this handler, parse or database, yields the same generic 500
            // response.
            return WebAdminServer.jsonResponse(NanoHTTPD.Response.Status.INTERNAL_ERROR,
                    "{\"code\":500,\"message\":\"删除失败\"}");
        }
    }

    /**
     * 获取事件捕获的照片
     */
    public static NanoHTTPD.Response handlePhotoGet(NanoHTTPD.IHTTPSession s, WebAdminServer server, long eventId) {
        // A missing event and an event without a photo path both give 404, checked before touching
        // the file system.
        EventEntity evt = server.getDb().eventDao().getById(eventId);
        if (evt == null || evt.capturePhotoPath == null || evt.capturePhotoPath.isEmpty()) {
            return WebAdminServer.jsonResponse(NanoHTTPD.Response.Status.NOT_FOUND,
                    "{\"code\":404,\"message\":\"无捕获照片\"}");
        }
        File photoFile = new File(evt.capturePhotoPath);
        if (!photoFile.exists()) {
            return WebAdminServer.jsonResponse(NanoHTTPD.Response.Status.NOT_FOUND,
                    "{\"code\":404,\"message\":\"照片文件不存在\"}");
        }
        try (FileInputStream fis = new FileInputStream(photoFile)) {
            // The buffer is sized from the file length, so the whole photo is held in memory
            // before it is sent.
            byte[] data = new byte[(int) photoFile.length()];
            fis.read(data);
            // The content type is always image/jpeg, whatever the stored file holds.
            return NanoHTTPD.newChunkedResponse(NanoHTTPD.Response.Status.OK, "image/jpeg",
                    new ByteArrayInputStream(data));
        } catch (IOException e) {
            return WebAdminServer.jsonResponse(NanoHTTPD.Response.Status.INTERNAL_ERROR,
                    "{\"code\":500,\"message\":\"读取图片失败\"}");
        }
    }

    /**
     * 解析原始请求体，兼容 NanoHTTPD 的 postData key
     * 用于需要手动解析 JSON body 的场景（如 batch-delete）
     */
    private static Map<String, String> parseBody(NanoHTTPD.IHTTPSession session) {
        Map<String, String> files = new HashMap<>();
        try {
            // parseBody fills the map in place; on failure the map stays empty and the caller sees
            // no postData.
            session.parseBody(files);
        } catch (Exception e) {
            // 解析失败时返回空结果
        }
        return files;
    }

    private static String escapeCsv(String val) {
        if (val == null) return "";
        if (val.contains(",") || val.contains("\"")) {
            // A value with a comma or double quote is wrapped in quotes with inner quotes doubled,
            // e.g. a"b becomes "a""b".
            return "\"" + val.replace("\"", "\"\"") + "\"";
        }
        return val;
    }

    private static JsonObject eventToJson(EventEntity e) {
        JsonObject json = new JsonObject();
        json.addProperty("id", e.id);
        json.addProperty("timestamp", e.timestamp);
        json.addProperty("event_type", e.eventType);
        json.add("person_name", e.personName != null ? new JsonPrimitive(e.personName) : JsonNull.INSTANCE);
        json.add("employee_no", e.employeeNo != null ? new JsonPrimitive(e.employeeNo) : JsonNull.INSTANCE);
        json.add("department", e.department != null ? new JsonPrimitive(e.department) : JsonNull.INSTANCE);
        json.add("auth_method", e.authMethod != null ? new JsonPrimitive(e.authMethod) : JsonNull.INSTANCE);
        json.add("result", e.result != null ? new JsonPrimitive(e.result) : JsonNull.INSTANCE);
        // 照片路径
        json.add("capture_photo_path", e.capturePhotoPath != null ? new JsonPrimitive(e.capturePhotoPath) : JsonNull.INSTANCE);
        // 相似度（从 detail JSON 中解析）
        if (e.detail != null && !e.detail.isEmpty()) {
            try {
                // similarity is read from the free-form detail JSON; if detail does not parse or
                // the value is not numeric, the field is just omitted.
                JsonObject detailJson = gson.fromJson(e.detail, JsonObject.class);
                if (detailJson.has("similarity")) {
                    json.addProperty("similarity", detailJson.get("similarity").getAsInt());
                }
            } catch (Exception ignored) {}
        }
        return json;
    }

    private static int parseInt(String s, int def) {
        // Null, empty or non-numeric input all return the default.
        try { return Integer.parseInt(s); } catch (Exception e) { return def; }
    }

    /**
     * Same fallback as parseInt, for epoch-millisecond values.
     */
    private static long parseLong(String s, long def) {
        try { return Long.parseLong(s); } catch (Exception e) { return def; }
    }

    /**
     * Wraps data in the code-0 "ok" envelope used by list and stats.
     */
    private static NanoHTTPD.Response ok(JsonObject data) {
        JsonObject root = new JsonObject();
        root.addProperty("code", 0);
        root.addProperty("message", "ok");
        root.add("data", data);
        return WebAdminServer.jsonResponse(NanoHTTPD.Response.Status.OK, gson.toJson(root));
    }

    /**
     * Builds a data-less success reply by concatenation, so msg must not contain quotes.
     */
    private static NanoHTTPD.Response okMsg(String msg) {
        return WebAdminServer.jsonResponse(NanoHTTPD.Response.Status.OK,
                "{\"code\":0,\"message\":\"" + msg + "\"}");
    }

}
