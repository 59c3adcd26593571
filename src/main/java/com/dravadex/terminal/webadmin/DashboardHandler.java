/*
 * Serves two JSON endpoints for the web admin: a device status snapshot and a remote door opening.
 * handleStatus collects identity fields from the FaceTerminalApp singleton, storage figures from
 * DeviceInfoProvider, and a config value and record counts from the server's database. It wraps
 * them in a {code, message, data} envelope. handleRemoteOpen reads the door delay from config and
 * drives the door controller. It writes an event row only when that call returns without throwing.
 * Both methods depend on server.getDb() and FaceTerminalApp.getInstance() being ready, and both
 * serialize through one shared Gson instance.
 */
package com.dravadex.terminal.webadmin;

import android.content.Context;
import android.os.SystemClock;

import com.dravadex.terminal.FaceTerminalApp;
import com.dravadex.terminal.data.AppDatabase;
import com.dravadex.terminal.data.entity.EventEntity;
import com.dravadex.terminal.hardware.DeviceInfoProvider;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import fi.iki.elonen.NanoHTTPD;

/**
 * 运行仪表盘 API Handler
 *
 * <p>提供实时设备运行状态与远程开门。
 */
public class DashboardHandler {

    /**
     * Shared by both handlers for serializing every response body and the event detail string.
     */
    private static final Gson gson = new Gson();

    /**
     * 格式化字节数为人类可读字符串。
     *
     * @param bytes 字节数
     * @return 格式化字符串，如 "1.2 GB"
     */
    static String formatBytes(long bytes) {
        // Each branch divides by its unit and prints one decimal, or two for GB, in US locale so
        // the decimal separator stays a dot. For example, 1536 gives "1.5 KB" and exactly 1024
        // gives "1.0 KB". Any negative value falls into this first branch.
        if (bytes < 1024L) return bytes + " B";
        if (bytes < 1024L * 1024L) return String.format(java.util.Locale.US, "%.1f KB", bytes / 1024.0);
        if (bytes < 1024L * 1024L * 1024L) return String.format(java.util.Locale.US, "%.1f MB", bytes / (1024.0 * 1024.0));
        return String.format(java.util.Locale.US, "%.2f GB", bytes / (1024.0 * 1024.0 * 1024.0));
    }

    // ==================== 系统运行状态 ====================

    /**
     * 获取系统运行状态。
     */
    public static NanoHTTPD.Response handleStatus(NanoHTTPD.IHTTPSession session, WebAdminServer server) {
        AppDatabase db = server.getDb();
        ConfigHelper cfg = new ConfigHelper(db);
        DeviceInfoProvider.StorageInfo storage = DeviceInfoProvider.INSTANCE.getStorageInfo();

        FaceTerminalApp app = FaceTerminalApp.getInstance();

        JsonObject data = new JsonObject();
        data.addProperty("device_sn", app.getDeviceSn());
        data.addProperty("device_model", app.getDeviceModel());
        data.addProperty("version_name", app.getAppVersionName());
        data.addProperty("firmware_version", app.getFirmwareVersion());
        data.addProperty("algorithm_version", cfg.getString("system.algorithm_version", ""));
        data.addProperty("mac_address", app.getEthMac());
        data.addProperty("ip_address", app.getEthernetIp());
        data.addProperty("online_status", "online");
        data.addProperty("uptime", formatUptime(server.getContext()));

        // CPU / 内存使用率固定返回 0
        data.addProperty("cpu_usage", 0);
        data.addProperty("memory_usage", 0);
        // Rounds the percentage to one decimal place: 42.37 becomes 423.7, rounds to 424, and
        // divides back to 42.4.
        data.addProperty("storage_usage", Math.round(storage.getUsagePercent() * 10.0) / 10.0);
        data.addProperty("storage_total", formatBytes(storage.getTotalBytes()));
        data.addProperty("storage_used", formatBytes(storage.getUsedBytes()));
        data.addProperty("storage_available", formatBytes(storage.getAvailableBytes()));
        data.addProperty("build_type", "debug");

        // 从数据库查询今日识别次数（本地时区 00:00:00.000 起）
        java.util.Calendar today = java.util.Calendar.getInstance();
        // Truncates the current time to local midnight in the default time zone, and that value is
        // passed to getTodayCount as the start of today.
        today.set(java.util.Calendar.HOUR_OF_DAY, 0);
        today.set(java.util.Calendar.MINUTE, 0);
        today.set(java.util.Calendar.SECOND, 0);
        today.set(java.util.Calendar.MILLISECOND, 0);
        long localTodayStart = today.getTimeInMillis();
        int personCount = db.personDao().getCount();
        int todayCount = db.eventDao().getTodayCount(localTodayStart);
        int totalCount = db.eventDao().getCount();
        data.addProperty("today_event_count", todayCount);
        data.addProperty("total_event_count", totalCount);
        data.addProperty("face_db_count", personCount);
        // This is a hard-coded figure and is not read from config.
        data.addProperty("face_db_capacity", 20000);  // 默认容量上限

        JsonObject resp = new JsonObject();
        resp.addProperty("code", 0);
        resp.addProperty("message", "ok");
        resp.add("data", data);

        return WebAdminServer.jsonResponse(NanoHTTPD.Response.Status.OK, gson.toJson(resp));
    }

    // ==================== 远程开门 ====================

    /**
     * 远程开门指令。
     */
    public static NanoHTTPD.Response handleRemoteOpen(NanoHTTPD.IHTTPSession session, WebAdminServer server) {
        AppDatabase db = server.getDb();
        ConfigHelper cfg = new ConfigHelper(db);
        // Three seconds is the fallback passed to getInt for this key, and the same value is used
        // for the relay, the event detail and the reply.
        int delay = cfg.getInt("access.door.delay", 3);

        // 通过 DoorController 控制继电器
        try {
            // On any exception the method replies with code 1 but still HTTP 200, and it returns
            // before the event insert. Failed attempts are therefore never logged.
            FaceTerminalApp.getInstance().getDoorController().openDoor(delay);
        } catch (Exception e) {
            JsonObject errResp = new JsonObject();
            errResp.addProperty("code", 1);
            errResp.addProperty("message", "继电器控制失败: " + e.getMessage());
            return WebAdminServer.jsonResponse(NanoHTTPD.Response.Status.OK, gson.toJson(errResp));
        }

        // 写入远程开门事件
        EventEntity event = new EventEntity();
        event.timestamp = System.currentTimeMillis();
        event.eventType = "remote_open";
        event.authMethod = "remote";
        event.result = "unlock";
        JsonObject detail = new JsonObject();
        detail.addProperty("delay", delay);
        detail.addProperty("source", "dashboard");
        // Stored as a JSON string, for example {"delay":3,"source":"dashboard"}.
        event.detail = gson.toJson(detail);
        db.eventDao().insert(event);

        JsonObject resp = new JsonObject();
        resp.addProperty("code", 0);
        resp.addProperty("message", "远程开门指令已发送，继电器吸合 " + delay + " 秒");
        JsonObject data = new JsonObject();
        data.addProperty("result", "success");
        data.addProperty("delay", delay);
        resp.add("data", data);

        return WebAdminServer.jsonResponse(NanoHTTPD.Response.Status.OK, gson.toJson(resp));
    }

    // ==================== 辅助方法 ====================

    private static String formatUptime(Context ctx) {
        // Time since boot, including deep sleep. Seconds are dropped, so under one minute yields
        // "0分". For example, 90,061,000 ms gives 1 day, 1 hour and 1 minute, which is "1天 1时 1分".
        long elapsed = SystemClock.elapsedRealtime();
        long days = elapsed / (1000L * 60 * 60 * 24);
        long hours = (elapsed % (1000L * 60 * 60 * 24)) / (1000L * 60 * 60);
        long minutes = (elapsed % (1000L * 60 * 60)) / (1000L * 60);
        // The day form always shows hours and minutes, even when they are zero.
        if (days > 0) return days + "天 " + hours + "时 " + minutes + "分";
        if (hours > 0) return hours + "时 " + minutes + "分";
        return minutes + "分";
    }
}
