/*
 * Serves the web admin's system-log endpoints: a paged JSON listing and a CSV download, both
 * reading rows through the system log DAO of the server's database. handleList turns query
 * parameters into one of three DAO page-and-count pairs and wraps the rows with ok in a
 * code/message/data envelope. handleExport builds the whole CSV text in memory and returns it as a
 * file attachment. parseInt and parseLong make missing or malformed parameters fall back to
 * defaults instead of failing the request.
 */
package com.dravadex.terminal.webadmin;

import com.dravadex.terminal.data.entity.SystemLogEntity;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import fi.iki.elonen.NanoHTTPD;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class LogsHandler {
    /**
     * Shared by all requests; Gson instances are thread-safe, so concurrent handler calls can use
     * this one.
     */
    private static final Gson gson = new Gson();

    public static NanoHTTPD.Response handleList(NanoHTTPD.IHTTPSession session, WebAdminServer server) {
        Map<String, String> params = session.getParms();
        // page=0, page=-3 or page=abc all give 1, so the offset (page - 1) * pageSize below is
        // never negative.
        int page = Math.max(1, parseInt(params.get("page"), 1));
        // Clamped to 1..100 with default 20: page_size=500 gives 100, 0 gives 1, and a missing
        // value gives 20.
        int pageSize = Math.min(100, Math.max(1, parseInt(params.get("page_size"), 20)));
        long now = System.currentTimeMillis();
        // 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms, so the default window is the seven days up to
        // the request.
        long weekAgo = now - 7L * 24 * 60 * 60 * 1000;
        // Both bounds are epoch milliseconds and are used only by the time-range branch below.
        long startTime = parseLong(params.get("start_time"), weekAgo);
        long endTime = parseLong(params.get("end_time"), now);
        String level = params.get("level");
        String module = params.get("module");

        List<SystemLogEntity> logs;
        int total;

        // Filters are exclusive and checked in order: a level filter wins over module, and the
        // time range applies only when neither is set. The literal "全部" counts as no filter.
        // Example: level=A&module=B ignores both module and the time range.
        if (level != null && !level.isEmpty() && !"全部".equals(level)) {
            // The count uses the same filter as the page, so total matches what paging walks
            // through; page 3 with size 20 reads from offset 40.
            logs = server.getDb().systemLogDao().getPageByLevel(level, pageSize, (page - 1) * pageSize);
            total = server.getDb().systemLogDao().getCountByLevel(level);
        } else if (module != null && !module.isEmpty() && !"全部".equals(module)) {
            logs = server.getDb().systemLogDao().getPageByModule(module, pageSize, (page - 1) * pageSize);
            total = server.getDb().systemLogDao().getCountByModule(module);
        } else {
            logs = server.getDb().systemLogDao().getPageByTimeRange(startTime, endTime, pageSize, (page - 1) * pageSize);
            total = server.getDb().systemLogDao().getCountByTimeRange(startTime, endTime);
        }

        // Fields are copied as stored; timestamp stays in epoch ms for the client to format.
        JsonArray items = new JsonArray();
        for (SystemLogEntity l : logs) {
            JsonObject o = new JsonObject();
            o.addProperty("id", l.id);
            o.addProperty("timestamp", l.timestamp);
            o.addProperty("level", l.level);
            o.addProperty("module", l.module);
            o.addProperty("content", l.content);
            items.add(o);
        }

        JsonObject data = new JsonObject();
        data.add("items", items);
        data.addProperty("total", total);
        data.addProperty("page", page);
        data.addProperty("page_size", pageSize);
        return ok(data);
    }

    /**
     * Ignores all query parameters and the list filters: exports at most 5000 rows, the first page
     * getPage returns at offset 0.
     */
    public static NanoHTTPD.Response handleExport(NanoHTTPD.IHTTPSession session, WebAdminServer server) {
        List<SystemLogEntity> logs = server.getDb().systemLogDao().getPage(5000, 0);

        // Formats in the device's default time zone; the instance is local to this call, since
        // SimpleDateFormat is not thread-safe.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.CHINA);
        StringBuilder csv = new StringBuilder();
        // The byte-order mark lets spreadsheet programs detect UTF-8 and show the non-ASCII header
        // correctly.
        csv.append("\uFEFF"); // UTF-8 BOM
        csv.append("时间,级别,模块,内容\n");

        for (SystemLogEntity l : logs) {
            // Only content is quoted, with inner quotes doubled as CSV requires: content a"b
            // becomes "a""b". Level and module are written as they are.
            csv.append(sdf.format(new Date(l.timestamp))).append(",")
               .append(l.level).append(",")
               .append(l.module).append(",")
               .append("\"").append(l.content.replace("\"", "\"\"")).append("\"\n");
        }

        NanoHTTPD.Response resp = NanoHTTPD.newFixedLengthResponse(
                NanoHTTPD.Response.Status.OK, "text/csv; charset=utf-8", csv.toString());
        resp.addHeader("Content-Disposition", "attachment; filename=\"system_logs.csv\"");
        return resp;
    }

    /**
     * Any failure, including null from a missing parameter, which Integer.parseInt rejects with
     * NumberFormatException, yields def.
     */
    private static int parseInt(String s, int def) {
        try { return Integer.parseInt(s); } catch (Exception e) { return def; }
    }
    private static long parseLong(String s, long def) {
        try { return Long.parseLong(s); } catch (Exception e) { return def; }
    }
    /**
     * Success envelope: code 0, message ok, and the payload under data.
     */
    private static NanoHTTPD.Response ok(JsonObject data) {
        JsonObject r = new JsonObject();
        r.addProperty("code", 0); r.addProperty("message", "ok");
        r.add("data", data);
        return WebAdminServer.jsonResponse(NanoHTTPD.Response.Status.OK, gson.toJson(r));
    }
}
